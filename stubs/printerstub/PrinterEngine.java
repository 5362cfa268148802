/*
 * Splits the received byte stream into commands and keeps an incomplete command in pending until a
 * later accept call completes it. Status, version, DIP switch and block counter queries are
 * answered from the public fields. accept and the status methods are synchronized, so the fronts'
 * threads can share one engine.
 */
package printerstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Test stand-in for a receipt printer (not the real device): a protocol engine that keeps the
 * printer's state and answers the commands the library sends (shared/printer-protocol.md), every
 * answer computed from that state. Tests change the state; the engine records what it is sent.
 * The LAN, Bluetooth and USB fronts hand it the bytes they receive and deliver its answers.
 */
public class PrinterEngine {
	/** The transport the bytes came over: it picks the form of the status block and of 00. */
	public enum Transport { LAN, BLUETOOTH, USB }

	public volatile String model = "TSP654";
	public volatile String version = "2.1";
	/** Interface name in the discovery reply; "IFBD-HE05/06" answers status on 9100, others on 9101. */
	public volatile String interfaceName = "IFBD-HE05/06";
	public volatile byte[] mac = {0x00, 0x11, 0x62, 0x0a, 0x0b, 0x0c};
	public volatile byte[] ip = {127, 0, 0, 1};
	public volatile int dipSwitch1;
	public volatile int dipSwitch2;
	public volatile boolean coverOpen;
	public volatile boolean paperEmpty;
	public volatile boolean drawerOpen;
	/** A jammed printer: the LAN print port stops reading what it is sent. */
	public volatile boolean stopsReading;
	/** A slow printer: above 0, each answer goes out in pieces of at most 3 bytes, each after this many ms. */
	public volatile int answerPause;

	private int etbCounter;
	private int blockCounter;
	private boolean escPosAutoStatus;
	private boolean starAutoStatus;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private byte[] pending = new byte[0];

	public boolean offline() {
		return coverOpen || paperEmpty;
	}

	/** Mobile printers (model "SM-...") answer the wireless LAN port's commands. */
	private boolean mobile() {
		return model.startsWith("SM-");
	}

	public synchronized byte[] received() {
		return received.toByteArray();
	}

	public synchronized String receivedText() {
		return new String(received(), StandardCharsets.ISO_8859_1);
	}

	/** True once ESC RS a 2 has turned Star Line automatic status on. */
	public synchronized boolean automaticStatus() {
		return starAutoStatus;
	}

	/** Takes bytes the library sent and returns the printer's answers to every command they complete. */
	public synchronized byte[] accept(byte[] data, int offset, int length, Transport transport) {
		received.write(data, offset, length);
		byte[] buffer = Arrays.copyOf(pending, pending.length + length);
		System.arraycopy(data, offset, buffer, pending.length, length);
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		int i = 0;
		while (i < buffer.length) {
			int used = command(buffer, i, transport, answer);
			if (used < 0)
				break;
			i += used;
		}
		pending = Arrays.copyOfRange(buffer, i, buffer.length);
		return answer.toByteArray();
	}

