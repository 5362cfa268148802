/*
 * Runs USB jobs against printers that PrinterUsbConnection.attach registers with Robolectric's
 * UsbManager, each backed by a PrinterEngine. StarIOPort needs the Context overloads here, because
 * USB search and open go through that manager. Tests cover how the search filters and names
 * devices, every naming form getPort accepts, the permission refusal, status in both command
 * modes, firmware reporting and checked blocks. The static map of printers is cleared before each
 * test, and some counters in PrinterUsbConnection keep accumulating across tests, so tests compare
 * them with values read beforehand.
 */
package com.starmicronics.stario;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import printerstub.PrinterEngine;
import printerstub.PrinterUsbConnection;

/** USB jobs against stand-in printers attached to Robolectric's UsbManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterUsbConnection.class)
public class UsbPrinterPortTest {
	private Context context;
	private PrinterEngine printerClass;
	private PrinterEngine vendorClass;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The map is static and would otherwise keep devices from earlier tests.
		PrinterUsbConnection.printers.clear();
		printerClass = new PrinterEngine();
		vendorClass = new PrinterEngine();
		vendorClass.model = "TSP743II";
	}

	private void attachTwo() {
		// The last argument grants permission; "A1" is the serial that USB:SN:A1 names.
		PrinterUsbConnection.attach(context, printerClass, 1305, 9, "A1", "/dev/bus/usb/001/002", "2.10", true);
		// With a null serial, the device is named by bus and device number: the path ending
		// 001/004 gives "USB:1-4".
		PrinterUsbConnection.attach(context, vendorClass, 1305, 10, null, "/dev/bus/usb/001/004", "2.10", true);
	}

	private static void expectFailure(String message, String portName, String settings, Context context) {
		try {
			StarIOPort.getPort(portName, settings, 500, context);
			fail(portName);
		} catch (StarIOPortException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void searchListsTheMakersPrintersBySerialOrBusAndDevice() throws Exception {
		// With no devices attached, search throws rather than returning an empty list.
		try {
			StarIOPort.searchPrinter("USB:", context);
			fail();
		} catch (StarIOPortException e) {
			assertEquals("Cannot find printer", e.getMessage());
		}
		attachTwo();
		// A device with a different vendor number, which search must leave out, as the count of 2
		// shows.
		PrinterUsbConnection.attach(context, new PrinterEngine(), 0x1234, 9, "X9", "/dev/bus/usb/002/005", "1.00", true);
		ArrayList<PortInfo> found = StarIOPort.searchPrinter("USB:", context);
		found.sort((a, b) -> a.getPortName().compareTo(b.getPortName()));
		assertEquals(2, found.size());
		assertEquals("USB:1-4", found.get(0).getPortName());
		assertEquals("TSP743II", found.get(0).getModelName());
		assertEquals("USB:SN:A1", found.get(1).getPortName());
		assertEquals("TSP654", found.get(1).getModelName());

		// A second device with serial A1 makes the whole search fail, not just drop one entry.
		PrinterUsbConnection.attach(context, new PrinterEngine(), 1305, 1, "A1", "/dev/bus/usb/001/007", "2.10", true);
		try {
			StarIOPort.searchPrinter("USB:", context);
			fail();
		} catch (StarIOPortException e) {
			assertEquals("USB serial number is duplicated.", e.getMessage());
		}
	}

	@Test
	public void opensByIndexSerialBusAddressAndClassAndRefusesWithoutPermission() throws Exception {
		// The final false attaches this device without permission, so opening it gives "Permission
		// denied".
		UsbDevice refused = PrinterUsbConnection.attach(context, new PrinterEngine(), 1305, 15, "C3", "/dev/bus/usb/003/002", "2.10", false);
		expectFailure("Permission denied", "USB:", "", context);
		// Removed so that the opens below are not refused for this device.
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(refused);
		attachTwo();
		String[][] names = {{"USBPRN:", "A1"}, {"USBVEN:", "B2"}, {"USB:SN:A1", "A1"}, {"USB:1-4", "B2"}, {"USB:", null}, {"USB:2", null}};
		ArrayList<PrinterEngine> byIndex = new ArrayList<>();
		for (String[] name : names) {
			// Read before each open, because the counter is static; releasing must close exactly
			// one connection.
			int closed = PrinterUsbConnection.closedConnections;
			StarIOPort port = StarIOPort.getPort(name[0], "", 3000, context);
			// Each port writes its own name, so the tail of an engine's received text shows which
			// printer the name reached.
			port.writePort(name[0].getBytes(StandardCharsets.US_ASCII), 0, name[0].length());
			StarIOPort.releasePort(port);
			assertEquals(closed + 1, PrinterUsbConnection.closedConnections);
			// "B2" in the table only marks vendorClass, whose serial is null.
			PrinterEngine reached = printerClass.receivedText().endsWith(name[0]) ? printerClass : vendorClass;
			assertTrue(name[0], reached.receivedText().endsWith(name[0]));
			if (name[1] != null)
				assertSame(name[0], name[1].equals("A1") ? printerClass : vendorClass, reached);
			else
				byIndex.add(reached);
		}
		// The two index forms, "USB:" and "USB:2", must reach different printers.
		assertNotSame(byIndex.get(0), byIndex.get(1));

	}

	@Test
	public void statusComesBackForStarLineAndEscPos() throws Exception {
		attachTwo();
		for (String settings : new String[] {"", "escpos"}) {
			PrinterChecks.statusFollowsPrinter(StarIOPort.getPort("USBPRN:", settings, 3000, context), printerClass, "USBPRN:" + settings);
			PrinterChecks.statusFollowsPrinter(StarIOPort.getPort("USBVEN:", settings, 3000, context), vendorClass, "USBVEN:" + settings);
		}
	}

	@Test
	public void firmwareFromTheModelStringOrTheOlderTsp100AndNoDipSwitches() throws Exception {
		attachTwo();
		PrinterChecks.firmwareButNoDipSwitches(StarIOPort.getPort("USBVEN:", "", 3000, context), "TSP743II", "2.1");
		PrinterEngine tsp100 = new PrinterEngine();
		// A device attached with version "1.00" that reports the model "TSP100".
		PrinterUsbConnection.attach(context, tsp100, 1305, 3, "T1", "/dev/bus/usb/001/009", "1.00", true);
		StarIOPort port = StarIOPort.getPort("USB:SN:T1", "", 3000, context);
		try {
			assertEquals("TSP100", port.getFirmwareInformation().get("ModelName"));
			// The model is known without sending the request whose reply starts with these bytes,
			// which the other printers do receive.
			assertFalse(tsp100.receivedText().contains("\u001b#*"));
		} finally {
			StarIOPort.releasePort(port);
		}
	}

	@Test
	public void checkedBlocksCompleteForStarLineAndEscPos() throws Exception {
		attachTwo();
		PrinterChecks.starLineBlockCompletes(StarIOPort.getPort("USBPRN:", "", 3000, context));
		// The ESC/POS check also looks for the block-end bytes in what vendorClass received.
		PrinterChecks.escPosBlockCompletes(StarIOPort.getPort("USBVEN:", "escpos", 3000, context), vendorClass);
	}
}
