/*
 * Opens a raw TCP connection to a printer on port 9100 and implements the StarIOPort operations
 * over it. The constructor connects, then polls with a status query and a second request until the
 * printer answers, and keeps the reply text for getFirmwareInformation. Any failure there closes
 * the socket and throws, so getPort never registers the port. Writes go out in 1024-byte chunks,
 * optionally under a watchdog thread that closes the output stream when a chunk stalls.
 * beginCheckedBlock sets firmwareSupportsBlocks, which decides how endCheckedBlock waits, so it
 * should be called first; otherwise the block path is taken by default.
 */
package com.starmicronics.stario;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

class WTCPPort extends StarIOPort {
	int timeoutMillis;
	/**
	 * Holds the same value that getPort stores in the base class; getPortName is overridden to
	 * return this copy, and getPort's lookup of already-open ports uses it.
	 */
	String portName;
	String portSettings;
	Socket socket;
	DataOutputStream output;
	DataInputStream input;
	boolean keepAlive = false;
	boolean tcpNoDelay = true;
	boolean useWriteWatchdog = false;
	/**
	 * Starts equal to the open timeout and is replaced by setEndCheckedBlockTimeoutMillis.
	 */
	private int endCheckedBlockTimeoutMillis;
	/**
	 * Filled once by the constructor and never refreshed, so getFirmwareInformation does no I/O.
	 */
	private String firmwareResponse = "";
	/**
	 * Defaults to true and is recomputed on every beginCheckedBlock call.
	 */
	private boolean firmwareSupportsBlocks = true;
	/**
	 * Guards lastWriteTimeMillis, which the writing thread and WriteWatchdog both touch.
	 */
	private final Object writeLock = new Object();
	private boolean writeInProgress = false;
	private long lastWriteTimeMillis;

