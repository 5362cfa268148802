package com.starmicronics.stario;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import printerstub.LanPrinter;
import printerstub.PrinterEngine;

/** LAN jobs whose settings skip discovery, against stand-in printers on loopback addresses. */
@RunWith(RobolectricTestRunner.class)
public class LanPortTest {
	private final List<LanPrinter> printers = new ArrayList<>();
	/** A write that hangs (the z test) fails the test instead of blocking the suite. */
	@Rule
	public final Timeout timeout = Timeout.seconds(30);

	private PrinterEngine printer(String address, String model, String version) throws Exception {
		PrinterEngine engine = new PrinterEngine();
		engine.model = model;
		engine.version = version;
		printers.add(new LanPrinter(engine, address, false));
		return engine;
	}

	@After
	public void stopPrinters() throws Exception {
		for (LanPrinter p : printers)
			p.close();
	}

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	public void sharesAnOpenPortUntilTheLastReleaseAndRegistersNoFailedOpen() throws Exception {
		printer("127.0.0.2", "TSP654", "2.1");
		LanPrinter lan = printers.get(0);
		StarIOPort a = StarIOPort.getPort("TCP:127.0.0.2", "9100", 3000);
		StarIOPort b = StarIOPort.getPort("TCP:127.0.0.2", "9100", 3000);
		assertSame(a, b);
		try {
			StarIOPort.getPort("TCP:127.0.0.2", "9100;escpos", 3000);
			fail();
		} catch (StarIOPortException e) {
			assertTrue(e.getMessage().contains("already opened"));
		}
		StarIOPort.releasePort(a);
		assertSame(a, StarIOPort.getPort("TCP:127.0.0.2", "9100", 3000));
		StarIOPort.releasePort(a);
		StarIOPort.releasePort(a);
		StarIOPort c = StarIOPort.getPort("TCP:127.0.0.2", "9100", 3000);
		assertNotSame(a, c);
		PrinterChecks.waitFor("a second connection", () -> lan.connections() == 2);
		StarIOPort.releasePort(c);

		try {
			StarIOPort.getPort("TCP:127.0.0.3", "9100", 1000);
			fail();
		} catch (StarIOPortException expected) {
		}
		printer("127.0.0.3", "TSP654", "2.1");
		StarIOPort d = StarIOPort.getPort("TCP:127.0.0.3", "9100", 3000);
		PrinterChecks.waitFor("a connection", () -> printers.get(1).connections() == 1);
		StarIOPort.releasePort(d);
	}

	@Test
	public void starLineWithPortInSettingsPrintsReadsStatusAndChecksBlocks() throws Exception {
		PrinterEngine engine = printer("127.0.0.4", "TSP654", "2.1");
		StarIOPort port = StarIOPort.getPort("TCP:127.0.0.4", "9100", 3000);
		try {
			port.writePort(ascii("Hello\n"), 0, 6);
			PrinterChecks.waitFor("print data", () -> engine.receivedText().contains("Hello\n"));
			assertFalse(port.retreiveStatus().offline);
			engine.coverOpen = true;
			StarPrinterStatus status = port.retreiveStatus();
			assertTrue(status.coverOpen && status.offline);
			engine.coverOpen = false;
			engine.paperEmpty = true;
			assertTrue(port.retreiveStatus().receiptPaperEmpty);
			engine.paperEmpty = false;
			engine.drawerOpen = true;
			status = port.retreiveStatus();
			assertTrue(status.compulsionSwitch && !status.offline && !status.receiptPaperEmpty);

			assertEquals(1, port.beginCheckedBlock().etbCounter);
			port.writePort(ascii("Checked\n"), 0, 8);
			StarPrinterStatus end = port.endCheckedBlock();
			assertEquals(2, end.etbCounter);
			assertFalse(end.offline);

			// a status block before the model answer is taken out of what readPort hands back
			byte[] request = {0x00, 0x1b, 0x23, 0x2a, 0x0a, 0x00};
			port.writePort(request, 0, request.length);
			byte[] data = new byte[100];
			int[] n = {0};
			PrinterChecks.waitFor("printer data", () -> (n[0] = port.readPort(data, 0, data.length)) > 0);
			String answer = new String(data, 0, n[0], StandardCharsets.US_ASCII);
			assertEquals("\u001b#*,TSP654Ver2.1\n\u0000", answer);
		} finally {
			StarIOPort.releasePort(port);
		}
	}

