/*
 * Opens and drives a serial byte stream to a bonded Bluetooth printer over an RFCOMM socket. The
 * constructor parses the settings and connects at once. writePort and readPort move the bytes, and
 * readPort never blocks. The status, checked-block, firmware and dip-switch operations all write a
 * command through writePort, then poll readPort with short sleeps until a reply parses or a
 * timeout (usually at least 10 seconds) passes. The emulation, fixed at construction, picks
 * between two command sets. Two static fields are shared by all instances: openSockets lets
 * interruptOpen abort a connect from another thread, and pendingResponse carries a reply frame
 * from readRawStatus into the checked-block loops.
 */
package com.starmicronics.stario;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// StarIOPort implementation over a Bluetooth RFCOMM socket.
class BluetoothPort extends StarIOPort {

    /**
     * Port name with a three-character prefix; substring(3) is matched against bonded device names
     * or addresses, and a bare prefix is replaced by findPrinterAddress.
     */
    private String deviceId;
    /**
     * Semicolon-separated settings; the emulation is chosen from them in the constructor and the
     * option flags are parsed in connect.
     */
    private String portSettings;
    /**
     * When true, writePort flushes the output stream after every write call.
     */
    private boolean autoFlush;
    /**
     * Base timeout; most polling loops use the larger of this and 10000 ms.
     */
    private int timeoutMillis;
    /**
     * Used only by endCheckedBlock; starts equal to timeoutMillis and may be replaced by
     * readDipSwitch or setEndCheckedBlockTimeoutMillis.
     */
    private int endCheckedBlockTimeoutMillis;

    /**
     * Null means not connected: connect returns early while this is set, and closePort and the
     * connect error paths reset it to null so a later call reconnects.
     */
    private BluetoothSocket socket = null;
    private OutputStream outputStream;
    private InputStream inputStream;

    private final String portNamePrefix = "BT:";

    /**
     * Static and shared across instances; a socket is in here only while its connect() call is
     * running, which is what interruptOpen relies on.
     */
    private static Vector<BluetoothSocket> openSockets = new Vector<>();
    /**
     * Chooses between the secure and the insecure RFCOMM socket factory in connect.
     */
    private boolean secureConnection = false;
    /**
     * Either "StarLine" or "ESCPOS", set once in the constructor; every command table below
     * branches on it.
     */
    private String emulation = "StarLine";
    /**
     * Static reply frame stored by readRawStatus when a status read also held a 0x1B-led frame;
     * the ESCPOS checked-block loops consume it instead of doing a fresh read, then clear it.
     */
    private static byte[] pendingResponse = null;


    /**
     * Filled by readModelAndVersion; empty until the first successful query.
     */
    private String modelName = "";
    private String firmwareVersion = "";
    /**
     * When set, connect uses the retrying loop instead of a single attempt.
     */
    private boolean retryConnect = false;
    /**
     * Stays -1 unless the settings carry a "w" number of at most 255; endCheckedBlock stretches
     * its timeout to (waitSeconds + 3) seconds when that is longer.
     */
    private int waitSeconds = -1;


