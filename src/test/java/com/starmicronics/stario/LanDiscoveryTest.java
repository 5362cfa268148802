/*
 * Tests LAN discovery against printer processes that netns.sh starts, one per network namespace.
 * startPrinters creates the namespaces, launches one printerstub.LanPrinter JVM per PRINTERS row
 * and waits for each to print "ready". It then points the library's broadcast at the bridge, so
 * searchPrinter and getPort with empty settings find the printers over UDP. Tests change printer
 * state and read back what each printer received through control, which talks to that process's
 * standard input and output. stopPrinters undoes all of this in reverse order.
 */
package com.starmicronics.stario;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * LAN jobs that go through UDP discovery: stand-in printers run in network namespaces of their
 * own (stubs/netns.sh, as root), 10.77.0.11 and up on a bridge at 10.77.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class LanDiscoveryTest {
	/**
	 * Each row is passed to the printer process as key=value arguments, and row i ends up at
	 * address(i). The second entry of every row must start with "model=", which the search test
	 * strips off.
	 */
	private static final String[][] PRINTERS = {
			{"interfaceName=IFBD-HI01X", "model=TSP654", "version=2.1"},
			{"interfaceName=DK-AirCash", "model=DK-AirCash", "version=2.1", "dipSwitch1=0x40", "dipSwitch2=0x05"},
			{"interfaceName=DK-AirCash", "model=DK-AirCash", "version=1.0", "dipSwitch1=0x81", "dipSwitch2=0x02"},
			{"interfaceName=TSP100LAN", "model=TSP143 (STR_T-001)"}};
	/**
	 * Kept in PRINTERS order, so index i in control refers to the printer at address(i).
	 */
	private static final List<Process> processes = new ArrayList<>();

	private static void netns(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList("bash", "stubs/netns.sh"));
		command.addAll(Arrays.asList(args));
		// The script's exit code must be 0, otherwise the class setup or teardown fails.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@BeforeClass
	public static void startPrinters() throws Exception {
		// Namespaces are created before any printer process starts, since each process runs inside
		// one.
		netns("up", Integer.toString(PRINTERS.length));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		for (int i = 0; i < PRINTERS.length; i++) {
			// Namespace numbers start at 1 while indexes start at 0; the child runs the compiled
			// test classes from target/test-classes.
			List<String> command = new ArrayList<>(Arrays.asList("bash", "stubs/netns.sh", "run", Integer.toString(i + 1),
					java, "-cp", "target/test-classes", "printerstub.LanPrinter", address(i)));
			command.addAll(Arrays.asList(PRINTERS[i]));
			Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			processes.add(process);
			// Waiting for "ready" guarantees the printer is listening before discovery runs.
			assertEquals("ready", control(i, null));
		}
		// Set only after every printer is up, and cleared first in stopPrinters so later test
		// classes use the default broadcast.
		System.setProperty("stario.broadcastAddress", "10.77.0.255");
	}

	@AfterClass
	public static void stopPrinters() throws Exception {
		// Processes are destroyed before the namespaces are removed.
		System.clearProperty("stario.broadcastAddress");
		for (Process process : processes)
			process.destroy();
		netns("down");
	}

	private static String address(int i) {
		// For example, i = 0 gives host part 11, matching the MAC suffix checked in the search
		// test.
		return "10.77.0." + (11 + i);
	}

	/** Sends a line to printer i's standard input (none: just reads) and returns its answer. */
	private static String control(int i, String line) throws Exception {
		Process process = processes.get(i);
		if (line != null) {
			PrintWriter in = new PrintWriter(process.getOutputStream(), true);
			in.println(line);
		}
		// Blocks until the printer writes one line, so every command sent must produce exactly one
		// answer line.
		return new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
	}

	@Test
	public void searchListsEveryPrinterThatAnswers() throws Exception {
		ArrayList<PortInfo> found = StarIOPort.searchPrinter("TCP:");
		assertEquals(PRINTERS.length, found.size());
		// The order in which answers arrive over UDP is not fixed; sorting by name works because
		// all host parts have two digits.
		found.sort((a, b) -> a.getPortName().compareTo(b.getPortName()));
		for (int i = 0; i < PRINTERS.length; i++) {
			PortInfo info = found.get(i);
			assertEquals("TCP:" + address(i), info.getPortName());
			// The last MAC byte is 11 + i in two hex digits; for i = 0 that gives "0b".
			assertEquals(String.format("00:11:62:00:00:%02x", 11 + i), info.getMacAddress());
			// substring(6) drops the "model=" prefix from the row.
			assertEquals(PRINTERS[i][1].substring(6), info.getModelName());
		}
	}

	@Test
	public void starLinePrinterByDiscoveryPrintsReportsStatusAndChecksBlocks() throws Exception {
		// Empty settings make getPort find the port through discovery rather than a given port
		// number.
		StarIOPort port = StarIOPort.getPort("TCP:" + address(0), "", 5000);
		try {
			port.writePort("Receipt\n".getBytes(StandardCharsets.US_ASCII), 0, 8);
			assertFalse(port.retreiveStatus().offline);
			control(0, "set coverOpen true");
			StarPrinterStatus status = port.retreiveStatus();
			assertTrue(status.coverOpen && status.offline);
			control(0, "set coverOpen false");
			control(0, "set paperEmpty true");
			assertTrue(port.retreiveStatus().receiptPaperEmpty);
			control(0, "set paperEmpty false");

			Map<String, String> firmware = port.getFirmwareInformation();
			assertEquals("TSP654", firmware.get("ModelName"));
			assertEquals("2.1", firmware.get("FirmwareVersion"));
			// beginCheckedBlock returns a status whose ETB counter is 1; the matching end returns
			// 2.
			assertEquals(1, port.beginCheckedBlock().etbCounter);
			assertEquals(2, port.endCheckedBlock().etbCounter);
			// The printer reports received data with newlines escaped, hence the doubled
			// backslash.
			assertTrue(control(0, "received").startsWith("Receipt\\n"));
		} finally {
			StarIOPort.releasePort(port);
		}
		try {
			// No printer runs at this address, so the open must fail within its 2 s timeout.
			StarIOPort.getPort("TCP:10.77.0.99", "", 2000);
			fail();
		} catch (StarIOPortException expected) {
		}
	}

	@Test
	public void dipSwitchesOfDkAirCashAndFirmwareOfTsp100Lan() throws Exception {
		// The DK-AirCash printer with version 2.1 and dip switches 0x40 and 0x05.
		StarIOPort later = StarIOPort.getPort("TCP:" + address(1), "", 5000);
		try {
			assertEquals("2.1", later.getFirmwareInformation().get("FirmwareVersion"));
			// each reply comes in pieces shorter than its 7 bytes
			control(1, "set answerPause 200");
			Map<String, Boolean> dip = later.getDipSwitchInformation();
			control(1, "set answerPause 0");
			assertTrue(dip.get("DIPSW17") && dip.get("DIPSW21") && dip.get("DIPSW23"));
			assertFalse(dip.get("DIPSW11") || dip.get("DIPSW18") || dip.get("DIPSW22"));
			// DIP switch 1's top bits 01 add 10 s to the end-checked-block timeout
			later.beginCheckedBlock();
			// The value is fixed by beginCheckedBlock, because it is read right after that call;
			// 5000 is the timeout given to getPort.
			assertEquals(5000 + 10000, ((TCPPort) later).endCheckedBlockTimeoutMillis);
			later.endCheckedBlock();
		} finally {
			StarIOPort.releasePort(later);
		}

		StarIOPort first = StarIOPort.getPort("TCP:" + address(2), "", 5000);
		try {
			Map<String, String> firmware = first.getFirmwareInformation();
			assertEquals("DK-AirCash", firmware.get("ModelName"));
			assertEquals("1.0", firmware.get("FirmwareVersion"));
			Map<String, Boolean> dip = first.getDipSwitchInformation();
			// 0x81 turns on bits 0 and 7 of switch 1, giving DIPSW11 and DIPSW18; 0x02 turns on
			// bit 1 of switch 2, giving DIPSW22.
			assertTrue(dip.get("DIPSW11") && dip.get("DIPSW18") && dip.get("DIPSW22"));
			assertFalse(dip.get("DIPSW17") || dip.get("DIPSW21"));
		} finally {
			StarIOPort.releasePort(first);
		}

		// The TSP100LAN row has no version, so the firmware version is expected to be empty.
		PrinterChecks.firmwareButNoDipSwitches(StarIOPort.getPort("TCP:" + address(3), "", 5000), "TSP100LAN", "");
	}
}