	/** Writes an answer to a front's connection, in paused pieces when answerPause is set. */
	public void deliver(byte[] answer, OutputStream out) throws IOException {
		int pause = answerPause;
		int piece = pause > 0 ? 3 : answer.length;
		for (int at = 0; at < answer.length; at += piece) {
			try {
				Thread.sleep(pause);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			out.write(answer, at, Math.min(piece, answer.length - at));
			out.flush();
		}
	}

	/** Handles the command at i: its length, 1 for a print data byte, -1 when it is still incomplete. */
	private int command(byte[] b, int i, Transport transport, ByteArrayOutputStream answer) {
		int n = b.length - i;
		int c = b[i] & 0xff;
		if (c == 0x17) {
			etbCounter = (etbCounter + 1) & 0x1f;
			return 1;
		}
		if (c == 0x00 && transport == Transport.LAN) {
			if (interfaceName.equals("IFBD-HE05/06") && !escPosAutoStatus)
				write(answer, statusBlock(true));
			return 1;
		}
		if (c == 0x10) {
			if (n > 1 && b[i + 1] != 0x04)
				return 1;
			if (n < 3)
				return -1;
			answer.write(dleEot(b[i + 2]));
			return 3;
		}
		if (c == 0x1d) {
			if (n > 1 && b[i + 1] != 0x61)
				return 1;
			if (n < 3)
				return -1;
			if (b[i + 2] == (byte) 0xff) {
				escPosAutoStatus = true;
				return 3;
			}
			return 1;
		}
		if (c != 0x1b)
			return 1;
		if (n < 2)
			return -1;
		int c1 = b[i + 1] & 0xff;
		if (mobile()) {
			if (c1 == 0x1d) {
				write(answer, (model + "Ver" + version).getBytes(StandardCharsets.US_ASCII));
				write(answer, new byte[] {0x0a, 0x00});
				return 2;
			}
			if (c1 == 0x76) {
				answer.write(basicStatus());
				return 2;
			}
			if (c1 == 0x1c) {
				if (n < 6)
					return -1;
				if (b[i + 2] == 0x15 && b[i + 3] == 0x06)
					answer.write(offline() ? 0x27 : 0x26);
				return 6;
			}
		}
		if (c1 == 0x23 || c1 == 0x3f) {
			if (n < 5)
				return -1;
			if (b[i + 2] == 0x2a && b[i + 3] == 0x0a && b[i + 4] == 0x00) {
				write(answer, new byte[] {0x1b, 0x23, 0x2a, 0x2c});
				write(answer, (model + "Ver" + version).getBytes(StandardCharsets.US_ASCII));
				write(answer, new byte[] {0x0a, 0x00});
				return 5;
			}
			if (n < 6)
				return -1;
			// DIP switches: firmware 1.0 knows ESC ? ! n, later firmware ESC # , n
			boolean known = c1 == 0x3f ? version.equals("1.0") && b[i + 2] == 0x21 : !version.equals("1.0") && b[i + 2] == 0x2c;
			int sw = b[i + 3];
			if (known && (sw == 0x31 || sw == 0x32) && b[i + 4] == 0x0a && b[i + 5] == 0x00) {
				write(answer, new byte[] {0x1b, (byte) c1, b[i + 2], (byte) sw, (byte) (sw == 0x31 ? dipSwitch1 : dipSwitch2), 0x0a, 0x00});
				return 6;
			}
			return 1;
		}
		if (c1 == 0x1e) {
			if (n < 4)
				return -1;
			if (b[i + 2] == 0x61 && b[i + 3] == 0x02) {
				starAutoStatus = true;
				write(answer, statusBlock(transport == Transport.LAN));
			} else if (b[i + 2] == 0x45 && b[i + 3] == 0x00) {
				etbCounter = 0;
			}
			return 4;
		}
		if (c1 == 0x1d) {
			if (n < 3)
				return -1;
			if (b[i + 2] != 0x03)
				return 1;
			if (n < 6)
				return -1;
			int mode = b[i + 3];
			if (mode == 2)
				blockCounter = 0;
			if (mode == 1)
				blockCounter++;
			if (mode == 0 || mode == 1)
				write(answer, new byte[] {0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00, (byte) blockCounter, 0x00});
			return 6;
		}
		return 1;
	}

	private static void write(ByteArrayOutputStream out, byte[] bytes) {
		out.write(bytes, 0, bytes.length);
	}

	/** ESC/POS DLE EOT n, or the mobile printers' one-byte status for DLE EOT 4. */
	private int dleEot(byte n) {
		if (mobile())
			return basicStatus();
		int status = 0x12;
		if (n == 1)
			status |= (offline() ? 0x08 : 0) | (drawerOpen ? 0x04 : 0);
		else if (n == 2)
			status |= coverOpen ? 0x04 : 0;
		else if (n == 4)
			status |= paperEmpty ? 0x60 : 0;
		return status;
	}

	private int basicStatus() {
		return 0x30 | (paperEmpty ? 0x01 : 0) | (coverOpen ? 0x02 : 0);
	}

	/** Star Line automatic status block; the LAN form sets bit 7 of byte 1 and adds an empty extension. */
	public synchronized byte[] statusBlock(boolean lanForm) {
		byte[] s = new byte[lanForm ? 11 : 9];
		s[0] = 0x23;
		s[1] = (byte) (lanForm ? 0x80 : 0x00);
		s[2] = (byte) ((coverOpen ? 0x20 : 0) | (offline() ? 0x08 : 0) | (drawerOpen ? 0x04 : 0));
		s[5] = (byte) (paperEmpty ? 0x08 : 0);
		s[7] = (byte) (((etbCounter & 0x18) << 2) | ((etbCounter & 0x07) << 1));
		return s;
	}

	/** ESC/POS 4-byte status. */
	public byte[] escPosStatus() {
		return new byte[] {(byte) (0x10 | (coverOpen ? 0x20 : 0) | (offline() ? 0x08 : 0) | (drawerOpen ? 0x04 : 0)), 0,
				(byte) (paperEmpty ? 0x0c : 0), 0};
	}

	/** Answer to the UDP discovery probe. */
	public byte[] discoveryReply() {
		byte[] r = new byte[300];
		put(r, 36, interfaceName);
		if (interfaceName.equals("DK-AirCash")) {
			r[52] = 'V';
			put(r, 53, version);
		}
		System.arraycopy(mac, 0, r, 78, 6);
		System.arraycopy(ip, 0, r, 88, 4);
		put(r, 204, model);
		return r;
	}

	private static void put(byte[] r, int at, String text) {
		byte[] t = text.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(t, 0, r, at, t.length);
	}
}