	@Test
	public void escPosReadsStatusOverTheStatusPortAndChecksBlocks() throws Exception {
		PrinterEngine engine = printer("127.0.0.5", "TSP654", "2.1");
		StarIOPort port = StarIOPort.getPort("TCP:127.0.0.5", "9100;escpos", 3000);
		try {
			engine.drawerOpen = true;
			StarPrinterStatus status = port.retreiveStatus();
			assertTrue(status.compulsionSwitch && !status.offline);
			engine.coverOpen = true;
			assertTrue(port.retreiveStatus().coverOpen);
			engine.coverOpen = false;
			engine.paperEmpty = true;
			status = port.retreiveStatus();
			assertTrue(status.receiptPaperEmpty && status.offline);
			engine.paperEmpty = false;

			assertFalse(port.beginCheckedBlock().offline);
			port.writePort(ascii("ESC/POS\n"), 0, 8);
			assertFalse(port.endCheckedBlock().offline);
			assertTrue(engine.receivedText().contains("\u001b\u001d\u0003\u0001\u0000\u0000"));
		} finally {
			StarIOPort.releasePort(port);
		}
	}

	@Test
	public void miniAndWirelessPrintersUseTheWirelessPort() throws Exception {
		PrinterEngine engine = printer("127.0.0.6", "SM-S220i", "3.0");
		StarIOPort port = StarIOPort.getPort("TCP:127.0.0.6", "mini", 1000);
		try {
			port.writePort(ascii("Mini\n"), 0, 5);
			PrinterChecks.waitFor("print data", () -> engine.receivedText().contains("Mini\n"));
			Map<String, String> firmware = port.getFirmwareInformation();
			assertEquals("SM-S220i", firmware.get("ModelName"));
			assertEquals("3.0", firmware.get("FirmwareVersion"));
			// a printer slower than the check right after the command: a status call leaves no
			// reply behind that the next call would read
			engine.answerPause = 100;
			assertFalse(port.retreiveStatus().offline);
			Thread.sleep(300);
			engine.paperEmpty = true;
			assertTrue(port.retreiveStatus().receiptPaperEmpty);
			engine.paperEmpty = false;
			engine.answerPause = 0;
			assertFalse(port.beginCheckedBlock().offline);
			assertFalse(port.endCheckedBlock().offline);
			assertTrue(engine.receivedText().contains("\u001b\u001c\u0015\u0006\u0000\u0000"));
			// a confirmation later than the port's 1 s timeout is still awaited (10 s at least)
			engine.answerPause = 1500;
			assertFalse(port.endCheckedBlock().offline);
		} finally {
			StarIOPort.releasePort(port);
		}

		PrinterEngine open = printer("127.0.0.7", "SM-T300", "2.0");
		open.coverOpen = true;
		StarIOPort wireless = StarIOPort.getPort("TCP:127.0.0.7", "WL", 3000);
		try {
			StarPrinterStatus status = wireless.retreiveStatus();
			assertTrue(status.coverOpen && status.offline);
		} finally {
			StarIOPort.releasePort(wireless);
		}

		try {
			StarIOPort.getPort("TCP:127.0.0.8", "portable;escpos", 1000);
			fail();
		} catch (StarIOPortException expected) {
		}
	}

	@Test
	public void zSettingFailsAWriteThePrinterStopsTakingAfterTheTimeout() throws Exception {
		byte[] large = new byte[64 << 20];
		String[][] stalledPrinters = {{"127.0.0.9", "TSP654", "9100;z"}, {"127.0.0.10", "SM-T300", "mini;z"}};
		for (String[] p : stalledPrinters) {
			PrinterEngine engine = printer(p[0], p[1], "2.5");
			StarIOPort port = StarIOPort.getPort("TCP:" + p[0], p[2], 1000);
			engine.stopsReading = true;
			long start = System.currentTimeMillis();
			try {
				port.writePort(large, 0, large.length);
				fail(p[2]);
			} catch (StarIOPortException e) {
				assertEquals("Failed to write", e.getMessage());
			} finally {
				StarIOPort.releasePort(port);
			}
			assertTrue(p[2], System.currentTimeMillis() - start < 5000);
		}
	}
}
