/*
 * Opens and drives a raw TCP connection to a networked printer-type device. The constructor parses
 * the settings string, then connect() either probes the host over UDP (discoverDevice) or accepts
 * a given port from 9100 to 9109, and opens the socket with a bounded retry loop. writePort and
 * readPort share that one socket under the object lock; readPort pulls status blocks out of the
 * incoming stream and keeps other bytes in readBuffer between calls. queryStatus reads status on
 * the main socket or on a short-lived second connection to port 9101, and caches the result in
 * lastStatus. beginCheckedBlock and endCheckedBlock wrap a job in commands and poll status until
 * the device confirms; searchTcpPorts broadcasts a UDP probe to list devices.
 */
package com.starmicronics.stario;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Holds the state of one open connection: the settings-derived flags, the chosen port, device
 * identity from discovery, the cached status and the bytes that readPort has buffered. Most public
 * methods are synchronized on the instance, so reads, writes and status queries on one port run
 * one at a time.
 */
class TCPPort extends StarIOPort {

	/**
	 * Must begin with the four-character "TCP:" prefix, because connect and queryStatus take the
	 * host as substring(4).
	 */
	String portName;
	String portSettings;
	/**
	 * Used as the socket read timeout, the connect timeout and the overall retry budget in
	 * connect. Several polling loops wait at least 10000 ms even when this is smaller.
	 */
	int timeoutMillis;
	Socket socket;
	/**
	 * Either "StarLine" or "ESCPOS". Only the non-PORTABLE branch of the constructor sets it, so
	 * portable settings keep "StarLine". It selects the command bytes and the status path.
	 */
	private String emulation = "StarLine";
	private String modelName = "";
	private String firmwareVersion = "";
	/**
	 * Filled from the discovery reply. It stays empty when the settings give a port number,
	 * because discovery is then skipped.
	 */
	String deviceName = "";
	/**
	 * Version text cut from the discovery reply. checkDkAirCashFirmware parses it as a float, and
	 * getDipSwitchInformation compares it with "1.0".
	 */
	private String dkAirCashVersion = "";

	private boolean isTsp100Lan = false;
	/**
	 * Counts consecutive main-socket status reads when a port was given. It carries across
	 * queryStatus calls and is back at 0 whenever that loop exits.
	 */
	private int statusRetryCount = 0;

	DataOutputStream outputStream;

	DataInputStream inputStream;



	/**
	 * Opened and closed within a single queryStatus pass to port 9101. The field is overwritten on
	 * each use and is not reused across calls.
	 */
	private Socket statusSocket;
	private DataOutputStream statusOutputStream;
	private DataInputStream statusInputStream;

	/**
	 * queryStatus returns this cached object, so a pass that reads no new block returns the
	 * previous status.
	 */
	StarPrinterStatus lastStatus;

	/**
	 * Starts equal to the I/O timeout. readDipSwitch or setEndCheckedBlockTimeoutMillis may
	 * replace it, and endCheckedBlock still waits at least 10000 ms.
	 */
	int endCheckedBlockTimeoutMillis;

	/**
	 * 0 means no port is known yet. The constructor may set it from a "910x" setting, and
	 * discoverDevice sets 9100 or 9101. On entry, connect accepts only 0 or 9100 to 9109.
	 */
	private int portNumber = 0;

	/**
	 * Compares the prefix without regard to case. A name shorter than four characters returns
	 * false instead of letting substring throw.
	 */
	static boolean isTcpPortName( String portName ) {
		// Only the "TCP:" prefix is checked.
		boolean result = false;

		if( portName.length() >= 4 ) {
			if( portName.substring( 0 , 4 ).equalsIgnoreCase( "TCP:" ) ) {
				result = true;
			}
		}
		return result;
	}

	// Open TCP Port
	public TCPPort( String portName ,  String portSettings , int ioTimeoutMillis ) throws StarIOPortException {
		// Both timeouts start from the caller's I/O timeout.
		this.portName = portName;
		this.portSettings = portSettings;
		timeoutMillis = ioTimeoutMillis;
		endCheckedBlockTimeoutMillis = ioTimeoutMillis;

		// With PORTABLE anywhere in the settings (any case), a flag counts only as a
		// single-character field between semicolons, so "portable;a;z" turns on keepAlive and the
		// write watchdog, while an "a" inside a longer field is ignored.
		if( portSettings.toUpperCase(Locale.US).contains( "PORTABLE" ) ) {

			for( String elem : portSettings.split( ";" ) ) {
				if( elem.length() == 1 ) {
					if( elem.equals( "a" ) ) {
						keepAlive = true;
					}
					else if( elem.equals( "n" ) ) {
						tcpNoDelay = false;
					}
					else if( elem.equals( "z" ) ) {
						useWriteWatchdog = true;
					}
				}
			}
		}
		else {

			// Without PORTABLE, a plain case-sensitive substring test is used. Any lowercase a, n
			// or z anywhere in the string, even inside a longer word, sets the matching flag.
			if( portSettings.contains("a") ) {
				keepAlive = true;
			}

			if( portSettings.contains("n") ) {
				tcpNoDelay = false;
			}

			if( portSettings.contains("z") ) {
				useWriteWatchdog = true;
			}

			if( portSettings.toUpperCase(Locale.US).contains( "ESCPOS" ) ) {
				emulation = "ESCPOS";
			}
			else {
				emulation = "StarLine";
			}
		}

		// The port is the four characters starting at the first "910". For example, "9103" gives
		// 9103 and marks the port as given. "910x" fails to parse and leaves 0, so discovery runs.
		// A string that ends right after "910" is too short and is ignored.
		int pos = portSettings.indexOf( "910" );
		if( pos != -1 ) {
			if( portSettings.length() >= pos + 4 ) {

				String portNumberString = portSettings.substring( pos , pos + 4 );

				try {
					portNumber = Integer.parseInt( portNumberString );
					portNumberSpecified = true;
				}
				catch( NumberFormatException e ) {
					portNumber = 0;
				}
			}
		}

		// Starts offline, so anything that reads lastStatus before a successful status read sees
		// an offline device.
		lastStatus = new StarPrinterStatus();
		lastStatus.offline = true;

		// Runs last because it needs portNumber, emulation and the socket flags set above. A
		// failure here propagates out of the constructor.
		connect();
	}

	/**
	 * Acts only when deviceName equals the one compared here. It parses the first three characters
	 * of dkAirCashVersion; for example, "2.1" gives 2.1, which is at least 2.0, so readDipSwitch
	 * runs. A non-numeric version is rethrown as StarIOPortException.
	 */
	private void checkDkAirCashFirmware() throws StarIOPortException {
		try {
			if( deviceName.equals( "DK-AirCash" ) ) {
				try {
					if( Float.parseFloat( dkAirCashVersion.substring( 0 , 3 ) ) >= 2.0 ) {
						// Firmware 2.0 and later: derive the end checked block timeout from DIP switch 1
						readDipSwitch();
					}
				}
				catch( NumberFormatException e ) {
					throw new StarIOPortException( e.getMessage() );
				}
			}
		}
		catch( StarIOPortException err ) {
			throw new StarIOPortException( err.getMessage() );
		}
	}