    // Closes every socket whose connect is in progress, so that the blocked open fails.
    static void interruptOpen() {
        // Iterates over a snapshot array, so a connecting thread removing its socket at the same
        // moment cannot disturb the loop; close errors are ignored because a failing close still
        // ends the blocked connect.
        for (BluetoothSocket openSocket : openSockets.toArray(new BluetoothSocket[0])) {
            try {
                openSocket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Case-insensitive check of the first three characters; a name shorter than three characters
     * is never a Bluetooth port name.
     */
    static boolean isBluetoothPortName(String portName) {
        if (portName.length() < 3) return false;
        return portName.substring(0, 3).equalsIgnoreCase("BT:");
    }

    /**
     * Connects eagerly, so a failed connection makes construction throw. The emulation is ESCPOS
     * when "ESCPOS" appears anywhere in the upper-cased settings, e.g. "portable;escpos" gives
     * ESCPOS, and StarLine otherwise.
     */
    BluetoothPort(String deviceId, String portSettings, int timeoutMillis) throws StarIOPortException {
        this.deviceId = deviceId;
        this.portSettings = portSettings;
        this.timeoutMillis = timeoutMillis;
        this.endCheckedBlockTimeoutMillis = timeoutMillis;
        this.emulation = portSettings.toUpperCase(Locale.US).contains("ESCPOS") ? "ESCPOS" : "StarLine";
        this.connect();
    }


    /**
     * Queries the model and version; for one specific model with firmware 2.0 or later it also
     * reads the dip switch, which may lengthen the end-of-block timeout. The version is taken from
     * its first three characters, e.g. "2.1.0" gives 2.1, which passes the check.
     */
    private void checkFirmware() throws StarIOPortException {
        try {
            this.readModelAndVersion();
            if ( this.modelName.equals("DK-AirCash") ) {
                try {
                    float version = Float.parseFloat(this.firmwareVersion.substring(0,3));
                    if ( 2.0 <= version ) {
                        this.readDipSwitch();
                    }
                } catch (NumberFormatException e) {
                    throw new StarIOPortException(e.getMessage());
                }
            }

        } catch (StarIOPortException e) {
            throw new StarIOPortException(e.getMessage());
        }
    }


    /**
     * Upper-cases the address first, so lower-case input also matches the fixed address prefix.
     */
    private static boolean isStarAddress(String macAddress) {
        String address = macAddress.toUpperCase();
        return (address.startsWith("00:11:62"));
    }


    /**
     * Sends the model/version query and collects the reply into a 128-byte buffer, polling every
     * 50 ms. It extracts the text between a fixed start and end delimiter, then splits it into
     * model name and firmware version.
     */
    private void readModelAndVersion() throws  StarIOPortException {
        byte[] command = {0x1b, 0x23, 0x2a, 0x0a, 0x00};
        try {
            this.writePort(command, 0, command.length);
        } catch (StarIOPortException e) {
            throw new StarIOPortException(e.getMessage());
        }

        // Never waits less than 10 seconds: a timeoutMillis of 3000 gives 10000, while 15000 stays
        // 15000.
        long timeout = (10000 < timeoutMillis) ? timeoutMillis : 10000;
        long startCounter = System.currentTimeMillis();

        byte[] responseBuffer = new byte[128];

        byte[] delimiterStart = {0x1b, 0x23, 0x2a, 0x2c};
        byte[] delimiterEnd = {0x0A, 0x00};
        int readSize = 0;
        byte[] result = null;

        try {
            while (true) {
                // stop reading once the buffer is full
                if (readSize >= responseBuffer.length) {
                    break;
                }
                readSize += this.readPort(responseBuffer, readSize, responseBuffer.length - readSize);
                // Extraction is tried only once at least 6 bytes (4 start + 2 end) have arrived,
                // and each try scans everything read so far, so a reply split across reads is
                // still found.
                if ((delimiterStart.length + delimiterEnd.length) <= readSize) {
                    byte[] bytes = new byte[readSize];
                    System.arraycopy(responseBuffer, 0, bytes, 0, readSize);
                    result = StarStatusParser.extractBetweenDelimiters(bytes, delimiterStart, delimiterEnd);
                }

                if (result != null) {
                    break;
                }

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }

                // The timeout is checked only after a sleep, so the last read before giving up can
                // come up to 50 ms after the limit.
                if (System.currentTimeMillis() - startCounter > timeout) {
                    throw new TimeoutException("There was no response of the device within the timeout period.");
                }
            }
        } catch (TimeoutException e) {
            throw new StarIOPortException(e.getMessage());
        } catch (StarIOPortException e) {
            throw new StarIOPortException(e.getMessage());
        }

        if (result != null) {
            // The model name and firmware version are read from the parsed map under their
            // PrinterInfoKey names.
            Map<String, String> info = StarStatusParser.parseModelAndFirmware(result);
            this.modelName = info.get(StarStatusParser.PrinterInfoKey.MODEL_NAME.toString());
            this.firmwareVersion = info.get(StarStatusParser.PrinterInfoKey.FW_VERSION.toString());
        } else {
            throw new StarIOPortException("Failed to parse model and version");
        }
    }


    /**
     * Expects a 7-byte reply: the four command header bytes, one switch byte, then 0x0A 0x00.
     * Bytes are read straight from the input stream, polled every 100 ms, until at least 7 have
     * arrived or the timeout passes.
     */
    private void readDipSwitch() throws StarIOPortException {
        byte[] command = {0x1b, 0x23, 0x2c, 0x31, 0x0a, 0x00};
        try {
            this.writePort(command, 0, command.length);
        } catch (StarIOPortException e) {
            throw new StarIOPortException(e.getMessage());
        }

        long timeout = (10000 < timeoutMillis) ? timeoutMillis : 10000;
        long startCounter = System.currentTimeMillis();

        byte[] buffer = new byte[100];
        int readedSize = 0;

        try {
            do {
                if (0 < this.inputStream.available()) {
                    // Reads at offset readedSize, so each chunk is appended after the bytes
                    // already received.
                    int tmp = inputStream.read(buffer, readedSize, buffer.length - readedSize);
                    readedSize += tmp;
                    if (7 <= readedSize) {
                        break;
                    }
                }

                if (System.currentTimeMillis() - startCounter > timeout) {
                    throw new TimeoutException("There was no response of the device within the timeout period.");
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } while (true);
        } catch (IOException e) {
            throw new StarIOPortException(e.getMessage());
        } catch (TimeoutException e) {
            throw new StarIOPortException(e.getMessage());
        }

        // Slides a 7-byte window over the received bytes, with readedSize reused as the count of
        // bytes left from targetIndex. With 9 bytes read, start indices 0, 1 and 2 are tried.
        boolean isDipSwitchAvailable = false;
        int targetIndex = 0;
        do {
            if (buffer[targetIndex]   == 0x1B &&
                    buffer[targetIndex+1] == 0x23 &&
                    buffer[targetIndex+2] == 0x2C &&
                    buffer[targetIndex+3] == 0x31 &&
                    buffer[targetIndex+5] == 0x0A &&
                    buffer[targetIndex+6] == 0x00    ) {
                isDipSwitchAvailable = true;
                break;
            }
            targetIndex++;
            readedSize = readedSize - 1;
        } while (7 <= readedSize);

        if (isDipSwitchAvailable) {
            // The switch byte sits at offset 4 of the matched frame; a computed timeout of 0
            // leaves the current end-of-block timeout unchanged.
            byte[] switches = {buffer[targetIndex+4]};
            int endCheckedBlockTimeoutMillis = StarStatusParser.computeEndCheckedBlockTimeout(switches, this.timeoutMillis);

            if (endCheckedBlockTimeoutMillis != 0) {
                this.endCheckedBlockTimeoutMillis = endCheckedBlockTimeoutMillis;
            }
        } else {
            throw new StarIOPortException("Failed to parse dip-switch1 condition.");
        }
    }

    /**
     * Picks the first bonded device whose address has the fixed prefix, in the set's iteration
     * order. It rewrites deviceId to prefix plus address, so connect then finds that device by
     * address.
     */
    private void findPrinterAddress() throws StarIOPortException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> set = adapter.getBondedDevices();
        BluetoothDevice[] devices = set.toArray(new BluetoothDevice[set.toArray().length]);

        boolean found = false;
        String address;

        for (int i=0; i<devices.length; i++) {
            address = devices[i].getAddress();

            if (isStarAddress(address)) {
                this.deviceId = portNamePrefix + address;
                found = true;
                break;
            }
        }

        if ( !found ) {
            throw new StarIOPortException("Cannot find bluetooth printer");
        }
    }

    /**
     * Takes the first "w" followed by digits and returns the number, or -1. For example, "fw30r"
     * gives 30, "w300" gives -1 because it is above 255, and "w" with no digits gives -1.
     */
    private static int parseOptionNumber(String options) {
        int optionsNumber = -1;
        Pattern p = Pattern.compile("w[0-9]+");
        Matcher m = p.matcher(options);

        if (m.find()) {
            String rawstr = m.group();
            p = Pattern.compile("[0-9]+");
            m = p.matcher(rawstr);
            if (m.find()) {
                int number = Integer.parseInt(m.group());
                if (255 >= number) {
                    optionsNumber = number;
                }
            }
        }

        return  optionsNumber;
    }

    /**
     * Returns at once when a socket already exists, so every read and write can call this cheaply.
     * Settings containing "PORTABLE" are split on ';', and single-letter tokens f, u and r set the
     * flags; these connections are secure unless "u" is given. Other settings take all text after
     * the first ';' and look for f, s, r and w anywhere in it, so an option word holding one of
     * those letters sets that flag. These connections are insecure unless "s" is given.
     */
    private void connect() throws StarIOPortException {
        if (this.socket != null) {
            return;
        }

        try {
            if (this.portSettings.toUpperCase(Locale.US).contains("PORTABLE")) {
                this.secureConnection = true;
                String[] stringDividedBySemicolon = this.portSettings.split(";");

                for (String string : stringDividedBySemicolon) {
                    if (string.length() == 1) {
                        if (string.equals("f")) {
                            autoFlush = true;
                        } else if (string.equals("u")) {
                            this.secureConnection = false;
                        } else if (string.equals("r")) {
                            this.retryConnect = true;
                        }
                    }
                }
            } else if (this.portSettings.contains(";")) {
                int i = this.portSettings.indexOf(';');
                String options = this.portSettings.substring(i + 1);

                if (options.contains("f")) {
                    this.autoFlush = true;
                }
                if (options.contains("s")) {
                    this.secureConnection = true;
                }
                if (options.contains("r")) {
                    this.retryConnect = true;
                }
                if (options.contains("w")) {
                    this.waitSeconds = parseOptionNumber(options);
                }
            }

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if (adapter == null) {
                throw new StarIOPortException("No bluetooth adapter found");
            }
            // Without the retry flag there is exactly one attempt, and any failure is thrown
            // straight away.
            if (!retryConnect) {

                if (adapter.getState() != BluetoothAdapter.STATE_ON) {
                    throw new StarIOPortException("bluetooth adapter is off");
                }

                // A deviceId that is only the three-character prefix asks for automatic selection
                // of the first matching bonded device.
                if (this.deviceId.length() == 3) {
                    this.findPrinterAddress();
                }


                // Lookup is by device name first, then by address. Both lookups accept only
                // devices whose address has the fixed prefix.
                Set<BluetoothDevice> bondedDevs = adapter.getBondedDevices();
                BluetoothDevice[] devices = bondedDevs.toArray(new BluetoothDevice[bondedDevs.toArray().length]);

                BluetoothDevice device = null;
                for (int i = 0; i < devices.length; i++) {
                    if (this.deviceId.substring(3).equals(devices[i].getName()) && isStarAddress(devices[i].getAddress())) {
                        device = devices[i];
                        break;
                    }
                }

                if (device == null) {
                    // The address lookup runs only when the text after the prefix is a valid
                    // Bluetooth address.
                    if (BluetoothAdapter.checkBluetoothAddress(this.deviceId.substring(3))) {
                        for (int i = 0; i < devices.length; i++) {
                            if (devices[i].getAddress().equals(this.deviceId.substring(3)) && isStarAddress(devices[i].getAddress())) {
                                device = devices[i];
                                break;
                            }
                        }
                    }
                }

                if (device == null) {
                    throw new StarIOPortException("Cannot find printer");
                } else {
                    // Both socket factories use this fixed service UUID.
                    UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

                    if (this.secureConnection) {
                        this.socket = device.createRfcommSocketToServiceRecord(uuid);
                    } else {
                        // The insecure factory is reached through reflection; if the method is
                        // missing, the NoSuchMethodException handler below turns it into a port
                        // exception.
                        Method m = device.getClass()
                                .getMethod("createInsecureRfcommSocketToServiceRecord",
                                        UUID.class);
                        this.socket = (BluetoothSocket) m.invoke(device, uuid);
                    }
                }

                // A running discovery is cancelled before connecting, because it competes with the
                // connection on the same adapter.
                if (adapter.isDiscovering()) {
                    adapter.cancelDiscovery();
                }

                // The socket is listed only while connect() blocks, so interruptOpen can close it.
                // The finally block removes it on success or failure, and on failure the socket is
                // closed before the exception is rethrown.
                openSockets.add(this.socket);
                try {
                    this.socket.connect();
                } catch (IOException e) {
                    this.socket.close();
                    throw e;
                } finally {
                    openSockets.remove(this.socket);
                }

                // Short pause after connecting, before the streams are taken.
                Thread.sleep(100);
                this.outputStream = this.socket.getOutputStream();
                this.inputStream = this.socket.getInputStream();


            } else {

                // Local exception type for adapter-state failures; catching it separately lets the
                // loop retry without touching a socket that was never created.
                class AdapterException extends Exception {
                    AdapterException(String msg) {
                        super(msg);
                    }
                }
                // Uses timeoutMillis when it is above 1000, else 10000: 5000 gives 5000, and 500
                // gives 10000.
                long timeout = (1000 < this.timeoutMillis) ? this.timeoutMillis : 10000;
                long initialTimeStamp = System.currentTimeMillis();

                do {
                    String exception;
                    String message;
                    try {


                        // The adapter is checked on every attempt, so an adapter that turns on
                        // during the wait lets a later attempt succeed.
                        if (adapter.getState() != BluetoothAdapter.STATE_ON) {

                            throw new AdapterException("Adapter failed: code 001");
                        }

                        if (!adapter.isEnabled()) {

                            throw new AdapterException("Adapter failed: code 002");
                        }


                        if (this.deviceId.length() == 3) {
                            this.findPrinterAddress();
                        }


                        Set<BluetoothDevice> bondedDevs = adapter.getBondedDevices();
                        BluetoothDevice[] devices = bondedDevs.toArray(new BluetoothDevice[bondedDevs.toArray().length]);

                        BluetoothDevice device = null;
                        for (int i = 0; i < devices.length; i++) {
                            if (this.deviceId.substring(3).equals(devices[i].getName()) && isStarAddress(devices[i].getAddress())) {
                                device = devices[i];
                                break;
                            }
                        }

                        if (device == null) {
                            if (BluetoothAdapter.checkBluetoothAddress(this.deviceId.substring(3))) {
                                for (int i = 0; i < devices.length; i++) {
                                    if (devices[i].getAddress().equals(this.deviceId.substring(3)) && isStarAddress(devices[i].getAddress())) {
                                        device = devices[i];
                                        break;
                                    }
                                }
                            }
                        }

                        if (device == null) {
                            // This exception is not caught by the inner handlers, so a missing
                            // device ends the retry loop at once instead of being retried; a
                            // failure in findPrinterAddress does the same.
                            throw new StarIOPortException("Cannot find printer");
                        } else {
                            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

                            if (this.secureConnection) {
                                this.socket = device.createRfcommSocketToServiceRecord(uuid);
                            } else {
                                Method m = device.getClass()
                                        .getMethod("createInsecureRfcommSocketToServiceRecord",
                                                UUID.class);
                                this.socket = (BluetoothSocket) m.invoke(device, uuid);
                            }
                        }

                        if (adapter.isDiscovering()) {
                            adapter.cancelDiscovery();
                        }

                        openSockets.add(this.socket);
                        try {
                            this.socket.connect();
                        } finally {
                            openSockets.remove(this.socket);
                        }


                        Thread.sleep(100);

                        this.outputStream = this.socket.getOutputStream();
                        this.inputStream = this.socket.getInputStream();


                        // Success leaves the loop and the method.
                        return;

                    } catch (AdapterException e) {
                        exception = e.getClass().toString();
                        message = e.getMessage();
                    } catch (IOException e) {
                        exception = e.getClass().toString();
                        message = e.getMessage();

                        // After a failed socket connect, the socket and streams are discarded so
                        // the next attempt builds a fresh socket.
                        if (this.socket != null) {
                            this.socket.close();
                        }
                        this.socket = null;
                        this.outputStream = null;
                        this.inputStream = null;

                    }

                    // The timeout is checked only after a failed attempt, and its message carries
                    // the last exception class and message; otherwise the loop waits 500 ms and
                    // tries again.
                    if (System.currentTimeMillis() - initialTimeStamp > timeout) {
                        throw new StarIOPortException("Failed to connect port within the timeout period." + exception + " : " + message);
                    }

                    Thread.sleep(500);
                } while (true);

            }
        } catch (StarIOPortException e) {
            // Port exceptions pass through unchanged; every other failure is wrapped, and the
            // socket field is reset so a later call tries to connect again.
            throw e;
        } catch (IOException e) {
            this.socket = null;
            e.printStackTrace();
            throw new StarIOPortException(e.getMessage());
        } catch (SecurityException e) {
            this.socket = null;
            throw new StarIOPortException(e.getMessage());
        } catch (NoSuchMethodException e) {
            this.socket = null;
            throw new StarIOPortException("Need android version 3.1 to use unsecure method");
        } catch (IllegalArgumentException e) {
            this.socket = null;
            throw new StarIOPortException(e.getMessage());
        } catch (IllegalAccessException e) {
            this.socket = null;
            throw new StarIOPortException(e.getMessage());
        } catch (InvocationTargetException e) {
            this.socket = null;
            throw new StarIOPortException(e.getMessage());
        } catch (InterruptedException e) {
            this.socket = null;
            throw new StarIOPortException(e.getMessage());
        }
    }

    /**
     * Requests the printer status in one of two ways. StarLine sends one request and reads a
     * variable-length frame whose length is given by its first byte. ESCPOS sends three separate
     * requests (cover, paper, online) and merges their answers into one status object.
     */
    private StarPrinterStatus fetchStatus() throws StarIOPortException {
        StarPrinterStatus status = null;

        try
        {
            connect();

            if ("StarLine".equals(emulation)) {
                // Write commands for status to printer
                byte[] command = {0x1b, 0x1e, 0x61, 0x02};
                this.writePort(command, 0, command.length);

                // Be set 10 seconds as timeoutMillis when the value of timeoutMillis is smaller than 10 seconds.
                long timeoutMilliSeconds = (10000 < this.timeoutMillis) ? this.timeoutMillis : 10000;
                // StarLine polling starts after the request is written, rounds are 100 ms apart,
                // and the loop stops once more than timeoutMilliSeconds have passed.
                long initialTimeStamp = System.currentTimeMillis();

                boolean startFromScratch = false;
                boolean receiveActivity = true;
                int readedSize = 0;
                int prevCmdLen = 0;

                status = new StarPrinterStatus();

                // Receive from port until receive size extends status length.
                // Timeout if no data arrives within specified time.
                byte[] buffer = new byte[status.raw.length];

                // Receive data
                final int sleepFirstMilliseconds = 100;

                do {
                    Thread.sleep (sleepFirstMilliseconds);

                    // readPort returns 0 when nothing is waiting, so a quiet round adds no bytes.
                    int len = readPort (buffer, readedSize, buffer.length - readedSize);

                    // True when this round received at least one byte.
                    receiveActivity = readedSize != (readedSize + len);

                    readedSize += len;
                    // statusLength gives the expected frame length for a leading byte; 0 means the
                    // first byte does not start a status frame.
                    if (0 != readedSize)
                        prevCmdLen = StarStatusParser.statusLength (buffer[0]);

                    // cut garbage at the beginning
                    if (prevCmdLen == 0 && 15 < readedSize) // start over if no command
                    {
                        // With no recognised start and more than 15 bytes, only the last 15 are
                        // kept: 20 bytes leave bytes 5 to 19 at the front.
                        System.arraycopy (buffer, readedSize - 15, buffer, 0, 15);
                        readedSize = 15;
                    }

                    // if no data received but last packet came with activity
                    if (prevCmdLen == 0 && false == receiveActivity && true == startFromScratch) {
                        // try to find beginning of a command
                        for (int i=15; i>0; --i) {
                            // For example, with 12 bytes read, i = 9 tests buffer[3]; if its
                            // declared length is 9, bytes 3 to 11 move to the front as the frame.
                            if (0 <= (readedSize - i) && i == StarStatusParser.statusLength (buffer[readedSize - i])) {
                                System.arraycopy (buffer, readedSize - i, buffer, 0, i);
                                prevCmdLen = i;
                                readedSize = i;
                                break;
                            }
                        }
                    }
                    // Records this round's activity, so the recovery search runs only on the first
                    // quiet round after data arrived.
                    startFromScratch   = receiveActivity;

                    // see if full command received
                    if (prevCmdLen != 0 && prevCmdLen <= readedSize) {
                        // do not continue receiving data
                        System.arraycopy (buffer, 0, status.raw, 0, prevCmdLen);
                        status.rawLength = prevCmdLen;

                        if (status.rawLength >= 7) {
                            // Parse the printer status
                            StarStatusParser.parseFullStatus(status);
                        }
                        return status;
                    }
                }
                while (System.currentTimeMillis() - initialTimeStamp <= timeoutMilliSeconds);

                throw new StarIOPortException("There was no response of the printer within the timeout period.");
            }
            else if("ESCPOS".equals(emulation))
            { // ESC/POS Emulation
                // Each ESCPOS query reads a single reply through readRawStatus, which can also
                // store a reply frame in pendingResponse for the checked-block loops.
                boolean coverOpen = false;
                boolean paperEmpty = false;

                byte[] command;

                command = new byte[]{0x10, 0x04, 0x02};
                this.writePort(command, 0, command.length);
                StarPrinterStatus coverStatus = readRawStatus();


                // parse error status
                if (coverStatus.rawLength >= 1) {
                    // Each parseStatusByName call decodes only the field named by its string from
                    // the one status byte.
                    StarStatusParser.parseStatusByName(coverStatus, "CoverOpen");
                    coverOpen = coverStatus.coverOpen;
                }

                try {
                    // 100 ms gap between queries, so each reply is read before the next request is
                    // sent.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                command = new byte[]{0x10, 0x04, 0x04};
                this.writePort(command, 0, command.length);
                StarPrinterStatus paperStatus = readRawStatus();
                if (paperStatus.rawLength >= 1) {
                    StarStatusParser.parseStatusByName(paperStatus, "PaperEmpty");
                    paperEmpty = paperStatus.receiptPaperEmpty;
                    if (coverOpen) {
                        paperStatus.coverOpen = true;
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                command = new byte[]{0x10, 0x04, 0x01};
                this.writePort(command, 0, command.length);
                StarPrinterStatus onlineStatus = readRawStatus();
                // The online reply object is the one returned, with the cover and paper results
                // from the earlier queries copied onto it.
                status = onlineStatus;

                if (onlineStatus.rawLength >= 1) {
                    StarStatusParser.parseStatusByName(onlineStatus, "Online/CashDrawer");

                    // The four branches together just set coverOpen and receiptPaperEmpty to the
                    // values of the first two queries. If the online reply is empty, nothing is
                    // merged and a status with rawLength 0 is returned.
                    if (coverOpen) {
                        if (paperEmpty) {
                            onlineStatus.coverOpen = true;
                            onlineStatus.receiptPaperEmpty = true;
                        } else {
                            onlineStatus.coverOpen = true;
                            onlineStatus.receiptPaperEmpty = false;
                        }
                    } else { // CoverOpen == false
                        if (paperEmpty) {
                            onlineStatus.coverOpen = false;
                            onlineStatus.receiptPaperEmpty = true;

                        } else {
                            onlineStatus.coverOpen = false;
                            onlineStatus.receiptPaperEmpty = false;
                        }
                    }
                }
            }
        }
        catch (InterruptedException  e) {
            throw new StarIOPortException(e.getMessage());
        } catch (StarIOPortException e) {
            throw new StarIOPortException(e.getMessage());
        }
        // Only the ESCPOS branch reaches this return; StarLine either returns inside its loop or
        // throws.
        return status;
    }

    /**
     * Writes in chunks of at most 1024 bytes. Size 2500 goes out as 1024, 1024 and 452, with the
     * offset advanced by the total written; exactly 1024 goes out in one call. Any IOException is
     * reported only as "failed to write".
     */
    @Override
    public void writePort(byte[] src, int off, int size) throws StarIOPortException {
        try {
            connect();
            int offset = off;
            if (1024 < size) {
                int writeSize = 1024;
                int written = 0;

                while (written < size) {
                    this.outputStream.write(src, offset, writeSize);
                    written += writeSize;
                    int nextSize = size - written;
                    if (1024 < nextSize) {
                        writeSize = 1024;
                    } else {
                        writeSize = nextSize;
                    }
                    offset = off + written;

                    try {
                        Thread.sleep(0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                this.outputStream.write(src, off, size);
            }

            if (this.autoFlush) {
                this.outputStream.flush();
            }
        } catch (IOException e) {
            throw new StarIOPortException("failed to write");
        }
    }

    /**
     * Non-blocking read: it returns 0 when no bytes are available instead of waiting, and maps end
     * of stream (-1) to 0. Callers can therefore add the result to a running count and poll with
     * their own sleeps.
     */
    @Override
    public int readPort(byte[] buffer, int offset, int size) throws StarIOPortException {
        try {
            connect();

            if (this.inputStream.available() == 0) { // No responce
                return 0;
            }
            int readSize = this.inputStream.read(buffer, offset, size);
            return (readSize == -1) ? 0 : readSize;
        } catch (IOException e) {
            throw new StarIOPortException("Failed to read");
        }
    }

    /**
     * On the KITKAT SDK level only, it first closes the socket's private file descriptor through
     * reflection and then the socket, without closing the streams. If that field is missing,
     * unreadable or null, it falls back to closing the output stream, the input stream and then
     * the socket. It always ends with a 500 ms pause and clears the socket, so connect can reopen
     * the port later.
     */
    @Override
    protected void closePort() throws StarIOPortException {
        try {
            boolean shouldClose = true;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                try {
                    Field privatePFDField = BluetoothSocket.class.getDeclaredField("mPfd");
                    privatePFDField.setAccessible(true);

                    ParcelFileDescriptor privatePFDObject = (ParcelFileDescriptor) privatePFDField.get(this.socket);

                    if (null != privatePFDObject) {
                        privatePFDObject.close();
                        shouldClose = false;
                        // close socket
                        this.socket.close();
                    }
                } catch (NoSuchFieldException noSuchFieldException) {
                } catch (IllegalAccessException illegalAccessException) {
                } catch (IOException ioe) {
                }
            }
            if (shouldClose) {
                this.outputStream.close();
                this.inputStream.close();
                this.socket.close();
            }
        } catch (IOException e) {
            this.socket = null;
            throw new StarIOPortException(e.getMessage());
        }
        try {
            Thread.sleep(500);
            this.socket = null;
        } catch (InterruptedException e) {
            this.socket = null;
        }
    }

    @Override
    public StarPrinterStatus retreiveStatus() throws StarIOPortException {
        // Public name for fetchStatus; the checked-block loops below call it once per polling
        // round.
        return this.fetchStatus();
    }

    /**
     * Starts a checked block. The printer must be online, and under StarLine its status must
     * report etbAvailable. checkFirmware runs next and may lengthen the end-of-block timeout. The
     * command list (optional wait entry, header, checked-block command and an emulation-specific
     * trailer) is then joined and written in one writePort call, and the printer's confirmation is
     * polled for until the timeout.
     */
    @Override
    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        try {
            StarPrinterStatus printerStatus = this.retreiveStatus();

            if (printerStatus.offline) {
                throw new StarIOPortException("Printer is offline");
            }

            if ("StarLine".equals(this.emulation) && !printerStatus.etbAvailable) {

                throw new StarIOPortException("Checked block is not available for this printer");
            }

            try {
                this.checkFirmware();
            } catch (StarIOPortException e) {
                throw new StarIOPortException(e.getMessage());
            }

            ArrayList<byte[]> commandList = new ArrayList<>();
            byte[] command;

            if (this.waitSeconds != -1) {
                // An empty array, so a set wait option adds no bytes to the joined command.
                byte[] waitCmd   = {};
                commandList.add(waitCmd);
            }

            byte[] header = null;
            if ("StarLine".equals(this.emulation)) {
                header = new byte[]{0x1b, 0x2a, 0x72, 0x42, 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00};
            } else {
                header = new byte[]{0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00};
            }

            commandList.add(header);

            byte[] checkedBlockCmd = null;
            if ("StarLine".equals(this.emulation)) {
                // Checked block
                checkedBlockCmd     = new byte[]{0x1b, 0x1e, 0x45, 0x00};
            }
            else if ("ESCPOS".equals(this.emulation))
            {
                checkedBlockCmd     = new byte[]{0x1b, 0x1d, 0x03, 0x02, 0x00, 0x00};
            }

            commandList.add(checkedBlockCmd);


            // Timeout is the larger of timeoutMillis and 10000 ms, measured from before the
            // command is written.
            long timeoutMilliSeconds = (10000 < this.timeoutMillis) ? this.timeoutMillis : 10000;
            long initialTimeStamp = System.currentTimeMillis();

            if ("StarLine".equals(this.emulation)) {

                command = new byte[]{0x17};

                commandList.add(command);

                byte[] commandBuffer = concatenate(commandList);

                this.writePort(commandBuffer, 0, commandBuffer.length);

                do {



                    // StarLine confirms through the status frame itself: etbCounter reaching 1
                    // means the block has started, which is answered with the 6-byte
                    // acknowledgement.
                    printerStatus = this.retreiveStatus();
                    if (printerStatus.offline) {

                        throw new StarIOPortException("Printer is offline");
                    } else if (printerStatus.etbCounter == 1) {

                        byte[] ack = {0x1b, 0x1d, 0x03, 0x03, 0x00, 0x00};
                        this.writePort(ack, 0, ack.length);
                        return printerStatus;
                    }

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (System.currentTimeMillis() - initialTimeStamp <= timeoutMilliSeconds);


                throw new TimeoutException("There was no response of the printer within the timeout period.");
            } else {
                // In ESCPOS the same 6 bytes close the initial command and are re-sent below
                // whenever a reply does not match.
                command = new byte[]{0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00};
                commandList.add(command);


                byte[] ack = {};
                byte[] packet = new byte[10];


                byte[] commandBuffer = concatenate(commandList);

                this.writePort(commandBuffer, 0, commandBuffer.length);

                do {

                    // The status read comes first in each round; in ESCPOS it can swallow the
                    // printer's reply frame, which readRawStatus then leaves in pendingResponse
                    // for the check below.
                    printerStatus = this.retreiveStatus();
                    if (printerStatus.offline) {

                        throw new StarIOPortException("Printer is offline");
                    }

                   try {
                       Thread.sleep(100);
                   } catch (InterruptedException e) {
                       e.printStackTrace();
                   }
                   int readTmp = 0;
                   if (null == pendingResponse) {
                       readTmp = this.readPort(packet, 0, packet.length);
                   }
                   else {
                        // A stored frame is used instead of reading, and its whole array length
                        // counts as the bytes read.
                        packet = pendingResponse;
                        readTmp = packet.length;
                   }
                   if (8 <= readTmp) {
                       int result = StarStatusParser.matchesReplyHeader(packet);
                       // Cleared after each match attempt, so a stored frame is used for one round
                       // only.
                       pendingResponse = null;
                        // A result of 0 accepts the reply and sends the acknowledgement; any other
                        // result re-sends the request and keeps polling.
                        if (0 == result) {
                            ack = new byte[]{0x1b, 0x1d, 0x03, 0x03, 0x00, 0x00};
                            this.writePort(ack, 0, ack.length);
                            return printerStatus;
                        }
                        else {
                            ack     = new byte[]{0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00};
                            this.writePort(ack, 0, ack.length);                        }
                   }
                } while (System.currentTimeMillis() - initialTimeStamp <= timeoutMilliSeconds);

                throw new TimeoutException("There was no response of the printer within the timeout period.");
            }
        }  catch (TimeoutException e) {
            throw new StarIOPortException(e.getMessage());
        }
    }

    /**
     * Ends a checked block. It writes the end command for the emulation, then the 6-byte footer,
     * then polls until the printer confirms or the timeout passes.
     */
    @Override
    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        try {
            byte[] command = null;
            if ("StarLine".equals(this.emulation)) {
                command = new byte[]{0x17};
            }
            else if ("ESCPOS".equals(this.emulation)) {
                command = new byte[]{0x1b, 0x1d, 0x03, 0x01, 0x00, 0x00};
            }
            this.writePort(command, 0, command.length);

            byte[] footer = {0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00};
            this.writePort(footer, 0, footer.length);

            // Uses the larger of endCheckedBlockTimeoutMillis and 10000 ms, raised further to
            // (waitSeconds + 3) seconds when that is longer. An end timeout of 5000 with
            // waitSeconds 30 gives 33000; waitSeconds of -1 gives 2000, which changes nothing.
            long timeoutMilliSeconds = (10000 < this.endCheckedBlockTimeoutMillis) ? this.endCheckedBlockTimeoutMillis : 10000;
            if (1000 * (waitSeconds + 3) > timeoutMilliSeconds) {
                timeoutMilliSeconds = 1000 * (waitSeconds + 3);
            }

            long initialTimeStamp = System.currentTimeMillis();

            StarPrinterStatus printerStatus = this.retreiveStatus();

            if ("StarLine".equals(this.emulation)) {
                do {
                    printerStatus = this.retreiveStatus();
                    // Under StarLine an offline printer is returned as a status rather than
                    // thrown; etbCounter reaching 2 means the block completed.
                    if (printerStatus.offline) {

                        return printerStatus;
                    }

                    if (printerStatus.etbCounter == 2) {

                        return printerStatus;
                    }

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (System.currentTimeMillis() - initialTimeStamp <= timeoutMilliSeconds);

                throw new TimeoutException("There was no response of the printer within the timeout period.");
            } else {
                byte[] ack     = {0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00};
                byte[] packet = new byte[10];
                // ESCPOS sends a 6-byte request and repeats it after every reply that does not
                // match.
                this.writePort(ack, 0, ack.length);
                do {
                    printerStatus = this.retreiveStatus();
                    // Unlike the StarLine branch, an offline printer here ends the wait with an
                    // exception.
                    if (printerStatus.offline) {
                        throw new StarIOPortException("Printer is offline");
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    int readTmp = 0;
                    if (null == pendingResponse) {
                        readTmp = this.readPort(packet, 0, packet.length);
                    }
                    else {
                        packet = pendingResponse;
                        readTmp = packet.length;
                    }
                    if (8 <= readTmp) {
                        int result = StarStatusParser.matchesReplyHeader(packet);
                        pendingResponse = null;
                        // Only a reply-header result of 1 ends the wait successfully, whereas
                        // beginCheckedBlock accepts 0.
                        if (1 == result) {
                            return printerStatus;
                        }
                        else {
                            this.writePort(ack, 0, ack.length);
                        }
                    }
                }
                while (System.currentTimeMillis() - initialTimeStamp <= timeoutMilliSeconds);
                throw new TimeoutException("There was no response of the printer within the timeout period.");
            }
        } catch (TimeoutException e) {
            throw new StarIOPortException(e.getMessage());
        } catch (StarIOPortException e) {
            throw new StarIOPortException(e.getMessage());
        }
    }


    /**
     * Lists bonded devices with the fixed address prefix, naming each port "BT:" plus the device
     * name. A missing or disabled adapter gives an empty list. A non-empty target drops its first
     * three characters and keeps only names that start with the rest, case-insensitively: "BT:ab"
     * keeps names beginning with "AB".
     */
    public static ArrayList<PortInfo> listBluetoothPorts(String target) throws StarIOPortException {
        ArrayList<PortInfo> portInfoList = new ArrayList<>();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if (adapter.isEnabled()) {
                Set<BluetoothDevice> bondedDevs = adapter.getBondedDevices();
                if (bondedDevs.size() > 0) {
                    for (BluetoothDevice dev : bondedDevs) {
                        String address = dev.getAddress();
                        if (isStarAddress(address)) {
                            PortInfo portInfo = new PortInfo("BT:" + dev.getName(), dev.getAddress(), "", "");
                            portInfoList.add(portInfo);
                        }
                    }
                }
            }
        }

        if (!target.equals("")) {
            ArrayList<PortInfo> tmpportInfoList = new ArrayList<>();
            target = target.substring(3).toUpperCase();
            for (PortInfo port : portInfoList) {
                String name = port.getPortName().substring(3).toUpperCase();
                if (name.startsWith(target)) {
                    tmpportInfoList.add(port);
                }
            }
            portInfoList = tmpportInfoList;
        }

        return portInfoList;
    }
    
    /**
     * Waits 100 ms, then does one non-blocking read into a fresh status buffer.
     */
    private StarPrinterStatus  readRawStatus() throws StarIOPortException {
        StarPrinterStatus status = new StarPrinterStatus();

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        status.rawLength = this.readPort(status.raw, 0, status.raw.length);
        // A read of at least 8 bytes that contains any 0x1B byte is stored whole in
        // pendingResponse, for the checked-block loops to use.
        if (status.rawLength >= 8) {
            for (int i = 0; i < status.rawLength; i++) {
                if (0x1B == status.raw[i]) {
                    pendingResponse = status.raw;
                    break;
                }
            }

            // With more than 8 bytes, each 0x1B skips itself and the next 7 bytes, and the first
            // other byte with both 0x10 and 0x02 set becomes the status. For an 8-byte frame led
            // by 0x1B followed by 0x16, index 8 is picked, since 0x16 & 0x12 equals 0x12.
            if (status.rawLength > 8) {
                boolean found = false;
                int current = 0;
                for (int i = 0; i < status.rawLength; i++) {
                    if (0x1B == status.raw[i]) {
                        i+=7;
                    }
                    else {
                        if (0x12 == (status.raw[i] & 0x12)) {
                            found = true;
                            current = i;
                            break;
                        }
                    }
                }
                if (found) {
                    // The raw data is reduced to that single status byte, which is what
                    // parseStatusByName reads.
                    status.raw = new byte[] {status.raw[current]};
                    status.rawLength = status.raw.length;
                    return status;
                }
            }
        }

        return status;
    }

    /**
     * Overrides the end-of-block timeout; a later checkFirmware call can still replace it with a
     * value computed from the dip switch.
     */
    @Override
    public void setEndCheckedBlockTimeoutMillis(int timeoutMillis) {
        this.endCheckedBlockTimeoutMillis = timeoutMillis;
    }

    /**
     * Requires an online printer, then runs a fresh model/version query and returns it under the
     * keys "ModelName" and "FirmwareVersion".
     */
    @Override
    public Map<String, String> getFirmwareInformation() throws StarIOPortException {
        StarPrinterStatus status = this.fetchStatus();

        if (status.offline) {
            throw new StarIOPortException ("printer is offline.");
        }

        Map<String, String> response = new HashMap<>();

        this.readModelAndVersion();

        response.put("ModelName",        this.modelName);
        response.put("FirmwareVersion",  this.firmwareVersion);

        return response;
    }

    /**
     * Supported only for one specific model name. Firmware "1.0" uses one pair of query prefixes
     * and every other version uses another; both queries end with the same two bytes. The two
     * replies are parsed together into named boolean switches.
     */
    @Override
    public Map<String, Boolean> getDipSwitchInformation() throws StarIOPortException {
        StarPrinterStatus status = this.fetchStatus();

        if (status.offline) {
            throw new StarIOPortException ("printer is offline.");
        }

        this.readModelAndVersion();

        if ( !this.modelName.equals("DK-AirCash")) {
            throw new StarIOPortException ("This model is not supported this method.");
        }

        byte[] dip1Command;
        byte[] dip2Command;
        byte[] delimiterEnd;
        if ( this.firmwareVersion.equals("1.0") ) {
            dip1Command = new byte[]{0x1b, 0x3f, 0x21, 0x31};
            dip2Command = new byte[]{0x1b, 0x3f, 0x21, 0x32};
            delimiterEnd = new byte[]{0x0A, 0x00};
        } else {
            dip1Command = new byte[]{0x1b, 0x23, 0x2c, 0x31};
            dip2Command = new byte[]{0x1b, 0x23, 0x2c, 0x32};
            delimiterEnd = new byte[]{0x0A, 0x00};
        }

        byte[] dip1 = this.sendAndReceive(dip1Command, delimiterEnd);
        byte[] dip2 = this.sendAndReceive(dip2Command, delimiterEnd);
        return StarStatusParser.parseDipSwitches(dip1, dip2);
    }

    /**
     * The first argument is both the command prefix and the start delimiter expected in the reply.
     * The command sent is start plus end bytes, and the answer is whatever lies between them in
     * the reply. Polling runs every 50 ms into a 128-byte buffer until a match, a full buffer or
     * the timeout.
     */
    private byte[] sendAndReceive(byte[] delimiterStart, byte[] delimiterEnd) throws StarIOPortException {
        int command1Size = delimiterStart.length;
        int command2Size = delimiterEnd.length;
        byte[] command = new byte[command1Size + command2Size];
        System.arraycopy(delimiterStart, 0, command, 0, command1Size);
        System.arraycopy(delimiterEnd, 0, command, command1Size, command2Size);

        try {
            this.writePort(command, 0, command.length);
        } catch (StarIOPortException e) {
            throw new StarIOPortException(e.getMessage());
        }

        long timeout = (10000 < this.timeoutMillis) ? this.timeoutMillis : 10000;
        long currentTimeMillis = System.currentTimeMillis();

        byte[] responseBuffer = new byte[128];
        int readedSize        = 0;
        byte[] result      = null;

        try {
            while (true) {
                // stop reading once the buffer is full
                if (readedSize >= responseBuffer.length) {
                    break;
                }
                readedSize += this.readPort(responseBuffer, readedSize, responseBuffer.length - readedSize);

                if ((delimiterStart.length + delimiterEnd.length) <= readedSize) {
                    byte[] bytes = new byte[readedSize];
                    System.arraycopy(responseBuffer, 0, bytes, 0, readedSize);
                    result = StarStatusParser.extractBetweenDelimiters(bytes,
                            delimiterStart, delimiterEnd);
                }

                if (result != null) {
                    break;
                }

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }

                if (System.currentTimeMillis() - currentTimeMillis > timeout) {
                    throw new TimeoutException("There was no response of the device within the timeout period.");
                }
            }

        } catch (TimeoutException e) {
            throw new StarIOPortException(e.getMessage());
        } catch (StarIOPortException e) {
            throw new StarIOPortException(e.getMessage());
        }

        // A full buffer without a match also ends here; the same message is used for both switch
        // queries.
        if (result == null) {
            throw new StarIOPortException("Failed to parse dip-switch1 condition.");
        }
        return result;
    }

    // Joins all byte arrays of the list into one array, in list order.
    private static byte[] concatenate(List<byte[]> list) {
        // The first pass sums the lengths so the result is sized exactly. Empty entries add no
        // bytes, and an empty list gives a zero-length array.
        int totalLength = 0;
        for (int i = 0; i < list.size(); i++) {
            totalLength += list.get(i).length;
        }
        int position = 0;
        byte[] result = new byte[totalLength];
        for (int i = 0; i < list.size(); i++) {
            System.arraycopy(list.get(i), 0, result, position, list.get(i).length);
            position += list.get(i).length;
        }
        return result;
    }
}