	WTCPPort(String portName, String portSettings, int timeoutMillis) throws StarIOPortException {
		this.portName = portName;
		this.portSettings = portSettings;
		this.timeoutMillis = timeoutMillis;
		this.endCheckedBlockTimeoutMillis = timeoutMillis;

		// Only single-character tokens between ";" are flags: "a" turns on keep-alive, "n" turns
		// off TCP_NODELAY, and "z" sets useWriteWatchdog. Longer tokens such as "mini" are
		// ignored here.
		String settings[] = portSettings.split(";");

		for (int i = 0; i < settings.length; i++) {
			if (settings[i].length() == 1) {
				if (settings[i].equals("a")) {
					keepAlive = true;
				} else if (settings[i].equals("n")) {
					tcpNoDelay = false;
				} else if (settings[i].equals("z")) {
					useWriteWatchdog = true;
				}
			}
		}

		// The socket must exist before the checks below, since they use output and input directly.
		connect();
		try {

			// The first loop sends the query, sleeps 100 ms and reads whatever has arrived; it
			// stops on the first byte or once timeoutMillis has passed, so with 3000 ms about 30
			// queries can go out.
			long checkFirmwareTimeout = System.currentTimeMillis() + timeoutMillis;
			int bufferIndex;
			do {
				output.write(StarStatusParser.getStatusQueryCommand(), 0, StarStatusParser.getStatusQueryCommand().length);

				byte[] buffer = new byte[100];
				bufferIndex = 0;

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					throw new StarIOPortException("call-version");
				}

				if (input.available() != 0) {
					bufferIndex += input.read(buffer, bufferIndex, buffer.length
							- bufferIndex);

					if (bufferIndex > 0)
						break;
				}
			} while (checkFirmwareTimeout >= System.currentTimeMillis());
			// A timeout is raised as TimeoutException only to reach the catch below, which closes
			// the socket before reporting.
			if (bufferIndex <= 0)
				throw new TimeoutException();
			
			// Only the first two bytes of the prefix are sent.
			output.write(StarStatusParser.getStatusRequestPrefix(), 0, 2);
			long verifyFirmwareTimeout = System.currentTimeMillis() + timeoutMillis;
			byte[] response = new byte[100];
			int responseIndex = 0;
			int responseOffset = 0;
			// The reply can arrive in pieces, so each pass appends to response and scans again
			// from the saved offset.
			while(verifyFirmwareTimeout > System.currentTimeMillis()) {
				if (input.available() != 0) {
					responseIndex += input.read(response, responseIndex, response.length
							- responseIndex);

					// skip leading bytes in the range 0x30-0x3f
					for(;responseOffset < responseIndex && 0x30 <= response[responseOffset] && response[responseOffset] <= 0x3f; ++responseOffset);
					byte[] unquotedBuffer = new byte[response.length];
					System.arraycopy(response, responseOffset, unquotedBuffer, 0, responseIndex-responseOffset);
					byte[] starALC = new byte[] { 0x0a, 0x00 };
					byte[] cloudPrntALC = new byte[0];
					 // A non-null result ends the constructor with the port open; a null result
					 // keeps polling until the deadline.
					 byte[] result = StarStatusParser.extractBetweenDelimiters(unquotedBuffer, cloudPrntALC, starALC);
					 if (null != result) {
						 firmwareResponse = new String(result);
						 return;
					 }
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					throw new StarIOPortException("Firmware check firmware");
				}
			}

			// Reached when no complete reply came in time; the socket is closed so that no
			// half-open port remains.
			closePort();
			throw new StarIOPortException("Firmware check failed");

		} catch (IOException e) {
			closePort();
			throw new StarIOPortException("Firmware check firmware");
		} catch (TimeoutException e){
			closePort();
			throw new StarIOPortException("getPort: call-version timeout");
		}
	}

	private synchronized void connect() throws StarIOPortException {
		String ip = portName.substring(4);

		try {
			InetSocketAddress sockaddr = new InetSocketAddress(ip, 9100);
			socket = new Socket();
			// The same value serves as connect timeout and read timeout, so a blocking read that
			// waits longer than timeoutMillis ends with an IOException.
			socket.setSoTimeout(timeoutMillis);
			socket.connect(sockaddr, timeoutMillis);
			socket.setSoTimeout(timeoutMillis);
			socket.setKeepAlive(keepAlive);
			socket.setTcpNoDelay(tcpNoDelay);
			output = new DataOutputStream(socket.getOutputStream());
			input = new DataInputStream(socket.getInputStream());

		} catch (UnknownHostException e) {
			throw new StarIOPortException("Cannot connect to printer");
		} catch (IOException e) {
			throw new StarIOPortException(e.getMessage());
		}
	}

	@Override
	public synchronized String getPortName() {
		return portName;
	}

	@Override
	public synchronized String getPortSettings() {
		return portSettings;
	}

	@Override
	public void writePort(byte[] writeBuffer, int offset, int size)
			throws StarIOPortException {
		// With the "z" flag, every write goes through the synchronized watchdog path instead of
		// the loop below.
		if (useWriteWatchdog) {
			internalWritePort(writeBuffer, offset, size, timeoutMillis);
			return;
		}
		try {
			// A socket that was never connected is connected again here; the same check starts
			// readPort and both status methods.
			if (!socket.isConnected()) {
				connect();
			}
			int bytesWrittenTotal = 0;
			int maxWriteSize = 1024;
			int writeSize = maxWriteSize;

			// Sizes up to 1024 go out in one call; for size 2500 the loop writes 1024, 1024 and
			// then 452 bytes, with offset advancing each time.
			if (maxWriteSize < size) {
				while (bytesWrittenTotal < size) {
					output.write(writeBuffer, offset, writeSize);

					bytesWrittenTotal += writeSize;
					offset += writeSize;
					writeSize = size - bytesWrittenTotal;
					if (writeSize < maxWriteSize) {
						writeSize = size - bytesWrittenTotal;
					} else {
						writeSize = maxWriteSize;
					}
				}
			} else {
				output.write(writeBuffer, offset, size);
			}
		} catch (IOException e) {
			throw new StarIOPortException("Failed to write");
		}
	}

	private synchronized void internalWritePort(byte[] writeBuffer, int offset, int size, int timeoutMillis)
			throws StarIOPortException {
		try {
			if (!socket.isConnected()) {
				connect();
			}
			int bytesWrittenTotal = 0;
			int maxWriteSize = 1024;
			int writeSize = maxWriteSize;

			WriteWatchdog watchdog = new WriteWatchdog(timeoutMillis);
			// Must be set before the watchdog starts, since its loop runs only while this flag is
			// true.
			writeInProgress = true;
			watchdog.start();

			while (bytesWrittenTotal < size) {
				writeSize = size - bytesWrittenTotal;
				if (writeSize >= maxWriteSize) {
					writeSize = maxWriteSize;
				}
				// Stamping the time before each chunk lets the watchdog measure how long the
				// current chunk has been blocked, not the whole transfer.
				synchronized (writeLock) {
					lastWriteTimeMillis = System.currentTimeMillis();
				}
				output.write(writeBuffer, offset, writeSize);
				bytesWrittenTotal += writeSize;
				offset += writeSize;
			}
		} catch (IOException e) {
			throw new StarIOPortException("Failed to write");
		} finally {
			// Cleared even on failure, so the watchdog thread ends within about one second.
			writeInProgress = false;
		}
	}

	@Override
	public int readPort(byte[] readBuffer, int offset, int size)
			throws StarIOPortException {
		try {
			if (!socket.isConnected()) {
				connect();
			}
			int bytesRead = input.read(readBuffer, offset, size);
			// End of stream is reported as 0 bytes read, the same as an empty read, so callers
			// cannot tell the two apart.
			if (bytesRead == -1) {
				bytesRead = 0;
			}
			return bytesRead;
		} catch (IOException e) {
			throw new StarIOPortException("Failed to read");
		}
	}

	/**
	 * Called by releasePort when the open count reaches zero, and by the constructor on failure.
	 */
	@Override
	protected void closePort() throws StarIOPortException {
		try {

			// Flushes pending output, then reads and discards input while 200-byte reads come back
			// full, before shutting down both directions.
			output.flush();
			byte[] readBuffer = new byte[200];

			// drain pending input
			while (input.available() > 0 && input.read(readBuffer, 0, 200) >= 200) {
			}

			try {
				socket.shutdownInput();
			} catch (IOException e) {

			}
			try {
				socket.shutdownOutput();
			} catch (IOException e) {

			}
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public StarPrinterStatus retreiveStatus() throws StarIOPortException {
		return getParsedStatus();
	}

	private StarPrinterStatus getParsedStatus() throws StarIOPortException {

		try {
			if (!socket.isConnected()) {
				connect();
			}
			// This makes up to 5 attempts with 1 s pauses, about 5 s at worst. Availability is
			// checked right after the write, so a reply is often read on a later attempt. The
			// command is sent again only when no reply came during the pause, so that no reply is
			// left over for the next call.
			for(int i=0;i<5;++i) {
				final byte[] commandBuf = new byte[] { 0x10, 0x04, 0x04 };
				if (0 == input.available())
					output.write(commandBuf, 0, commandBuf.length);
				if (0 == input.available()){
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							throw new StarIOPortException("Firmware check firmware");
						}
						continue;
				}					
				// Only the first status byte is read into raw and parsed.
				StarPrinterStatus status = new StarPrinterStatus();
				if(1 != input.read(status.raw, 0, 1)){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						throw new StarIOPortException("Firmware check firmware");
					}
					continue;
				}
				StarStatusParser.parseStatusBasic(status);

				return status;
				
			}
			throw new StarIOPortException ("Failed to get parsed status");

		} catch (IOException e) {
			throw new StarIOPortException("Failed to get parsed status");
		}
	}

	/**
	 * Sends a two-byte status request once, then polls every 200 ms for one reply byte;
	 * endCheckedBlock uses it when firmware does not support blocks.
	 */
	private StarPrinterStatus getStatusWithTimeout(int timeoutMillis) throws StarIOPortException {
		long beginTime;
		StarPrinterStatus status;
		try {
			if (!socket.isConnected()) {
				connect();
			}
			final byte[] commandBuf = new byte[] { 0x1b, 0x76 };
			output.write(commandBuf, 0, commandBuf.length);
			output.flush();
			beginTime = System.currentTimeMillis();
			while (true) {
				int bytesRead = 0;
				status = new StarPrinterStatus();
				if (input.available() != 0) {
					bytesRead = input.read(status.raw, 0, 1);
				}

				if (bytesRead == 1)
					break;

				if ((System.currentTimeMillis() - beginTime) > timeoutMillis)
					throw new TimeoutException(
							"There was no response of the printer within the timeout period.");

				try {
					Thread.sleep(200);
				} catch(InterruptedException e) {
				}
			}
			StarStatusParser.parseStatusBasic(status);
			return status;

		} catch (TimeoutException e) {
			throw new StarIOPortException(e.getMessage());
		} catch (Exception e) {
			throw new StarIOPortException("Failed to get parsed status: " + e.getMessage());
		}
	}


	@Override
	public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
		// A port whose status reports offline fails here before any block command is sent.
		StarPrinterStatus status = getParsedStatus();

		if (status.offline)
			throw new StarIOPortException("Printer is offline");

		// Versions are compared as floats, so "2.4" and "2.5" enable the block commands while
		// "2.3" does not.
		float firmware = Float.parseFloat(this.getFirmwareInformation().get("FirmwareVersion"));
		this.firmwareSupportsBlocks = firmware >= 2.4F;

		if (this.firmwareSupportsBlocks) {
			final byte[] commandBuf = new byte[] {27, 28, 21, 0x05, 0, 0 };
			final byte[] commandBuf2 = new byte[] {27, 28, 21, 0x06, 0, 0 };
			final byte[] singleArray = new byte[commandBuf.length
					+ commandBuf2.length];
			System.arraycopy(commandBuf, 0, singleArray, 0, commandBuf.length);
			System.arraycopy(commandBuf2, 0, singleArray, commandBuf.length,
					commandBuf2.length);

			// Both commands go out in one write, the wait below needs 0x26 or 0x27 back, and only
			// then is the first command sent again on its own.
			this.writePort(singleArray, 0, singleArray.length);

			try {
				this.waitForResponse(this.timeoutMillis);
			} catch (TimeoutException e) {
				throw new StarIOPortException("Printer does not respond.");
			} catch (StarIOPortException e) {
				throw new StarIOPortException(e.getMessage());
			}
			this.writePort(commandBuf, 0, commandBuf.length);
		}

		return status;
	}

	@Override
	public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
		if (this.firmwareSupportsBlocks) {
			final byte[] commandBuf = new byte[] {27, 28, 21, 0x06, 0, 0 };
			this.writePort(commandBuf, 0, commandBuf.length);

			try {
				this.waitForResponse(endCheckedBlockTimeoutMillis);
			} catch (TimeoutException e) {
				throw new StarIOPortException(e.getMessage());
			} catch (StarIOPortException e) {
				throw new StarIOPortException(e.getMessage());
			}

			return getParsedStatus();
		} else {
			// Firmware without block support waits at least 10000 ms; a setting of 15000 is kept
			// and 3000 becomes 10000.
			int timeout = this.endCheckedBlockTimeoutMillis > 10000? this.endCheckedBlockTimeoutMillis: 10000;

			try {
				return getStatusWithTimeout(timeout);
			} catch (StarIOPortException e) {
				throw new StarIOPortException(e.getMessage());
			}
		}
	}

	private void waitForResponse(int timeoutMillis) throws TimeoutException,
			StarIOPortException {
		// Values below 10000 ms are raised to 10000, so both callers wait at least ten seconds.
		timeoutMillis = timeoutMillis > 10000 ? timeoutMillis : 10000;

		byte[] readBuffer = new byte[1];
		long startMillis = System.currentTimeMillis();
		while (true) {
			int bytesRead = 0;
			try {
				if (input.available() != 0) {
					// Bytes are read one at a time, and only when available reports data, so the
					// 100 ms polling below controls the wait.
					bytesRead = this.readPort(readBuffer, 0, readBuffer.length);
				}
			} catch (IOException e) {
				throw new StarIOPortException("Failed to read");
			} catch (StarIOPortException e) {
				throw new StarIOPortException(e.getMessage());
			}
			// Only 0x26 or 0x27 ends the wait, and any other byte is discarded. Reading only what
			// has arrived keeps the socket's read timeout from ending the longer wait.
			if (bytesRead > 0 && (readBuffer[0] == 0x26 || readBuffer[0] == 0x27))
				break;

			if (System.currentTimeMillis() - startMillis > timeoutMillis)
				throw new TimeoutException(
						"There was no response of the printer within the timeout period.");

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new StarIOPortException("called interrupt() during Thread.sleep()");
			}
		}
	}

	/**
	 * Sets the wait time for the end of the checked block.
	 * @param ptimeoutMillis This is the wait time (milliseconds) for the completion of endCheckedBlock.
	 */
	@Override
	public void setEndCheckedBlockTimeoutMillis(int ptimeoutMillis) {
		// Values under 10000 ms take effect as 10000 in endCheckedBlock on both paths.
		this.endCheckedBlockTimeoutMillis = ptimeoutMillis;
	}

	/**
	 * The getFirmwareInformation method gets the firmware information for the current device.
	 * @return Firmware information parsed from the model string read when the port was opened
	 */
	@Override
	public Map<String, String> getFirmwareInformation()
			throws StarIOPortException {

		return StarStatusParser.parseModelStringVersion(firmwareResponse);
	}

	@Override
	public Map<String, Boolean> getDipSwitchInformation() throws StarIOPortException {
		// This class gives no DIP switch data; every call throws.
		throw new StarIOPortException("This model is not supported this method.");
	}

	/**
	 * Runs beside internalWritePort; each second it checks the stamp, and if more than
	 * timeoutMillis has passed since the last chunk began, it closes output, which makes the
	 * blocked write fail with an IOException reported as "Failed to write".
	 */
	private class WriteWatchdog extends Thread {
		int timeoutMillis;

		WriteWatchdog(int timeoutMillis) {
			this.timeoutMillis = timeoutMillis;
		}

		@Override
		public void run() {
			// Resets the stamp when the thread starts, so time spent before the first chunk is not
			// counted.
			lastWriteTimeMillis = System.currentTimeMillis();

			while (writeInProgress) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				synchronized (writeLock)
				{
					// Holding writeLock keeps the writer from updating the stamp between this
					// check and the close.
					if (timeoutMillis < System.currentTimeMillis()
							- lastWriteTimeMillis && output != null) {
						try {
							output.close();
							return;
						} catch (IOException e) {
						}
					}
				}
			}
		}
	}
}