	/**
	 * Writes the model query, then polls readPort until StarStatusParser.extractBetweenDelimiters
	 * finds bytes between starModelHeader and deviceVersionFooter. It stores the parsed model and
	 * firmware strings in the fields that getFirmwareInformation returns.
	 */
	private void readModelAndVersion() throws StarIOPortException {
		byte [] cmd_get_model_name = { (byte)0x1b , (byte)0x23 , (byte)0x2a , (byte)0x0a , (byte)0x00 };
		try {
			writePort( cmd_get_model_name , 0 , cmd_get_model_name.length );
		}
		catch( StarIOPortException err ) {
			throw new StarIOPortException( err.getMessage() );
		}

		// Waits at least 10 seconds even when the I/O timeout is shorter. For example,
		// timeoutMillis 3000 still gives a limit of 10000.
		int timelimit;
		if( timeoutMillis > 10000 ) {
			timelimit = timeoutMillis;
		}
		else {
			timelimit = 10000;
		}

		long start_time = System.currentTimeMillis();

		long currentMillis = 0;
		byte [] readBytes = new byte[100];
		int readSize = 0;
		byte[] starModelHeader = { 0x1b , 0x23 , 0x2a , 0x2c };
		byte[] deviceVersionFooter = { 0x0a , 0x00 };

		byte[] typeByte = null;

		try {
			do {
				// readPort returns 0 when nothing is buffered or pending, so this loop spins
				// without sleeping until data arrives or time runs out.
				readSize= readPort( readBytes , 0 , readBytes.length );
				if( readSize == 0 ) {
					currentMillis = System.currentTimeMillis();
					continue;
				}

				// Only the bytes of this single read are searched for the header and footer.
				byte[] tmpBytes = new byte[readSize];
				System.arraycopy(readBytes, 0,tmpBytes,0, readSize);

				typeByte = StarStatusParser.extractBetweenDelimiters( tmpBytes, starModelHeader, deviceVersionFooter );
				if (typeByte != null) {
					break;
				}

				currentMillis = System.currentTimeMillis();

			} while ( currentMillis - start_time <= timelimit );

			// Checked after the loop because the loop also ends on a match, in which case the
			// elapsed time is still within the limit.
			if( currentMillis - start_time > timelimit ) {
				throw new TimeoutException("There was no response of the device within the timeout period.");
			}

			if (typeByte != null) {
				Map<String, String> printerInfo = StarStatusParser.parseModelAndFirmware(typeByte);
				modelName       = printerInfo.get(StarStatusParser.PrinterInfoKey.MODEL_NAME.toString());
				firmwareVersion = printerInfo.get(StarStatusParser.PrinterInfoKey.FW_VERSION.toString());
			}
			else {
				throw new StarIOPortException("Failed to parse model and version");
			}
		}
		catch( TimeoutException err ) {
			throw new StarIOPortException( err.getMessage() );
		}
		catch( StarIOPortException err ) {
			throw new StarIOPortException( err.getMessage() );
		}
	}

	/**
	 * Sends the DIP switch 1 query and scans raw input for a seven-byte reply that repeats the
	 * query bytes except at index 4. That one byte goes to
	 * StarStatusParser.computeEndCheckedBlockTimeout. Unlike readModelAndVersion, it reads
	 * inputStream directly, bypassing readPort's status filtering, and sleeps 100 ms between
	 * polls.
	 */
	private void readDipSwitch() throws StarIOPortException {
		byte [] cmd_get_dip_switch1 = { (byte)0x1b , (byte)0x23 , (byte)0x2c , (byte)0x31 , (byte)0x0a , (byte)0x00 };
		try {
			writePort( cmd_get_dip_switch1 , 0 , cmd_get_dip_switch1.length );
		}
		catch( StarIOPortException err ) {
			throw new StarIOPortException( err.getMessage() );
		}

		int timelimit;
		if( timeoutMillis > 10000 ) {
			timelimit = timeoutMillis;
		}
		else {
			timelimit = 10000;
		}

		long start_time    = System.currentTimeMillis();
		long current_time  = 0;
		byte [] readBytes   = new byte[512];
		int  read_offset   = 0;
		int  buffered_size = 0;
		int  read_size     = 0;
		int  startIndex    = 0;

		boolean found  = false;

		try {

			do {
				if( inputStream.available() > 0 ) {
					read_size = inputStream.read( readBytes , read_offset , readBytes.length - read_offset );
					read_offset += read_size;
					buffered_size += read_size;
				}
				// Slides startIndex one byte at a time while at least 7 unexamined bytes remain.
				// For example, with 9 bytes buffered and the reply at index 2, two shifts leave
				// buffered_size at 7 and the test matches. Unmatched bytes stay in place, and
				// later reads append after them.
				while( buffered_size >= 7 ) {
					if( readBytes[ startIndex + 0] == (byte)0x1b &&
					    readBytes[ startIndex + 1] == (byte)0x23 &&
					    readBytes[ startIndex + 2] == (byte)0x2c &&
					    readBytes[ startIndex + 3] == (byte)0x31 &&
					    readBytes[ startIndex + 5] == (byte)0x0a &&
					    readBytes[ startIndex + 6] == (byte)0x00 ) {
						found = true;
						break;
					}
					startIndex++;
					buffered_size--;
				}
				if( found == true ) {
					break;
				}

				current_time = System.currentTimeMillis();
				if( current_time - start_time > timelimit ) {
					throw new TimeoutException("There was no response of the device within the timeout period.");
				}
				try {
					Thread.sleep(100);
				}catch (InterruptedException e){
				}

			} while ( true );


		}
		catch( IOException err ) {
			throw new StarIOPortException( err.getMessage() );
		}
		catch( TimeoutException err ) {
			throw new StarIOPortException( err.getMessage() );
		}


		// startIndex still points at the start of the match, so index 4 is the byte between the
		// reply header and its terminator.
		byte[] temp = { readBytes[ startIndex + 4 ] };

		int commandTimeoutMillis = StarStatusParser.computeEndCheckedBlockTimeout(temp, timeoutMillis);
		// A zero result leaves the current timeout unchanged.
		if (commandTimeoutMillis != 0) {
			endCheckedBlockTimeoutMillis = commandTimeoutMillis;
		}

	}


	/**
	 * Sends the discovery datagram to the host on UDP port 22222 and reads one reply to learn the
	 * device name, which picks portNumber. It returns true as soon as a reply arrives. Each
	 * receive waits 2 seconds, and attempts repeat until timeoutMillis has passed, after which it
	 * returns false. Send or socket failures and non-timeout receive errors set portNumber to 9100
	 * and return false, which connect reports as a powered-off printer.
	 */
	private synchronized boolean discoverDevice( String anUrl ) throws StarIOPortException {
		boolean foundFlag = false;

		InetAddress addr = null;

		try {
			addr = InetAddress.getByName( anUrl );
		}
		catch( Exception err ) {
			throw new StarIOPortException( "Failed to find printer" );
		}

		// Discovery port
		int    port   = 22222;
		// Response
		int    length = 512;
		byte[] buffer = new byte[length];

		byte[] msg = { (byte)0x53 , (byte)0x54 , (byte)0x52 , (byte)0x5f , (byte)0x42 , (byte)0x43 , (byte)0x41 , (byte)0x53 , (byte)0x54 , (byte)0x00 , (byte)0x00 , (byte)0x00 , (byte)0x00 , (byte)0x00 , (byte)0x00 , (byte)0x00 , (byte)0x52 , (byte)0x51 , (byte)0x31 , (byte)0x2e , (byte)0x30 , (byte)0x2e , (byte)0x30 , (byte)0x00 , (byte)0x00 , (byte)0x1c , (byte)0x64 , (byte)0x31 };

		long start_time = System.currentTimeMillis();

		do {
			DatagramPacket sndPacket = new DatagramPacket( msg, msg.length, addr,port );

			DatagramSocket socket = null;

			try {
				// Binds local port 22222 as well, so the reply arrives on this socket. If another
				// socket holds that port, creation throws a SocketException and takes the false
				// branch below.
				socket = new DatagramSocket( port );
				socket.setSoTimeout( 2000 );
				socket.send( sndPacket );
			}
			catch( SocketException err ) {
				if( socket!= null ) {
					socket.close();
				}
				portNumber = 9100;
				return false;
			}
			catch( IOException err ) {
				if( socket!= null ) {
					socket.close();
				}
				portNumber = 9100;
				return false;
			}

			DatagramPacket rcvPacket = new DatagramPacket( buffer, buffer.length );

			byte[] data = null;

			try {
				socket.receive( rcvPacket );
				data = rcvPacket.getData();

				// The device name is the NUL-terminated text starting at offset 36 of the reply,
				// up to 100 bytes, decoded with the platform default charset.
				int deviceNameSize = 0;
				for( deviceNameSize = 0 ; deviceNameSize < 100 ; deviceNameSize ++ ) {
					if( data[ 36 + deviceNameSize ] == (byte)0x00 ) {
						break;
					}
				}

				byte[] tempDeviceName = new byte[ deviceNameSize ];
				System.arraycopy(data, 36,tempDeviceName,0, deviceNameSize );
				deviceName = new String( tempDeviceName );


				// The port choice rests only on the reported name: the first name compared gets
				// 9100 and every other name gets 9101.
				if( deviceName.equals( "IFBD-HE05/06" ) ) {
					portNumber = 9100;
				}
				else if( deviceName.equals( "DK-AirCash" ) )
				{
					portNumber = 9101;

					// The count starts at offset 52, but the version is copied from 53, so its
					// length is one less. For example, a NUL at offset 56 gives a count of 4 and
					// three characters taken from 53, 54 and 55.
					for( deviceNameSize = 0 ; deviceNameSize < 100 ; deviceNameSize ++ ) {
						if( data[ 52 + deviceNameSize ] == (byte)0x00 ) {
							break;
						}
					}

					byte[] tempVersion = new byte[ deviceNameSize - 1 ];
					System.arraycopy(data, 53,tempVersion,0, deviceNameSize - 1 );
					dkAirCashVersion = new String( tempVersion );
				}
				else if( deviceName.equals( "TSP100LAN" ) ){
					portNumber = 9101;
					// The model flag is taken from the name stored at offset 204; see
					// isTsp100Model.
					isTsp100Lan = isTsp100Model( data );

				}
				else {
					portNumber = 9101;
				}
				foundFlag = true;
				return foundFlag;
			}
			catch( SocketTimeoutException err ) {
				//  do nothing
			} catch( IOException err ) {
				// Any receive error other than a timeout ends discovery at once instead of
				// retrying.
				portNumber = 9100;
				return false;
			}
			finally {
				// Closed after every attempt, including the early returns above, so each retry
				// binds port 22222 afresh.
				socket.close();
			}

		} while( start_time + timeoutMillis > System.currentTimeMillis() );

		// Reached only when every receive timed out until timeoutMillis had elapsed.
		return foundFlag;
	}

