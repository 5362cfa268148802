/*
 * The answer queue belongs to each connection shadow, so every connection opened on a device keeps
 * its own answers. An IN transfer hands out at most length bytes and keeps the rest for the next
 * transfer or count request.
 */
package printerstub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test stand-in for a printer's USB side (not the real device): a Robolectric shadow of
 * UsbDeviceConnection whose bulk OUT transfers go to the PrinterEngine of the connection's device
 * and whose bulk IN transfers return what the printer has queued, a Star Line status block when
 * nothing is queued and automatic status is on. Its control transfers answer the device
 * descriptor and the vendor class's count of waiting bytes. attach() registers a printer.
 */
@Implements(UsbDeviceConnection.class)
public class PrinterUsbConnection extends ShadowUsbDeviceConnection {
	/** Printers by device name (/dev/bus/usb/BBB/DDD). */
	public static final Map<String, PrinterEngine> printers = new ConcurrentHashMap<>();
	public static volatile int closedConnections;

	@RealObject
	private UsbDeviceConnection connection;
	private final ByteArrayOutputStream queue = new ByteArrayOutputStream();

	/** Attaches a printer of vendor 1305 with one interface (IN and OUT bulk endpoints). */
	public static UsbDevice attach(Context context, PrinterEngine engine, int vendorId, int productId, String serial,
			String deviceName, String version, boolean permission) {
		UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
		usbInterface.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
		configuration.setInterfaces(new UsbInterface[] {usbInterface});
		IUsbSerialReader serialReader = (IUsbSerialReader) Proxy.newProxyInstance(IUsbSerialReader.class.getClassLoader(),
				new Class<?>[] {IUsbSerialReader.class}, (proxy, method, args) -> method.getName().equals("getSerial") ? serial : null);
		UsbDevice device = new UsbDevice.Builder(deviceName, vendorId, productId, 0, 0, 0, "maker", engine.model, version,
				new UsbConfiguration[] {configuration}, serial, false, false, false, false, false).build(serialReader);
		printers.put(deviceName, engine);
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
		return device;
	}

	private UsbDevice device() {
		return ReflectionHelpers.getField(connection, "mDevice");
	}

	private PrinterEngine engine() {
		return printers.get(device().getDeviceName());
	}

	/** Bytes waiting for an IN transfer; with automatic status on, an empty queue gets a status block. */
	private byte[] waiting() {
		if (queue.size() == 0 && engine().automaticStatus()) {
			byte[] block = engine().statusBlock(false);
			queue.write(block, 0, block.length);
		}
		return queue.toByteArray();
	}

	@Implementation
	@Override
	protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			byte[] answer = engine().accept(buffer, 0, length, PrinterEngine.Transport.USB);
			queue.write(answer, 0, answer.length);
			// Always reports the full length as sent and ignores the timeout, while Android's
			// bulkTransfer can send less, time out or return a negative value on failure.
			return length;
		}
		byte[] waiting = waiting();
		int n = Math.min(length, waiting.length);
		System.arraycopy(waiting, 0, buffer, 0, n);
		queue.reset();
		queue.write(waiting, n, waiting.length - n);
		return n;
	}

	@Implementation
	@Override
	protected synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
			int timeout) {
		if (requestType == 0x80 && request == 6 && value == 0x100) {
			UsbDevice device = device();
			String[] version = device.getVersion().split("\\.");
			int bcdDevice = Integer.parseInt(version[0]) << 8 | Integer.parseInt(version[1], 16);
			byte[] descriptor = {18, 1, 0x00, 0x02, 0, 0, 0, 64, (byte) device.getVendorId(), (byte) (device.getVendorId() >> 8),
					(byte) device.getProductId(), (byte) (device.getProductId() >> 8), (byte) bcdDevice, (byte) (bcdDevice >> 8),
					1, 2, 3, 1};
			System.arraycopy(descriptor, 0, buffer, 0, Math.min(length, 18));
			return Math.min(length, 18);
		}
		if (requestType == 0xc0 && request == 3 && length >= 2) {
			int count = waiting().length;
			buffer[0] = (byte) count;
			buffer[1] = (byte) (count >> 8);
			return 2;
		}
		return -1;
	}

	@Implementation
	protected void close() {
		// Only counts here, unlike Android's close, which releases the connection so later
		// transfers fail.
		closedConnections++;
	}
}
