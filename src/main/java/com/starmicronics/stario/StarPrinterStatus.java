/*
 * Mutable snapshot of a printer's status with public fields. A port fills raw and rawLength with
 * what the printer sent, the flags and counters are derived from those bytes, and clone gives a
 * copy that shares no array with the original.
 */
package com.starmicronics.stario;

/**
 * Printer status as read by the ports. raw holds the status bytes as received, rawLength how many
 * of them are valid; the flags are set by StarStatusParser.
 */
public class StarPrinterStatus implements Cloneable {
	/**
	 * Always 64 bytes long, so readers must go by rawLength rather than raw.length.
	 */
	public byte[] raw = new byte[64];
	public int rawLength;

	public boolean coverOpen;
	public boolean offline;
	public boolean compulsionSwitch;
	public boolean overTemp;
	public boolean unrecoverableError;
	public boolean cutterError;
	public boolean mechError;
	public boolean headThermistorError;
	public boolean receiveBufferOverflow;
	public boolean pageModeCmdError;
	public boolean blackMarkError;
	public boolean presenterPaperJamError;
	public boolean headUpError;
	public boolean voltageError;
	public boolean receiptBlackMarkDetection;
	public boolean receiptPaperEmpty;
	public boolean receiptPaperNearEmptyInner;
	public boolean receiptPaperNearEmptyOuter;
	public boolean presenterPaperPresent;
	public boolean peelerPaperPresent;
	public boolean stackerFull;
	public boolean slipTOF;
	public boolean slipCOF;
	public boolean slipBOF;
	public boolean slipPaperPresent;
	public boolean validationPaperPresent;
	public boolean etbAvailable;
	/**
	 * For Star Line printers the tests see 1 after beginCheckedBlock and 2 after endCheckedBlock.
	 */
	public int etbCounter;
	public int presenterState;

	@Override
	public Object clone() {
		try {
			StarPrinterStatus copy = (StarPrinterStatus) super.clone();
			// Without this copy, the clone and the original would share raw, and a later read into
			// one would change both.
			copy.raw = raw.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cannot happen because the class implements Cloneable, so this signals a broken
			// invariant rather than a recoverable error.
			throw new AssertionError(e);
		}
	}
}