	/**
	 * Picks the TCP port and opens the main socket with its streams. The constructor calls it, and
	 * so do writePort, readPort and queryStatus whenever socket.isConnected() is false. A port of
	 * 0 triggers discovery, 9100 to 9109 is accepted without probing, and any other value is
	 * rejected.
	 */
	protected synchronized void connect() throws StarIOPortException {

		String url = portName.substring( 4 );
		boolean found = false;

		if( portNumber == 0 ) {
			found = discoverDevice( url );
		}
		else if( portNumber >= 9100 && portNumber <= 9109 ) {
			found = true;
		}
		else {
			throw new StarIOPortException( "Not supported port number" );
		}


		// Even when discovery chose 9101, the main connection uses 9100 unless the settings gave a
		// port. 9101 then serves only queryStatus's separate status connection.
		int portNumberToUse;
		if( portNumberSpecified == true ) {
			portNumberToUse = portNumber;
		}
		else {
			portNumberToUse = 9100;
		}

		if( found == false ) {
			throw new StarIOPortException( "Printer is power off." );
		}

		// Attempts follow each other with no pause. The elapsed-time check runs before each
		// attempt, so the loop can stop with the busy message before the retries run out.
		long start_time = System.currentTimeMillis();

		// At most 6 attempts, also limited overall by timeoutMillis.
		int retriesLeft = 5;
		while(true) {

			long current_time = System.currentTimeMillis();
			if( timeoutMillis < current_time - start_time ) {
				throw new StarIOPortException( "TCP Port " + Integer.toString( portNumberToUse ) + " is busy." );
			}

			InetSocketAddress socketAddress = null;

			try {

				socketAddress = new InetSocketAddress( url  , portNumberToUse   );

				// Each attempt uses a fresh Socket. The I/O timeout serves as both the read
				// timeout and the connect timeout.
				socket = new Socket();
				socket.setSoTimeout( timeoutMillis );
				socket.setKeepAlive( keepAlive );
				socket.setTcpNoDelay( tcpNoDelay );
				socket.setReuseAddress(true);

				socket.connect( socketAddress , timeoutMillis );
				outputStream = new DataOutputStream( socket.getOutputStream() );
				inputStream = new DataInputStream( socket.getInputStream() );
			}
			catch ( UnknownHostException err ) {

				throw new StarIOPortException( "Cannot connect to printer" );

			}
			catch( IOException err ) {

				// On the last failure, a port given in the settings reports the underlying
				// message, while a discovered port reports it as busy.
				if( retriesLeft == 0 ) {
					if( portNumberSpecified == true ) {
						throw new StarIOPortException( err.getMessage() );
					}
					else {
						throw new StarIOPortException( "TCP Port " + Integer.toString( portNumberToUse ) + " is busy." );
					}
				}
				retriesLeft --;
				continue;

			}

			break;
		}

		// With ESCPOS emulation, a device-information command is written right after connecting.
		// Nothing here reads its reply, so any answer is left on the stream for later reads.
		if( "ESCPOS".equals( emulation ) ) {
			byte[] cmd_get_device_info = { (byte)0x1d, (byte)0x61, (byte)0xff };

			try
			{
				outputStream.write( cmd_get_device_info );
			}
			catch ( IOException err ) {
				throw new StarIOPortException( "TCP Port " + Integer.toString( portNumberToUse ) + " is busy." );
			}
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

	/**
	 * Not synchronized. endCheckedBlock reads this field once at its start and applies a 10000 ms
	 * floor.
	 */
	@Override
	public void setEndCheckedBlockTimeoutMillis( int timeoutMillis ) {

		endCheckedBlockTimeoutMillis = timeoutMillis;
	}

	/**
	 * Requires a status that is not offline. Model and firmware then come from cached discovery
	 * data, from empty strings when a port was given, or from a live query through
	 * readModelAndVersion. The returned map holds the keys ModelName and FirmwareVersion.
	 */
	@Override
	public Map<String, String> getFirmwareInformation() throws StarIOPortException {

		StarPrinterStatus status = retreiveStatus();
		if( status.offline == true ) {
			throw new StarIOPortException( "printer is offline." );
		}

		Map<String, String> resultMap = new HashMap<String, String>();

		// These branches overwrite the modelName and firmwareVersion fields themselves, not just
		// the returned map.
		if( isTsp100Lan ) {
			modelName = "TSP100LAN";
			firmwareVersion = "";
		}
		else if( deviceName.equals( "DK-AirCash" ) ) {
			modelName = deviceName;
			firmwareVersion = dkAirCashVersion;
		}
		else if( portNumberSpecified == true ) {
			modelName   = "";
			firmwareVersion = "";
		}
		else {
			readModelAndVersion();
		}

		resultMap.put("ModelName",modelName);
		resultMap.put("FirmwareVersion",firmwareVersion);

		return resultMap;
	}

	/**
	 * Writes size bytes starting at anOffset, reconnecting first if the socket reports it is not
	 * connected. Writes larger than 1024 bytes go out in pieces; for example, size 2500 is sent as
	 * 1024, 1024 and then 452. With useWriteWatchdog set, the write goes through internalWritePort
	 * instead.
	 */
	@Override
	public synchronized void writePort( byte[] aBuffer , int anOffset , int size ) throws StarIOPortException {

		if( useWriteWatchdog == true ) {
			internalWritePort( aBuffer , anOffset , size , timeoutMillis );
			return;
		}

		try {
			if( socket.isConnected() == false ) {
				connect();
			}

			int writtenBytes = 0;
			int postBufferBytes = 1024;
			int leftBytes = 0;

			// A size of 1024 or less is written in a single call. anOffset is a local copy, so the
			// caller's offset is not changed.
			if( postBufferBytes < size ) {
				while( writtenBytes < size ) {
					outputStream.write( aBuffer , anOffset , postBufferBytes );

					writtenBytes += postBufferBytes;
					anOffset += postBufferBytes;

					leftBytes = size - writtenBytes;
					if( leftBytes < postBufferBytes ) {
						postBufferBytes = leftBytes;
					}

				}
			}
			else {
				outputStream.write( aBuffer , anOffset , size );
			}

		}
		catch ( IOException err ) {
			// Every I/O failure becomes this one message, and the cause is dropped.
			throw new StarIOPortException( "Failed to write" );
		}

	}

	/**
	 * Guards lastWriteTime, which the writing thread and WriteWatchdog both access.
	 */
	private final Object timerLock = new Object();
	/**
	 * true while internalWritePort is running; WriteWatchdog keeps looping only as long as it
	 * stays true.
	 */
	private boolean writing = false;
	private long lastWriteTime;

	/**
	 * Uses the same 1024-byte chunking as writePort, but stamps lastWriteTime before each piece
	 * while a WriteWatchdog thread runs alongside. If a piece stays blocked longer than
	 * timeoutMillis, the watchdog closes outputStream, and the blocked write then fails with
	 * IOException, rethrown as StarIOPortException. writing is cleared in finally, so the watchdog
	 * stops about a second after any exit.
	 */
	private synchronized void internalWritePort( byte[] aBuffer , int anOffset , int size , int timeoutMillis  ) throws StarIOPortException {

		try {
			if( socket.isConnected() == false ) {
				connect();
			}

			int writtenBytes = 0;
			int postBufferBytes = 1024;
			int leftBytes = 0;

			// A new watchdog thread is started on every call and never joined. It ends by itself
			// when writing becomes false or after it closes the stream.
			WriteWatchdog writeWatchdog = new WriteWatchdog( timeoutMillis  );
			writing = true;
			writeWatchdog.start();

			while( writtenBytes < size ) {

				// The chunk size is trimmed before the write, so size 300, for example, is sent as
				// one 300-byte piece.
				leftBytes = size - writtenBytes;
				if( leftBytes < postBufferBytes ) {
					postBufferBytes = leftBytes;
				}

				synchronized( timerLock )
				{
					lastWriteTime = System.currentTimeMillis();
				}

				outputStream.write( aBuffer , anOffset , postBufferBytes );

				writtenBytes += postBufferBytes;
				anOffset += postBufferBytes;

			}
		}
		catch ( IOException err ) {
			throw new StarIOPortException( "Failed to write" );
		}
		finally {
			writing = false;
		}
	}

	// Closes the output stream when a write stalls longer than the given timeout
	private class WriteWatchdog extends Thread
	{
		int timeoutMillis;

		WriteWatchdog( int timeoutMillis )
		{
			this.timeoutMillis = timeoutMillis;
		}

		/**
		 * Resets lastWriteTime on start, then wakes once a second and compares the time since the
		 * last chunk with the limit. Because of the one-second sleep, the close can come up to
		 * about a second after the limit has passed. A failed close leaves it polling.
		 */
		@Override
		public void run()
		{

			lastWriteTime = System.currentTimeMillis();

			while( writing == true )
			{
				try
				{
					Thread.sleep(1000);
				}
				catch( InterruptedException e )
				{

				}

				synchronized( timerLock )
				{
					// outputStream is the outer field, so this closes whichever stream the port
					// currently holds.
					if( this.timeoutMillis < System.currentTimeMillis() - lastWriteTime && outputStream != null )
					{
						try
						{
							outputStream.close();
							return;
						}
						catch( IOException e )
						{

						}
					}
				}
			}
		}
	}

	/**
	 * Socket options read by connect. The defaults are keepAlive off and TCP_NODELAY on, and only
	 * the constructor's settings parsing changes them.
	 */
	boolean keepAlive = false;
	boolean tcpNoDelay = true;
	private boolean useWriteWatchdog = false;
	/**
	 * true when the settings held a parseable "910x" port. It skips discovery and changes how
	 * status is read, what getFirmwareInformation returns and whether getDipSwitchInformation
	 * runs.
	 */
	private boolean portNumberSpecified = false;

	/**
	 * Holds bytes already taken off the stream but not yet handed to a readPort caller: either
	 * ordinary data saved by bufferResponse or a payload extracted by readAbsBlock. bufferOffset
	 * marks the next byte to return and bufferedCount how many remain.
	 */
	private byte[] readBuffer;
	private int bufferOffset = 0;
	private int bufferedCount = 0;

	/**
	 * Returns at most size bytes without waiting for new data. Buffered bytes are returned first.
	 * If nothing is buffered and available() is 0, the call returns 0. Otherwise it reads a 7-byte
	 * chunk, consumes it as a status block or buffers it as data, and loops to hand out whatever
	 * got buffered.
	 */
	@Override
	public synchronized int readPort( byte[] receiveBuffer , int offset , int size ) throws StarIOPortException {

		int readBytes = 0;
		int offset_tmp = offset;

		try {

			if( socket.isConnected() == false ) {

				connect();
			}

			while( size > 0 ) {

				if ( bufferedCount > 0 ) {

					int cnt = 0;
					// For example, with 150 bytes buffered and size 100, it copies 100 and leaves
					// 50 for the next call, starting at bufferOffset 100.
					if ( bufferedCount < size ) {
						cnt = bufferedCount;
					} else {
						cnt = size;
					}

					for( int i = 0; i < cnt; i ++ ) {
						receiveBuffer[ offset_tmp + i ] = readBuffer[ bufferOffset + i ];
					}

					readBytes = readBytes + cnt;

					bufferOffset = bufferOffset + cnt;
					bufferedCount = bufferedCount - cnt;

					if ( bufferedCount == 0 ) {
						readBuffer = null;
					}

					// Returns right after one copy, so a single call never combines bytes from two
					// buffered blocks.
					return readBytes;
				}


				byte[] temp_readBuffer = new byte[200];

				int available_count = inputStream.available();
				if ( available_count == 0 ) {

					return readBytes;
				}

				// Asks for only 7 bytes so the header can be tested before the rest is read. A
				// read that returns fewer than 7 bytes is treated as data.
				int res = inputStream.read( temp_readBuffer , 0 , 7 );

				// Status blocks are consumed here; any other data is buffered for the caller
				if ( isStatusHeader( temp_readBuffer , res ) ) {

					try {
						readAbsBlock( temp_readBuffer );
					}
					catch( NoReturnException err ) {
						return readBytes;
					}
				}
				else {
					bufferResponse( temp_readBuffer , res );
				}
			}


		}
		catch ( IOException err ) {
			throw new StarIOPortException( "Failed to read" );
		}

		return readBytes;
	}


	/**
	 * Every status call in this class passes false for standby mode, so a 4-byte reply on the 9101
	 * status connection ends in an exception.
	 */
	@Override
	public synchronized StarPrinterStatus retreiveStatus() throws StarIOPortException {

		return queryStatus( false );
	}

	/**
	 * Writes the one-byte query, then gets status in one of three ways. StarLine with a given
	 * port, or with a device on 9100, reads blocks from the main socket. StarLine with a
	 * discovered 9101 device uses a fresh 9101 connection. ESCPOS always uses a fresh 9101
	 * connection with its own request. Parsed results replace lastStatus with a clone, and
	 * lastStatus is returned.
	 */
	private synchronized StarPrinterStatus queryStatus( boolean standByMode ) throws StarIOPortException {

		StarPrinterStatus printerStatus = new StarPrinterStatus();

		if( socket.isConnected() == false ) {

			connect();
		}

		byte[] query = new byte[1];
		query[0] = (byte)0x00;

		// Goes through writePort, so the watchdog setting applies to the query too.
		writePort( query , 0 , query.length );

		try {

			if( "StarLine".equals( emulation ) ) {

				// Each pass reads one status block. The loop keeps reading while data is pending,
				// so the newest pending block wins, and it leaves through the break once nothing
				// is pending.
				while( true ) {

					boolean dataAvailable;
					// Example: with a count of 0 it reads even if nothing is pending, waiting up
					// to the socket read timeout; with a count of 1 and data pending it reads
					// again; a count of 2 then forces the exit and resets the count to 0.
					if( portNumberSpecified == true ) {
						// The first attempt always reads; afterwards read at most once more while data is pending
						if( statusRetryCount >= 2 ) {
							statusRetryCount = 0;
							dataAvailable = false;
						}
						else if( inputStream.available() != 0 || statusRetryCount == 0 ) {
							statusRetryCount++;
							dataAvailable = true;
						}
						else {
							statusRetryCount = 0;
							dataAvailable = false;
						}
					}
					else {
						dataAvailable = ( inputStream.available() != 0 );
					}

					if( dataAvailable == false ) {

						// Reached only when nothing is pending. For a discovered 9101 device,
						// status is then fetched from the side connection below, and the loop ends
						// at the break after it.
						if( portNumber == 9101 && portNumberSpecified != true ){

							// Query the status on a separate connection to port 9101

							String url = portName.substring( 4 );

							InetSocketAddress socketAddress = null;

							try {

								socketAddress = new InetSocketAddress( url  , 9101  );

								statusSocket = new Socket();
								statusSocket.setSoTimeout( timeoutMillis );

								statusSocket.connect( socketAddress , timeoutMillis );

								statusOutputStream = new DataOutputStream( statusSocket.getOutputStream() );
								statusInputStream = new DataInputStream( statusSocket.getInputStream() );


								byte[] statusRequest = new byte[51];
								statusRequest[0] = (byte)0x32;

								statusOutputStream.write( statusRequest , 0 , statusRequest.length );



								byte[] status = new byte[264];
								// A single read takes whatever has arrived, up to 264 bytes.
								int nRead = statusInputStream.read( status , 0 , status.length );


								// A reply of 7 or more bytes is used only if it passes the same
								// bit-mask test as isStatusHeader. At most raw.length bytes are
								// then copied and parsed. A reply that fails the test leaves
								// lastStatus as it was.
								if( nRead >= 7 ) {

									if( ( status[0] & 0x11 ) == 0x01 && ( status[1] & 0x91 ) == 0x80 && ( status[2] & 0x91 ) == 0x00 && ( status[3] & 0x91 ) == 0x00 && ( status[4] & 0x91 ) == 0x00 && ( status[5] & 0x91 ) == 0x00 && ( status[6] & 0x91 ) == 0x00 )
									{
										if( nRead > printerStatus.raw.length )
										{
											printerStatus.rawLength = printerStatus.raw.length;
										}
										else
										{
											printerStatus.rawLength = nRead;
										}

										System.arraycopy( status , 0 , printerStatus.raw , 0 , printerStatus.rawLength );

										StarStatusParser.parseFullStatus( printerStatus );

										lastStatus = (StarPrinterStatus)printerStatus.clone();
									}
								}
								else {
									// A short reply of any length other than 4 is an error. A
									// 4-byte reply that matches the mask only clears the cached
									// offline flag, and outside standby mode it still throws.
									if( nRead != 4 ) {
										throw new StarIOPortException( "Failed to read status" );
									}

									if( ( status[0] & 0x90 ) == 0x10 && ( status[1] & 0x90 ) == 0x00 && ( status[2] & 0x90 ) == 0x00 && ( status[3] & 0x90 ) == 0x00 ) {
										lastStatus.offline = false;
									}

									if( standByMode == false ) {
										throw new StarIOPortException( "Failed to read status" );
									}
								}

							} catch( UnknownHostException err ) {

								throw new StarIOPortException( "Cannot connect to printer" );

							} catch( IOException err ) {

								throw new StarIOPortException( err.getMessage() );

							} finally {

								// The side connection is closed on every exit, including the
								// exceptions above, and errors from close are ignored.
								if( statusOutputStream != null ) {
									try {
										statusOutputStream.close();

									}catch ( IOException err ) {

									}
								}


								if( statusInputStream != null) {
									try {
										statusInputStream.close();

									}catch ( IOException err ) {

									}
								}

								if( statusSocket != null ) {
									try {
										statusSocket.close();

									}catch ( IOException err ) {

									}
								}

							}
						}

						break;
					}

					// Each pass reads up to raw.length bytes and discards them. The loop repeats
					// until the main socket has nothing pending, then falls through to the
					// side-connection path.
					if( portNumber == 9101 && portNumberSpecified != true ) {
						// Discard data pending on the main connection
						inputStream.read( printerStatus.raw , 0 , printerStatus.raw.length );
						continue;
					}

					// Main-socket path: reads the 7-byte header, gets the full block length from
					// the first byte through StarStatusParser.statusLength, and reads the
					// remainder. A length below 7 or above raw.length is rejected; for example, a
					// length of 9 reads 2 more bytes and sets rawLength to 9.
					if( inputStream.read( printerStatus.raw , 0 , 7 ) != 7 ) {
						throw new StarIOPortException( "Failed to get status" );
					}
					printerStatus.rawLength = 7;

					int codeLength = StarStatusParser.statusLength( printerStatus.raw[0] );
					if( codeLength < 7 || codeLength > printerStatus.raw.length ) {
						throw new StarIOPortException( "Failed to get status" );
					}


					int curReadByte = inputStream.read( printerStatus.raw , printerStatus.rawLength , codeLength - 7 );

					if( curReadByte != codeLength - 7 ) {
						throw new StarIOPortException( "Failed to get status" );
					}

					printerStatus.rawLength += curReadByte;

					// If bit 0x80 of the second byte is set, a 2-byte big-endian length follows,
					// then that many extra bytes, which are read and dropped. For example, 0x00
					// 0x05 gives 5. A length over 100 is an error.
					if( ( printerStatus.raw[1] & 0x80 ) == 0x80 ) {
						byte[] sizeCodeBuffer = new byte[100];

						if ( inputStream.read( sizeCodeBuffer , 0 , 2 ) != 2 ) {
							throw new StarIOPortException( "Failed to get status" );
						}
						codeLength = (sizeCodeBuffer[1] & 0xff) + ((sizeCodeBuffer[0] & 0xff) << 8);
						if ( codeLength > sizeCodeBuffer.length ) {
							throw new StarIOPortException( "Failed to get status" );
						}
						if ( codeLength > 0 ) {
							if ( inputStream.read( sizeCodeBuffer , 0 , codeLength ) != codeLength ) {
								throw new StarIOPortException( "Failed to get status" );
							}
						}
					}

					StarStatusParser.parseFullStatus( printerStatus );



					// Cloned so that the next pass, which refills printerStatus.raw, cannot change
					// the cached copy.
					lastStatus = (StarPrinterStatus)printerStatus.clone();
				}
			}



			// Taken whatever portNumber is, unlike the StarLine side path.
			if( "ESCPOS".equals( emulation ) ) {
				String url = portName.substring( 4 );

				InetSocketAddress socketAddress = null;

				try {

					socketAddress = new InetSocketAddress( url  , 9101  );

					statusSocket = new Socket();
					statusSocket.setSoTimeout( timeoutMillis );

					statusSocket.connect( socketAddress , timeoutMillis );

					statusOutputStream = new DataOutputStream( statusSocket.getOutputStream() );
					statusInputStream = new DataInputStream( statusSocket.getInputStream() );


					byte[] cmd_get_status = new byte[1];
					cmd_get_status[0] = (byte)0x33;
					statusOutputStream.write( cmd_get_status , 0 , cmd_get_status.length );



					byte[] status = new byte[4];
					int nRead = statusInputStream.read( status , 0 , status.length );
					// Only a full 4-byte reply is used. The copy, parse and cache update run for
					// any 4-byte reply, but rawLength is set to 4 only when the mask test passes.
					if( nRead == 4 ) {
						if( ( status[0] & 0x90 ) == 0x10 && ( status[1] & 0x90 ) == 0x00 && ( status[2] & 0x90 ) == 0x00 && ( status[3] & 0x90 ) == 0x00 ) {

							if( nRead > printerStatus.raw.length ) {
								printerStatus.rawLength = printerStatus.raw.length;
							}
							else {
								printerStatus.rawLength = nRead;
							}
						}
						System.arraycopy( status , 0 , printerStatus.raw , 0 , printerStatus.rawLength );

						StarStatusParser.parseStatusFlags( printerStatus );

						lastStatus = (StarPrinterStatus)printerStatus.clone();
					}

				}
				catch( UnknownHostException err ) {
					throw new StarIOPortException( "Cannot connect to printer" );
				}
				catch( IOException err ) {
					throw new StarIOPortException( err.getMessage() );
				}
				finally {
					if( statusOutputStream != null ) {
						try {
							statusOutputStream.close();
						}
						catch ( IOException err ) {

						}
					}

					if( statusInputStream != null ) {
						try {
							statusInputStream.close();
						}
						catch ( IOException err ) {

						}
					}

					if( statusSocket != null ) {
						try {
							statusSocket.close();
						}
						catch ( IOException err ) {

						}
					}
				}
			}

		}
		catch( IOException err ) {
			// Stream errors on the main-socket path surface as this message.
			throw new StarIOPortException( "Failed to get status" );
		}

		return lastStatus;
	}

	/**
	 * Returns true only for exactly 7 bytes whose masked bits match the fixed pattern. readPort
	 * uses it to tell status blocks from data, and queryStatus applies the same masks to
	 * side-connection replies.
	 */
	private boolean isStatusHeader( byte[] statusHeader, int bytesRead ) {
		if( bytesRead != 7 ) {
			return false;
		}

		if( ( statusHeader[0] & 0x11 ) == 0x01 &&
				( statusHeader[1] & 0x91 ) == 0x80 &&
				( statusHeader[2] & 0x91 ) == 0x00 &&
				( statusHeader[3] & 0x91 ) == 0x00 &&
				( statusHeader[4] & 0x91 ) == 0x00 &&
				( statusHeader[5] & 0x91 ) == 0x00 &&
				( statusHeader[6] & 0x91 ) == 0x00 ) {
			return true;
		}

		return false;
	}

	/**
	 * Stores the first chunk, plus one more read of up to 193 bytes when the chunk was a full 7,
	 * as a new readBuffer. For example, 7 + 50 gives 57 bytes buffered from offset 0. The second
	 * read does not check available(), so when exactly 7 bytes were pending it waits for the
	 * socket read timeout. readPort calls this only when no buffered bytes remain.
	 */
	private void bufferResponse( byte[] tempBuffer, int readBytes ) throws IOException {
		byte[] tempRead = new byte[200];
		int tempReadBytes = 0;
		if( readBytes == 7 )
			tempReadBytes = inputStream.read( tempRead , 0 , 200 - readBytes );

		int totalBytes = readBytes + tempReadBytes;
		readBuffer = new byte[totalBytes];
		for( int i = 0 ; i < readBytes ; i++ )
			readBuffer[i] = tempBuffer[i];
		for( int i = 0 ; i < tempReadBytes ; i++ )
			readBuffer[i + readBytes] = tempRead[i];

		bufferedCount = totalBytes;
		bufferOffset = 0;
	}

	/**
	 * Consumes one status block whose 7-byte header is already in tempBuffer, then reads the rest
	 * up to the length from statusLength. If bit 0x80 of the second byte is set, it reads a 2-byte
	 * big-endian length and that many bytes. When those bytes hold 0x3a 0x42 at offset 2 or 4, the
	 * 2-byte length after them marks a payload that becomes readBuffer for readPort to return. A
	 * short read or out-of-range length throws NoReturnException.
	 */
	private int readAbsBlock( byte[] tempBuffer ) throws IOException, NoReturnException {

		int codeLength = StarStatusParser.statusLength( tempBuffer[0] );

		int curReadByte = 0;

		// tempBuffer is the 200-byte array from readPort, so any block length up to 200 fits.
		if ( codeLength < 7 || codeLength > tempBuffer.length ) {
			NoReturnException noReturnException = new NoReturnException( "ABS not found" );
			noReturnException.readCount = curReadByte;
			throw noReturnException;
		}

		curReadByte = inputStream.read( tempBuffer , 7 , codeLength - 7 );
		if ( curReadByte != codeLength - 7 ) {
			NoReturnException noReturnException = new NoReturnException( "ABS not found" );
			noReturnException.readCount = curReadByte;
			throw noReturnException;
		}


		if ( ( tempBuffer[1] & 0x80 ) == 0x80) {

			curReadByte = inputStream.read( tempBuffer , 0 , 2 );
			if ( curReadByte != 2 ) {
				NoReturnException noReturnException = new NoReturnException( "ABS not found" );
				noReturnException.readCount = curReadByte;
				throw noReturnException;
			}

			// For example, 0x00 0x20 gives 32 extra bytes. They are read over the start of
			// tempBuffer, which is possible because the header is no longer needed.
			codeLength = (tempBuffer[1] & 0xff) + ((tempBuffer[0] & 0xff) << 8);
			// A length of zero means no extra data. The 2 returned is the count from the length
			// read.
			if ( codeLength == 0 ) {
				return curReadByte;
			}
			if ( codeLength > tempBuffer.length ) {
				NoReturnException noReturnException = new NoReturnException( "ABS not found" );
				noReturnException.readCount = curReadByte;
				throw noReturnException;
			}
			curReadByte = inputStream.read( tempBuffer , 0 , codeLength );

			if ( curReadByte != codeLength ) {
				NoReturnException noReturnException = new NoReturnException( "ABS not found" );
				noReturnException.readCount = curReadByte;
				throw noReturnException;
			}

			int index = 0;
			if ( ( tempBuffer[2] == 0x3a ) && ( tempBuffer[3] == 0x42 ) ) {
				index = 4;
			}
			else if ( ( tempBuffer[4] == 0x3a ) && ( tempBuffer[5] == 0x42 ) ) {
				index = 6;
			}
			else {
				return curReadByte;
			}

			int payloadLength = 0;
			int payloadOffset = 0;

			// The payload length is big-endian and follows the marker directly. For example, with
			// the marker at offsets 2 and 3 and 0x00 0x0a at 4 and 5, a 10-byte payload is taken
			// from offset 6.
			payloadLength = (tempBuffer[index + 1] & 0xff) + ((tempBuffer[index] & 0xff) << 8);
			payloadOffset = index + 2;

			// Keeps the payload copy inside tempBuffer.
			if ( payloadOffset + payloadLength > tempBuffer.length ) {
				NoReturnException noReturnException = new NoReturnException( "ABS not found" );
				noReturnException.readCount = curReadByte;
				throw noReturnException;
			}

			readBuffer = new byte[payloadLength];
			for ( int i = 0 ; i < payloadLength ; i ++ ) {
				readBuffer[i] = tempBuffer[ i + payloadOffset ];
			}

			// Replaces any earlier buffer; readPort calls this only after the previous buffered
			// bytes have been handed out.
			bufferedCount = payloadLength;
			bufferOffset = 0;
		}

		return curReadByte;
	}

	/**
	 * Flushes output, shuts down the sending side, then reads and discards input before closing
	 * the streams and the socket. I/O errors are swallowed, so closing does not report them.
	 */
	@Override
	protected synchronized void closePort() throws StarIOPortException {

		try {
			socket.setSoTimeout( 2000 );

			outputStream.flush();
			try {
				socket.shutdownOutput();
			}
			catch( IOException e ) {

			}
			// Reads until the peer closes (read returns -1) or the 2-second timeout throws. A
			// timeout skips the input shutdown and goes straight to the finally block.
			byte[] dummy = new byte[200];
			while( inputStream.read( dummy , 0 , 200 ) >= 0 ) {

			}
			try {
				socket.shutdownInput();
			}
			catch( IOException e ) {

			}
		}
		catch( IOException err ) {

		}
		finally {
			if(inputStream!=null) {

				try {
					inputStream.close();
				}catch (IOException err ) {

				}
			}

			if( outputStream != null ) {
				try {
					outputStream.close();

				}catch( IOException err ) {

				}
			}

			if( socket!= null ) {
				try {
					socket.close();

				}catch (IOException err ) {

				}
			}

		}

	}

	/**
	 * Requires a status that is not offline, and for StarLine also etbAvailable; it may refresh
	 * the end timeout from DIP switch 1. It then writes two emulation-specific setup commands and
	 * polls for confirmation. StarLine sends one more byte and waits until etbCounter reads 1,
	 * while ESCPOS waits for a reply that StarStatusParser.matchesReplyHeader rates 0. Both send
	 * the same closing command and return the last status. Polling gives up after timeoutMillis or
	 * 10000 ms, whichever is larger.
	 */
	@Override
	public synchronized StarPrinterStatus beginCheckedBlock() throws StarIOPortException {

		try {
			StarPrinterStatus printerStatus = retreiveStatus();
			if( printerStatus.offline == true ) {
				throw new StarIOPortException( "Printer is offline" );
			}
			else if( "StarLine".equals( emulation ) && printerStatus.etbAvailable == false ) {
				throw new StarIOPortException( "Checked block is not available for this printer" );
			}

			try {
				checkDkAirCashFirmware();
			}
			catch( StarIOPortException err ) {
				throw new StarIOPortException( err.getMessage() );
			}

			byte[] cmd_begin_checked_answerback = null;

			// Begin Checked answerback
			if( "StarLine".equals( emulation ) ) {
				byte[] cmd_enter_cpl = { (byte)0x1b , (byte)0x2a , (byte)0x72 , (byte)0x42 , (byte)0x1b , (byte)0x1d , (byte)0x03 , (byte)0x04 , (byte)0x00 , (byte)0x00 };
				cmd_begin_checked_answerback = cmd_enter_cpl;
			}
			else {
				byte[] cmd_request_byte_count = { (byte)0x1b , (byte)0x1d , (byte)0x03 , (byte)0x04 , (byte)0x00 , (byte)0x00 };
				cmd_begin_checked_answerback = cmd_request_byte_count;
			}
			writePort( cmd_begin_checked_answerback , 0 , cmd_begin_checked_answerback.length );

			byte[] cmd_eot = null;
			if( "StarLine".equals( emulation ) ) {

				if( printerStatus.etbAvailable == false ) {
					throw new StarIOPortException( "Checked block is not available for this printer" );
				}

				byte[] cmd_new_etb_answerback = { (byte)0x1b , (byte)0x1e , (byte)0x45 , (byte)0x00 };
				cmd_eot = cmd_new_etb_answerback;
			}
			else if( "ESCPOS".equals( emulation ) ) {
				byte[] cmd_request_byte_count = { (byte)0x1b , (byte)0x1d , (byte)0x03 , (byte)0x02 , (byte)0x00 , (byte)0x00 };
				cmd_eot = cmd_request_byte_count;
			}
			writePort( cmd_eot , 0 , cmd_eot.length );

			int timelimit;
			if( timeoutMillis > 10000 ) {
				timelimit = timeoutMillis;
			}
			else {
				timelimit = 10000;
			}

			long start_time = System.currentTimeMillis();
			long current_time = 0;

			if( "StarLine".equals( emulation ) ) {

				// The status polls below read etbCounter back, and the loop returns as soon as it
				// equals 1.
				byte[] cmd_etb = { (byte)0x17 };
				writePort( cmd_etb , 0 , cmd_etb.length );

				do {
					printerStatus = queryStatus( false );
					if( printerStatus.offline == true ) {
						throw new StarIOPortException( "Printer is offline" );
					}

					if( printerStatus.etbCounter == 1 ) {

						byte[] cmd_exit_cpl = { (byte)0x1b , (byte)0x1d , (byte)0x03 , (byte)0x03 , (byte)0x00 , (byte)0x00 };
						writePort( cmd_exit_cpl , 0 , cmd_exit_cpl.length );
						return printerStatus;
					}

					try {
						Thread.sleep(200);
					}catch (InterruptedException e){
						e.printStackTrace();
					}

					current_time = System.currentTimeMillis();
					if( current_time - start_time > timelimit ) {
						throw new TimeoutException("There was no response of the printer within the timeout period.");
					}
				} while ( true );
			}
			else {

				byte[] cmd_verify_checked = { (byte)0x1b , (byte)0x1d , (byte)0x03 , (byte)0x00 , (byte)0x00 , (byte)0x00 };
				byte[] statusBytes = new byte[10];


				byte[] cmd_get_device_state = { (byte)0x1b , (byte)0x1d , (byte)0x03 , (byte)0x00 , (byte)0x00 , (byte)0x00 };
				writePort( cmd_get_device_state , 0 , cmd_get_device_state.length );

				do {

					// Only replies of 8 or more bytes are tested. A reply that does not match
					// makes the code resend the verify command, and shorter reads just continue
					// polling.
					int readByte = readPort( statusBytes , 0 , statusBytes.length );

					if( readByte >= 8 ) {

						if (StarStatusParser.matchesReplyHeader( statusBytes ) == 0) {
							break;
						}
						else {
							writePort( cmd_verify_checked, 0, cmd_verify_checked.length );
						}
					}

					// Every pass also runs a status poll, so an offline device ends the wait with
					// an exception.
					printerStatus = queryStatus( false );
					if( printerStatus.offline == true ) {
						throw new StarIOPortException( "Printer is offline" );
					}

					try {
						Thread.sleep(100);
					} catch( InterruptedException e ) {
						e.printStackTrace();
					}

					current_time = System.currentTimeMillis();
					if( current_time - start_time > timelimit ) {
						throw new TimeoutException("There was no response of the printer within the timeout period.");
					}
				}while(true);

				byte[] cmd_exit_cpl = { (byte)0x1b , (byte)0x1d , (byte)0x03 , (byte)0x03 , (byte)0x00 , (byte)0x00 };
				writePort( cmd_exit_cpl , 0 , cmd_exit_cpl.length );

				return printerStatus;
			}

		}catch (TimeoutException err) {

			throw new StarIOPortException( err.getMessage() );
		}

	}

	/**
	 * Not synchronized itself, though each call it makes is. It writes the emulation's end command
	 * and a follow-up command, then polls within endCheckedBlockTimeoutMillis, with a floor of
	 * 10000 ms. StarLine waits until etbCounter reads 2, and ESCPOS waits for a reply that
	 * matchesReplyHeader rates 1. Unlike beginCheckedBlock, an offline status ends the wait
	 * normally and is returned to the caller.
	 */
	@Override
	public StarPrinterStatus endCheckedBlock() throws StarIOPortException {

		try {
			// ETB
			byte[] cmd_etb = null;

			if( "StarLine".equals( emulation ) ) {
				byte[] cmd_etb_answerback = { (byte)0x17 };
				cmd_etb = cmd_etb_answerback;
			}
			else if( "ESCPOS".equals( emulation ) ) {
				byte[] cmd_update_byte_count = { (byte)0x1b , (byte)0x1d , (byte)0x03 , (byte)0x01 , (byte)0x00 , (byte)0x00 };
				cmd_etb = cmd_update_byte_count;
			}
			writePort( cmd_etb , 0 , cmd_etb.length );

			byte[] cmd_eot = { (byte)0x1b , (byte)0x1d , (byte)0x03 , (byte)0x04 , (byte)0x00 , (byte)0x00 };
			writePort( cmd_eot , 0 , cmd_eot.length );

			int timelimit;
			if( endCheckedBlockTimeoutMillis > 10000 ) {
				timelimit = endCheckedBlockTimeoutMillis;
			}
			else {
				timelimit = 10000;
			}

			long start_time = System.currentTimeMillis();
			long current_time = 0;

			// The clock starts before this first query, so its time counts against the limit.
			StarPrinterStatus printerStatus = queryStatus( false );




			if( "StarLine".equals( emulation ) ) {
				do {
					printerStatus = queryStatus( false );
					if( printerStatus.offline == true ) {
						break;
					}

					if( printerStatus.etbCounter == 2 ) {
						break;
					}

					try {
						Thread.sleep(200);
					}catch (InterruptedException e){
						e.printStackTrace();
					}

					current_time = System.currentTimeMillis();
					if( current_time - start_time > timelimit ) {
						throw new TimeoutException("There was no response of the printer within the timeout period.");
					}
				} while ( true );
			}
			else {

				byte[] cmd_verify_checked = { (byte)0x1b , (byte)0x1d , (byte)0x03 , (byte)0x00 , (byte)0x00 , (byte)0x00 };
				byte[] statusBytes = new byte[10];

				byte[] cmd_get_device_state = { (byte)0x1b , (byte)0x1d , (byte)0x03 , (byte)0x00 , (byte)0x00 , (byte)0x00 };
				writePort( cmd_get_device_state , 0 , cmd_get_device_state.length );

				do {
					int readByte = readPort( statusBytes , 0 , statusBytes.length );

					if( readByte >= 8 ) {

						if (StarStatusParser.matchesReplyHeader( statusBytes ) == 1) {
							break;
						}
						else {
							writePort( cmd_verify_checked, 0, cmd_verify_checked.length );
						}
					}

					// An offline status ends the loop without an exception, and that status is
					// returned.
					printerStatus = queryStatus( false );
					if( printerStatus.offline == true ) {
						break;
					}

					try {
						Thread.sleep(100);
					} catch( InterruptedException e ) {
						e.printStackTrace();
					}

					current_time = System.currentTimeMillis();
					if( current_time - start_time > timelimit ) {
						throw new TimeoutException("There was no response of the printer within the timeout period.");
					}
				}while(true);
			}

			return printerStatus;

		}catch (TimeoutException err) {

			throw new StarIOPortException( err.getMessage() );
		}

	}

	/**
	 * Runs two broadcast passes of the discovery datagram on UDP port 22222 and adds a PortInfo
	 * for each reply. The address comes from bytes 88 to 91, the MAC from 78 to 83 and the name
	 * from offset 204. Each receive waits up to 3 seconds, and a receive timeout ends a pass. The
	 * first pass adds every reply, while the second skips MACs already in the list. Socket errors
	 * abort the search.
	 */
	static ArrayList<PortInfo> searchTcpPorts() throws StarIOPortException {

		byte[] buffer = new byte[1024];
		byte[] data   = null;
		String macAddress = "";

		byte[] msg = { (byte)0x53 , (byte)0x54 , (byte)0x52 , (byte)0x5f , (byte)0x42 , (byte)0x43 , (byte)0x41 , (byte)0x53 , (byte)0x54 , (byte)0x00 , (byte)0x00 , (byte)0x00 , (byte)0x00 , (byte)0x00 , (byte)0x00 , (byte)0x00 , (byte)0x52 , (byte)0x51 , (byte)0x31 , (byte)0x2e , (byte)0x30 , (byte)0x2e , (byte)0x30 , (byte)0x00 , (byte)0x00 , (byte)0x1c , (byte)0x64 , (byte)0x31 };
		DatagramPacket sndPacket;
		DatagramPacket rcvPacket;

		ArrayList<PortInfo> ports = new ArrayList<PortInfo>();
		long  start_time = 0;
		long  passMillis = 3000;
		long  timeout = 3000;

		// Set once a search pass has finished; later passes skip already found MAC addresses
		boolean passCompleted = false;

		int  retryCount = 0;
		for( retryCount = 0 ; retryCount < 2 ; retryCount ++ ){
			DatagramSocket socket = null;
			try {
				socket = new DatagramSocket( 22222 );
				// The probe goes to the broadcast address that the system property names, by default the
				// limited broadcast 255.255.255.255.
				InetAddress addr = InetAddress.getByName( System.getProperty( "stario.broadcastAddress" , "255.255.255.255" ) );

				sndPacket = new DatagramPacket( msg, msg.length, addr, 22222 );
				socket.send( sndPacket );
				start_time = System.currentTimeMillis();

				do {
					buffer = new byte[1024];
					rcvPacket = new DatagramPacket( buffer, buffer.length );
					socket.setSoTimeout( (int)timeout );
					socket.receive( rcvPacket );

					data = rcvPacket.getData();
					String ip = "TCP:";
					// Each byte is masked with 0xff so the text shows 0 to 255; for example, byte
					// -64 becomes 192.
					ip += Integer.toString( data[88] & 0xff ) + "." + Integer.toString( data[89] & 0xff ) + "." + Integer.toString( data[90] & 0xff ) + "." + Integer.toString( data[91] & 0xff );
					if( ip.equals( "TCP:0.0.0.0" ) ) {
						if( passMillis < System.currentTimeMillis() - start_time ) {
							passCompleted = true;
							break;
						}
						continue;
					}

					// Each byte becomes two lowercase hex digits, so 0x0a gives "0a", and the six
					// are joined with colons.
					macAddress = String.format("%1$02x", data[78] & 0xff) + ":";
					macAddress += String.format("%1$02x", data[79] & 0xff) + ":";
					macAddress += String.format("%1$02x", data[80] & 0xff) + ":";
					macAddress += String.format("%1$02x", data[81] & 0xff) + ":";
					macAddress += String.format("%1$02x", data[82] & 0xff) + ":";
					macAddress += String.format("%1$02x", data[83] & 0xff);

					int deviceNameSize = 0;
					for( deviceNameSize = 0 ; deviceNameSize < 64 ; deviceNameSize ++ ) {
						if( data[ 204 + deviceNameSize ] == (byte)0x00 ) {
							break;
						}
					}
					// The NUL-terminated name at offset 204, up to 64 bytes, decoded with the
					// platform default charset.
					String deviceName = new String( data , 204 , deviceNameSize );

					if( passCompleted )
					{
						boolean found = false;
						for( PortInfo aPortInfo : ports ) {
							if( aPortInfo.getMacAddress().equals( macAddress ) ) {
								found = true;
							}
						}
						if( found == false ) {
							ports.add( new PortInfo( ip , macAddress , deviceName , "" ) );
						}
					}
					else
					{
						ports.add( new PortInfo( ip , macAddress , deviceName , "" ) );
					}
				} while( true );
			}
			catch( SocketTimeoutException err ) {
				// A receive timeout is the normal end of a pass. finally closes the socket, so the
				// next pass can bind port 22222 again.
				passCompleted = true;
			}
			catch( SocketException err ) {
				throw new StarIOPortException( err.getMessage() );
			}
			catch( UnknownHostException err ) {
				throw new StarIOPortException( err.getMessage() );
			}
			catch( IOException err ) {
				throw new StarIOPortException( err.getMessage() );
			}
			finally {
				if( socket != null ) {
					socket.close();
				}
			}
		}

		return ports;
	}

	/**
	 * Reads DIP switches 1 and 2 through sendCommandAndReceive and lets
	 * StarStatusParser.parseDipSwitches combine them. It requires a status that is not offline, a
	 * port found by discovery rather than given, and a deviceName with the prefix tested below.
	 * Version "1.0" uses a different command header from other versions.
	 */
	@Override
	public Map<String, Boolean> getDipSwitchInformation() throws StarIOPortException {

		StarPrinterStatus status = retreiveStatus();
		if( status.offline == true ) {
			throw new StarIOPortException( "printer is offline." );
		}

		if( portNumberSpecified == true ) {
			throw new StarIOPortException( "This model is not supported this method." );
		}

		if(deviceName.startsWith("DK-AirCash") == false ){
			throw new StarIOPortException( "This model is not supported this method." );
		}

		byte[] dip1Command;
		byte[] dip2Command;
		byte[] terminator;

		if (dkAirCashVersion.equals("1.0")) {

			dip1Command = new byte[]{(byte)0x1b , (byte)0x3f , (byte)0x21, (byte)0x31};
			dip2Command = new byte[]{(byte)0x1b , (byte)0x3f , (byte)0x21, (byte)0x32};
			terminator = new byte[]{(byte)0x0a , (byte)0x00};
		} else {

			dip1Command = new byte[]{(byte)0x1b , (byte)0x23 , (byte)0x2c, (byte)0x31};
			dip2Command = new byte[]{(byte)0x1b , (byte)0x23 , (byte)0x2c, (byte)0x32};
			terminator = new byte[]{(byte)0x0a , (byte)0x00};
		}

		// Switch 1 is read completely before the switch 2 command is sent.
		byte[] dip1 = sendCommandAndReceive( dip1Command,terminator );
		byte[] dip2 = sendCommandAndReceive( dip2Command,terminator );

		return StarStatusParser.parseDipSwitches( dip1,dip2 );
	}

	/**
	 * Writes header followed by terminator, then reads directly from inputStream until at least 7
	 * bytes have accumulated or the limit passes. The limit is timeoutMillis or 10000 ms,
	 * whichever is larger. It returns the bytes that StarStatusParser.extractBetweenDelimiters
	 * finds between that same header and terminator. The wait loop spins without sleeping.
	 */
	private byte[] sendCommandAndReceive(byte[] header, byte[] terminator) throws StarIOPortException{

		byte[] command = new byte[header.length + terminator.length];
		System.arraycopy(header,0,command,0,header.length);
		System.arraycopy(terminator,0,command,header.length,terminator.length);

		try {
			writePort( command , 0 , command.length );
		}
		catch( StarIOPortException err ) {
			throw new StarIOPortException( err.getMessage() );
		}

		int timelimit;
		if( timeoutMillis > 10000 ) {
			timelimit = timeoutMillis;
		}
		else {
			timelimit = 10000;
		}

		long start_time = System.currentTimeMillis();

		long currentMillis = 0;

		byte[] readBytes = new byte[100];
		int readSize = 0;
		int tmpSize = 0;

		try {
			do {

				if (inputStream.available() > 0) {
					// Each read appends at tmpSize, so bytes from several reads build up in the
					// 100-byte buffer.
					readSize = inputStream.read(readBytes, tmpSize, readBytes.length - tmpSize);
					tmpSize += readSize;

					// Waiting stops once the reads together hold at least 7 bytes.
					if (tmpSize >= 7) {
						break;
					}
				}
				currentMillis = System.currentTimeMillis();

			} while (currentMillis - start_time <= timelimit);

			if (currentMillis - start_time > timelimit) {
				throw new TimeoutException("There was no response of the device within the timeout period.");
			}

			byte[] tmpBytes = new byte[tmpSize];
			System.arraycopy(readBytes, 0,tmpBytes,0, tmpSize);

			byte[] dataBytes = StarStatusParser.extractBetweenDelimiters( tmpBytes,header,terminator );

			if (dataBytes != null) {
				return dataBytes;
			} else {
				throw new StarIOPortException("Failed to parse dip-switch condition.");
			}
		}
		catch( IOException err ) {
			throw new StarIOPortException( err.getMessage() );
		}
		catch( TimeoutException err ) {
			throw new StarIOPortException( err.getMessage() );
		}
	}

	/**
	 * Compares the NUL-terminated name at offset 204 of a discovery reply, up to 64 bytes, with
	 * two fixed model strings; any other name returns false.
	 */
	private boolean isTsp100Model(byte[] data){

		int deviceNameSize;
		for( deviceNameSize = 0 ; deviceNameSize < 64 ; deviceNameSize ++ ) {
			if( data[ 204 + deviceNameSize ] == (byte)0x00 ) {
				break;
			}
		}

		String modelName = new String( data , 204 , deviceNameSize );

		return modelName.equals("TSP143 (STR_T-001)") || modelName.equals("TSP113 (STR_T-001)");

	}
}
