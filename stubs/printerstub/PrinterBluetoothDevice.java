/*
 * Counts RFCOMM sockets by kind and, for a registered address, runs a polling daemon thread that
 * passes the bytes written to the socket through the engine and feeds its answers back as the
 * socket's input.
 */
package printerstub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Test stand-in for a printer's Bluetooth side (not the real device): a Robolectric shadow of
 * BluetoothDevice whose RFCOMM sockets, secure and insecure, are Robolectric's BluetoothSocket
 * with its streams joined to the PrinterEngine registered for the device's address.
 */
@Implements(BluetoothDevice.class)
public class PrinterBluetoothDevice extends ShadowBluetoothDevice {
	/** Printers by Bluetooth address; devices without one get sockets that nothing answers. */
	public static final Map<String, PrinterEngine> printers = new ConcurrentHashMap<>();
	/** When set, connect blocks until the socket is closed. */
	public static volatile boolean blockConnect;
	public static volatile int secureSockets;
	public static volatile int insecureSockets;

	@RealObject
	private BluetoothDevice device;

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		// The uuid is ignored here, while Android uses it to find the service on the remote
		// device.
		secureSockets++;
		return socket();
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		insecureSockets++;
		return socket();
	}

	private BluetoothSocket socket() throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket shadow = shadowOf(socket);
		if (blockConnect)
			shadow.blockConnect();
		PrinterEngine engine = printers.get(device.getAddress());
		if (engine != null) {
			InputStream sent = shadow.getOutputStreamSink();
			OutputStream answers = shadow.getInputStreamFeeder();
			Thread pump = new Thread(() -> {
				byte[] buffer = new byte[1024];
				boolean connected = false;
				try {
					// polls, since the pipe wakes a waiting reader only on flush; after the close it
					// still takes what was sent before
					while (!(connected && !socket.isConnected() && sent.available() == 0)) {
						connected |= socket.isConnected();
						if (sent.available() == 0) {
							Thread.sleep(5);
							continue;
						}
						int n = sent.read(buffer);
						engine.deliver(engine.accept(buffer, 0, n, PrinterEngine.Transport.BLUETOOTH), answers);
					}
				} catch (IOException | InterruptedException e) {
					// the socket was closed
				}
			}, "stand-in Bluetooth printer");
			pump.setDaemon(true);
			pump.start();
		}
		return socket;
	}
}
