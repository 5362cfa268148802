/*
 * Runs Bluetooth jobs under Robolectric, where a shadowed BluetoothDevice routes each socket to
 * the PrinterEngine registered for its address in PrinterBluetoothDevice's static map.
 * pairPrinters rebuilds that shared static state and the adapter's bonded set before every test.
 * Each test then drives StarIOPort through search, open, write, status, firmware, checked blocks
 * or an interrupted open. Most of the work is delegated to PrinterChecks, and each port is
 * released in a finally block so that a failing test leaves no open port behind for the next one.
 */
package com.starmicronics.stario;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import printerstub.PrinterBluetoothDevice;
import printerstub.PrinterEngine;

/** Bluetooth jobs against stand-in printers paired with Robolectric's Bluetooth adapter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterBluetoothDevice.class)
public class BluetoothPortTest {
	/**
	 * The shadowed default adapter; tests turn it off or add bonded devices to it.
	 */
	private BluetoothAdapter adapter;
	/**
	 * Engine behind the TSP650II device; tests flip its cover, drawer and paper flags and read
	 * back what it received.
	 */
	private PrinterEngine tsp;
	private PrinterEngine airCash;

	@Before
	public void pairPrinters() {
		// Permissions are granted first, because the library's Bluetooth calls need them under the
		// emulated API level.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		shadowOf(adapter).setEnabled(true);
		// These fields are static and outlive a single test, so they are reset here before new
		// printers are registered.
		PrinterBluetoothDevice.printers.clear();
		PrinterBluetoothDevice.blockConnect = false;
		tsp = new PrinterEngine();
		airCash = new PrinterEngine();
		airCash.model = "DK-AirCash";
		// With these settings the dip-switch test expects DIPSW18 and DIPSW21 on: bit 7 of switch
		// 1 (0x80) maps to 18, and bit 0 of switch 2 (0x01) maps to 21.
		airCash.dipSwitch1 = 0x80;
		airCash.dipSwitch2 = 0x01;
		Set<BluetoothDevice> paired = new HashSet<>();
		paired.add(device("00:11:62:00:00:01", "TSP650II", tsp));
		paired.add(device("00:11:62:00:00:02", "DK-AirCash", airCash));
		// A bonded device with no engine and a non-printer name, which search must skip and
		// getPort must not find.
		paired.add(device("AA:BB:CC:00:00:03", "Phone", null));
		shadowOf(adapter).setBondedDevices(paired);
	}

	/**
	 * A null engine pairs the device without registering a printer behind it.
	 */
	private static BluetoothDevice device(String address, String name, PrinterEngine engine) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		if (engine != null)
			PrinterBluetoothDevice.printers.put(address, engine);
		return device;
	}

	private void adapterOff() {
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		shadowOf(adapter).setEnabled(false);
	}

	/**
	 * Any open that succeeds fails the test; otherwise the exception's message must match exactly.
	 */
	private static void expectFailure(String message, String portName) {
		try {
			StarIOPort.getPort(portName, "", 3000);
			fail(portName);
		} catch (StarIOPortException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void searchListsPairedPrintersWithTheMakersPrefix() throws Exception {
		// Only the two printers come back, not the phone.
		ArrayList<PortInfo> found = StarIOPort.searchPrinter("BT:");
		assertEquals(2, found.size());
		for (PortInfo info : found) {
			assertTrue(info.getPortName(), info.getPortName().equals("BT:TSP650II") || info.getPortName().equals("BT:DK-AirCash"));
			assertTrue(info.getMacAddress().startsWith("00:11:62:"));
		}
		// A lower-case prefix still matches, and the text after "bt:" narrows the result to the
		// DK-AirCash name.
		found = StarIOPort.searchPrinter("bt:dk");
		assertEquals(1, found.size());
		assertEquals("00:11:62:00:00:02", found.get(0).getMacAddress());
		// With the adapter off, search returns an empty list instead of throwing.
		adapterOff();
		assertTrue(StarIOPort.searchPrinter("BT:").isEmpty());
	}

	@Test
	public void opensByNameAddressOrFirstPrinterOverSecureOrInsecureSockets() throws Exception {
		int secure = PrinterBluetoothDevice.secureSockets;
		int insecure = PrinterBluetoothDevice.insecureSockets;
		// The "u" option after the semicolon selects an insecure socket; the counters are read
		// first because they are static and accumulate across tests.
		StarIOPort.releasePort(StarIOPort.getPort("BT:TSP650II", "portable;u", 3000));
		assertEquals(insecure + 1, PrinterBluetoothDevice.insecureSockets);
		// "s" selects a secure socket, and the device can be named by its MAC address instead of
		// its name.
		StarIOPort.releasePort(StarIOPort.getPort("BT:00:11:62:00:00:02", ";s", 3000));
		assertEquals(secure + 1, PrinterBluetoothDevice.secureSockets);
		// "BT:" with nothing after it opens the first printer, and settings without a socket
		// option count as secure, which brings the total to two.
		StarIOPort.releasePort(StarIOPort.getPort("BT:", "portable", 3000));
		assertEquals(secure + 2, PrinterBluetoothDevice.secureSockets);
		// The phone is bonded but is not a printer, so it reads as not found rather than as a
		// connect failure.
		expectFailure("Cannot find printer", "BT:Phone");
		adapterOff();
		expectFailure("bluetooth adapter is off", "BT:TSP650II");
	}

	@Test
	public void printedBytesArriveAtThePrinter() throws Exception {
		StarIOPort port = StarIOPort.getPort("BT:TSP650II", ";f", 3000);
		try {
			port.writePort("Hello\n".getBytes(StandardCharsets.US_ASCII), 0, 6);
		} finally {
			StarIOPort.releasePort(port);
		}
		// Polled rather than checked at once, because the engine receives the bytes on its own
		// thread after the write returns.
		PrinterChecks.waitFor("print data", () -> tsp.receivedText().equals("Hello\n"));
	}

	@Test
	public void statusComesBackForStarLineAndEscPos() throws Exception {
		// The empty string exercises the Star Line path and "escpos" the ESC/POS path;
		// statusFollowsPrinter releases each port it is given.
		for (String settings : new String[] {"", "escpos"})
			PrinterChecks.statusFollowsPrinter(StarIOPort.getPort("BT:TSP650II", settings, 3000), tsp, settings);
		// a printer that sends no status times out instead of reading as online
		Set<BluetoothDevice> paired = new HashSet<>(adapter.getBondedDevices());
		paired.add(device("00:11:62:00:00:04", "Silent", null));
		shadowOf(adapter).setBondedDevices(paired);
		// Opening succeeds even though nothing answers; only the status read runs into the
		// timeout.
		StarIOPort silent = StarIOPort.getPort("BT:Silent", "", 3000);
		try {
			silent.retreiveStatus();
			fail();
		} catch (StarIOPortException e) {
			assertEquals("There was no response of the printer within the timeout period.", e.getMessage());
		} finally {
			StarIOPort.releasePort(silent);
		}
	}

	@Test
	public void firmwareForEveryPrinterAndDipSwitchesForDkAirCashOnly() throws Exception {
		// The TSP650II answers with model TSP654, but dip-switch information is refused for it.
		PrinterChecks.firmwareButNoDipSwitches(StarIOPort.getPort("BT:TSP650II", "", 3000), "TSP654", "2.1");
		StarIOPort port = StarIOPort.getPort("BT:DK-AirCash", "", 3000);
		try {
			Map<String, Boolean> dip = port.getDipSwitchInformation();
			// DIPSW18 and DIPSW21 follow from the 0x80 and 0x01 set in pairPrinters; DIPSW11 and
			// DIPSW28 are the lowest and highest bits left off.
			assertTrue(dip.get("DIPSW18") && dip.get("DIPSW21"));
			assertFalse(dip.get("DIPSW11") || dip.get("DIPSW28"));
		} finally {
			StarIOPort.releasePort(port);
		}
	}

	@Test
	public void checkedBlocksCompleteForStarLineAndEscPos() throws Exception {
		PrinterChecks.starLineBlockCompletes(StarIOPort.getPort("BT:TSP650II", "", 3000));
		PrinterChecks.escPosBlockCompletes(StarIOPort.getPort("BT:DK-AirCash", "escpos", 3000), airCash);
		// DIP switch 1's reply, read at the begin, comes in pieces shorter than its 7 bytes
		airCash.answerPause = 150;
		PrinterChecks.starLineBlockCompletes(StarIOPort.getPort("BT:DK-AirCash", "", 3000));
	}

	@Test
	public void interruptOpenFailsABlockedConnectAndRegistersNothing() throws Exception {
		// Makes the device's connect hang, so the open thread stays inside getPort until it is
		// interrupted.
		PrinterBluetoothDevice.blockConnect = true;
		// A one-element array, because the lambda can only capture effectively final locals.
		Exception[] failure = {null};
		Thread open = new Thread(() -> {
			try {
				StarIOPort.getPort("BT:TSP650II", "", 3000);
			} catch (StarIOPortException e) {
				failure[0] = e;
			}
		});
		open.start();
		// InterruptOpen is repeated every 50 ms because the first call may come before the thread
		// has reached connect; the 5 s bound keeps a failing test from hanging.
		long end = System.currentTimeMillis() + 5000;
		while (open.isAlive() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			StarIOPort.InterruptOpen();
		}
		open.join(1000);
		assertFalse(open.isAlive());
		assertNotNull(failure[0]);
		PrinterBluetoothDevice.blockConnect = false;
		// Different settings would be refused as already opened if the interrupted attempt had
		// registered the port, so this open succeeding shows nothing was registered.
		StarIOPort port = StarIOPort.getPort("BT:TSP650II", "escpos", 3000);
		StarIOPort.releasePort(port);
	}
}
