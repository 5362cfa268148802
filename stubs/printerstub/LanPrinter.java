/*
 * Every accepted connection is served on its own daemon thread, and all ports share the one
 * PrinterEngine, whose synchronized methods order bytes arriving over several connections. close
 * shuts only the listening sockets: that ends the accept and discovery loops, but connections
 * already open keep running.
 */
package printerstub;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test stand-in for a printer's LAN side (not the real device): the print port 9100, the status
 * port 9101 and, with discovery on, the UDP discovery port 22222 at its own address, all answered
 * by a PrinterEngine. Discovery binds 22222 like the library, so a printer that answers it runs in
 * a network namespace of its own (stubs/netns.sh), as main, where standard input changes its state:
 * "set FIELD VALUE" (a public field of PrinterEngine) and "received" (prints what it was sent).
 */
public class LanPrinter implements Closeable {
	public final PrinterEngine engine;
	private final AtomicInteger connections = new AtomicInteger();
	private final ServerSocket printPort;
	private final ServerSocket statusPort;
	private DatagramSocket discovery;

	public LanPrinter(PrinterEngine engine, String address, boolean answerDiscovery) throws IOException {
		this.engine = engine;
		InetAddress host = InetAddress.getByName(address);
		engine.ip = host.getAddress();
		engine.mac = new byte[] {0x00, 0x11, 0x62, 0x00, 0x00, engine.ip[3]};
		printPort = listen(host, 9100);
		statusPort = listen(host, 9101);
		start(() -> accept(printPort, this::print));
		start(() -> accept(statusPort, this::status));
		if (answerDiscovery) {
			discovery = new DatagramSocket(22222);
			start(this::discover);
		}
	}

	private static ServerSocket listen(InetAddress host, int port) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(host, port));
		return server;
	}

	private static void start(Runnable task) {
		Thread thread = new Thread(task, "stand-in printer");
		thread.setDaemon(true);
		thread.start();
	}

	/** Connections accepted on the print port so far. */
	public int connections() {
		return connections.get();
	}

	private interface Handler {
		void serve(Socket socket) throws IOException;
	}

	private void accept(ServerSocket server, Handler handler) {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				start(() -> {
					try (Socket s = socket) {
						handler.serve(s);
					} catch (IOException e) {
						// the library closed the connection
					}
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	private void print(Socket socket) throws IOException {
		connections.incrementAndGet();
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			while (engine.stopsReading && !printPort.isClosed())
				pause();
			engine.deliver(engine.accept(buffer, 0, n, PrinterEngine.Transport.LAN), out);
		}
	}

	private static void pause() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			// the loop checks again
		}
	}

	/** 9101: 32 and 50 more bytes ask for the Star Line status block, 33 for the ESC/POS status. */
	private void status(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		int request = in.read();
		if (request == 0x32) {
			in.readFully(new byte[50]);
			socket.getOutputStream().write(engine.statusBlock(true));
		} else if (request == 0x33) {
			socket.getOutputStream().write(engine.escPosStatus());
		}
	}

	private void discover() {
		byte[] buffer = new byte[512];
		while (!discovery.isClosed()) {
			try {
				DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
				discovery.receive(probe);
				if (probe.getLength() == 28 && new String(buffer, 0, 9, "US-ASCII").equals("STR_BCAST")) {
					byte[] reply = engine.discoveryReply();
					discovery.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	@Override
	public void close() throws IOException {
		printPort.close();
		statusPort.close();
		if (discovery != null)
			discovery.close();
	}

	/** Arguments: address, then FIELD=VALUE settings of the engine. */
	public static void main(String[] args) throws Exception {
		PrinterEngine engine = new PrinterEngine();
		for (int i = 1; i < args.length; i++)
			set(engine, args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		LanPrinter printer = new LanPrinter(engine, args[0], true);
		System.out.println("ready");
		BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = commands.readLine()) != null;) {
			String[] word = line.split(" ", 3);
			if (word[0].equals("set"))
				set(engine, word[1], word[2]);
			System.out.println(word[0].equals("received") ? engine.receivedText().replace("\n", "\\n").replace("\r", "\\r") : "ok");
		}
		printer.close();
	}

	private static void set(PrinterEngine engine, String field, String value) throws Exception {
		java.lang.reflect.Field f = PrinterEngine.class.getField(field);
		if (f.getType() == boolean.class)
			f.setBoolean(engine, Boolean.parseBoolean(value));
		else if (f.getType() == int.class)
			f.setInt(engine, Integer.decode(value));
		else
			f.set(engine, value);
	}
}
