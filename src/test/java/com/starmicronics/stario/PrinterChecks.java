package com.starmicronics.stario;

import static org.junit.Assert.*;

import java.util.Map;
import java.util.concurrent.Callable;

import printerstub.PrinterEngine;

/** Checks that the transports' tests share; each releases the port it is given. */
final class PrinterChecks {
	private PrinterChecks() {
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** retreiveStatus follows the printer's cover, drawer and paper. */
	static void statusFollowsPrinter(StarIOPort port, PrinterEngine engine, String label) throws Exception {
		try {
			engine.coverOpen = true;
			engine.drawerOpen = true;
			StarPrinterStatus status = port.retreiveStatus();
			assertTrue(label, status.coverOpen && status.offline && status.compulsionSwitch && !status.receiptPaperEmpty);
			engine.coverOpen = false;
			engine.drawerOpen = false;
			engine.paperEmpty = true;
			status = port.retreiveStatus();
			assertTrue(label, status.receiptPaperEmpty && status.offline && !status.coverOpen && !status.compulsionSwitch);
			engine.paperEmpty = false;
			assertFalse(label, port.retreiveStatus().offline);
		} finally {
			StarIOPort.releasePort(port);
		}
	}

	/** getFirmwareInformation gives model and version, and getDipSwitchInformation is refused. */
	static void firmwareButNoDipSwitches(StarIOPort port, String model, String version) throws Exception {
		try {
			Map<String, String> firmware = port.getFirmwareInformation();
			assertEquals(model, firmware.get("ModelName"));
			assertEquals(version, firmware.get("FirmwareVersion"));
			port.getDipSwitchInformation();
			fail();
		} catch (StarIOPortException e) {
			assertEquals("This model is not supported this method.", e.getMessage());
		} finally {
			StarIOPort.releasePort(port);
		}
	}

	/** A Star Line checked block counts ETB 1 at its begin and 2 at its end. */
	static void starLineBlockCompletes(StarIOPort port) throws Exception {
		try {
			assertEquals(1, port.beginCheckedBlock().etbCounter);
			assertEquals(2, port.endCheckedBlock().etbCounter);
		} finally {
			StarIOPort.releasePort(port);
		}
	}

	/** An ESC/POS checked block completes online, its end having counted the block. */
	static void escPosBlockCompletes(StarIOPort port, PrinterEngine engine) throws Exception {
		try {
			assertFalse(port.beginCheckedBlock().offline);
			assertFalse(port.endCheckedBlock().offline);
			assertTrue(engine.receivedText().contains("\u001b\u001d\u0003\u0001\u0000\u0000"));
		} finally {
			StarIOPort.releasePort(port);
		}
	}
}
