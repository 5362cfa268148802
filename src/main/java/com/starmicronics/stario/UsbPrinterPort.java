package com.starmicronics.stario;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

class UsbPrinterPort extends StarIOPort {
    private static final int[] vendorProductIds = {2, 4, 6, 10, 12, 14};
    private static final int[] printerProductIds = {1, 3, 5, 9, 11, 15, 17, 21, 23, 0x43};

    private int timeoutMillis;
    private int endCheckedTimeoutMillis;
    private String portName;
    private String portSettings;
    private UsbDevice usb;
    private DeviceFilter deviceFilter;
    private static Context context;
    private UsbManager usbManager;
    private UsbInterface usbInterface;
    private UsbDeviceConnection connection;
    private UsbEndpoint in;
    private UsbEndpoint out;
    private boolean vendorInterface;
    private String emulation = "StarLine";
    private String modelName = "";
    private String firmwareVersion = "";
    private boolean legacyModel = false;

    static boolean isUsbAddress(String portName) {
        if(portName.toUpperCase().startsWith("USB:")) {
            return true;
        } else if(portName.toUpperCase().startsWith("USBVEN:")) {
            return true;
        } else {
            return portName.toUpperCase().startsWith("USBPRN:");
        }
    }

    UsbPrinterPort(String portName, String portSettings, int timeoutMillis, Context context) throws StarIOPortException {
        this.portName = portName;
        this.portSettings = portSettings;
        this.timeoutMillis = timeoutMillis;
        this.endCheckedTimeoutMillis = timeoutMillis;
        UsbPrinterPort.context = context;
        this.usb = null;
        this.ensureConnected();
    }

    private void retrieveFirmwareInfo() throws StarIOPortException {
        byte[] command = new byte[]{'\u001b', '#', '*', '\n', '\u0000'};

        try {
            this.writePort(command, 0, command.length);
        } catch (StarIOPortException ex) {
            throw new StarIOPortException(ex.getMessage());
        }

        int timeoutMillis = this.timeoutMillis > 10000?this.timeoutMillis:10000;
        long startTime = System.currentTimeMillis();
        long responseTime = 0L;
        byte[] temp = new byte[128];
        byte[] parsingData = new byte[128];
        int dataRead = 0;
        byte[] data = null;
        byte[] STX = new byte[]{'\u001b', '#', '*', ','};
        byte[] ETX = new byte[]{'\n', '\u0000'};

        while(dataRead < temp.length) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                throw new StarIOPortException("Interrupt occurred in retieveFwInfo");
            }

            int readLen = this.readPort(parsingData, 0, parsingData.length);
            int index = StarStatusParser.statusLength(parsingData[0]);
            if(index < readLen) {
                if(temp.length < dataRead + readLen - index) {
                    throw new StarIOPortException("FirmwareInfo data length was too long");
                }

                System.arraycopy(parsingData, index, temp, dataRead, readLen - index);
                dataRead += readLen - index;
            }

            if(STX.length + ETX.length <= dataRead) {
                byte[] extractData = new byte[dataRead];
                System.arraycopy(temp, 0, extractData, 0, dataRead);
                data = StarStatusParser.extractBetweenDelimiters(extractData, STX, ETX);
            }

            if(data != null) {
                break;
            }

            responseTime = System.currentTimeMillis();
            if(responseTime - startTime > timeoutMillis) {
                throw new StarIOPortException("There was no response of the printer within the timeout period.");
            }
        }

        Map<String, String> info;
        if(data != null) {
            info = StarStatusParser.parseModelAndFirmware(data);
            modelName = info.get(StarStatusParser.PrinterInfoKey.MODEL_NAME.toString());
            firmwareVersion = info.get(StarStatusParser.PrinterInfoKey.FW_VERSION.toString());
        } else {
            throw new StarIOPortException("Failed to parse model and version");
        }
    }


    private volatile boolean permissionReceived;
    private volatile boolean permissionGranted;
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if("com.StarMicronics.StarIO.USB_PERMISSION".equals(intent.getAction())) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if(device != null) {
                        UsbPrinterPort.this.permissionGranted = true;
                    }
                } else {
                    UsbPrinterPort.this.permissionGranted = false;
                }

                UsbPrinterPort.context.unregisterReceiver(UsbPrinterPort.this.usbReceiver);
            }

            UsbPrinterPort.this.permissionReceived = true;
        }
    };

    private void ensureConnected() throws StarIOPortException {
        if(this.usb == null) {
            String address = "";
            if(this.portName.toUpperCase().startsWith("USB:")) {
                this.deviceFilter = DeviceFilter.EITHER;
            } else if(this.portName.toUpperCase().startsWith("USBVEN:")) {
                this.deviceFilter = DeviceFilter.VENDOR;
            } else if(this.portName.toUpperCase().startsWith("USBPRN:")) {
                this.deviceFilter = DeviceFilter.PRINTER;
            }

            if(hasDuplicateSerial(context)) {
                throw new StarIOPortException("USB serial number is duplicated.");
            }

            // A numeric address selects the n-th printer; anything else is matched as serial or port name
            int n = 1;
            int addressStart = this.portName.indexOf(":") + 1;
            if(this.portName.length() > addressStart) {
                String portAddress = this.portName.substring(addressStart);
                try {
                    n = 0;
                    if(this.isDigits(portAddress)) {
                        n = Integer.parseInt(portAddress);
                    }
                    if(n == 0) {
                        address = portAddress;
                    }
                } catch (NumberFormatException ex) {
                    n = 1;
                }
            }

            if(this.portSettings.toUpperCase(Locale.US).contains("ESCPOS")) {
                this.emulation = "ESCPOS";
            } else {
                this.emulation = "StarLine";
            }

            this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap deviceList = this.usbManager.getDeviceList();
            if(deviceList.isEmpty()) {
                throw new StarIOPortException("Cannot find printer");
            } else {
                Set keys = deviceList.keySet();
                String[] deviceNames = new String[keys.size()];
                keys.toArray(deviceNames);
                if(n > 0) {
                    this.usb = this.findDeviceByIndex(n, deviceNames, deviceList);
                } else {
                    this.usb = this.findDeviceByAddress(address, deviceNames, deviceList);
                }

                if(this.usb == null) {
                    throw new StarIOPortException("Cannot find star micronics printer");
                } else if(this.usb.getInterfaceCount() == 0) {
                    throw new StarIOPortException("Cannot find printer");
                } else {
                    this.usbInterface = this.usb.getInterface(0);
                    int endpointCount = this.usbInterface.getEndpointCount();

                    for(int i = 0; i < endpointCount; ++i) {
                        UsbEndpoint usbEndpoint = this.usbInterface.getEndpoint(i);
                        if(usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            this.in = usbEndpoint;
                        } else if(usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            this.out = usbEndpoint;
                        }
                    }

                    if(this.in != null && this.out != null) {
                        this.ensurePermission(this.usb);
                        boolean granted = this.usbManager.hasPermission(this.usb);
                        if(!granted) {
                            this.usb = null;
                            throw new StarIOPortException("Permission denied");
                        } else {
                            this.connection = this.usbManager.openDevice(this.usb);
                            if(this.connection == null) {
                                throw new StarIOPortException("unable to connect to printer");
                            } else {
                                boolean force = !this.vendorInterface;
                                if(!this.connection.claimInterface(this.usbInterface, force)) {
                                    this.connection.close();
                                    throw new StarIOPortException("unable to claim interface");
                                } else {
                                    if(this.usb.getProductId() == 3 || this.usb.getProductId() == 4 || this.usb.getProductId() == 5 || this.usb.getProductId() == 6) {
                                        // Read the device descriptor to check bcdDevice
                                        byte[] buffer = new byte[18];
                                        int result = this.connection.controlTransfer(128, 6, 256, 0, buffer, buffer.length, 200);
                                        if(result != 18) {
                                            this.connection.close();
                                            throw new StarIOPortException("unable to get device descriptor");
                                        }

                                        int bcdDevice = buffer[12] + (buffer[13] << 8);
                                        this.legacyModel = bcdDevice == 1 || bcdDevice == 256;
                                    }

                                }
                            }
                        }
                    } else {
                        throw new StarIOPortException("Missing usb endpiont");
                    }
                }
            }
        }
    }

    private boolean isDigits(String text) {
        for(int i = 0; i < text.length(); ++i) {
            if(!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    private boolean ensurePermission(UsbDevice usb) throws StarIOPortException {
        if(!this.usbManager.hasPermission(usb)) {
            this.permissionReceived = false;
            this.permissionGranted = false;
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.StarMicronics.StarIO.USB_PERMISSION"), 0);
            IntentFilter filter = new IntentFilter("com.StarMicronics.StarIO.USB_PERMISSION");
            context.registerReceiver(this.usbReceiver, filter);
            this.usbManager.requestPermission(usb, permissionIntent);
            boolean hasPermission = this.usbManager.hasPermission(usb);
            long startTime = System.currentTimeMillis();

            for(long responseTime = 0L; !hasPermission; hasPermission = this.usbManager.hasPermission(usb)) {
                responseTime = System.currentTimeMillis();
                if(responseTime - startTime > this.timeoutMillis) {
                    break;
                }
            }

            Calendar deadline = Calendar.getInstance();
            deadline.add(Calendar.MILLISECOND, this.timeoutMillis);

            while(!this.permissionReceived && !this.usbManager.hasPermission(usb)) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ex) {
                    throw new StarIOPortException("Firmware check firmware");
                }

                if(deadline.before(Calendar.getInstance())) {
                    break;
                }
            }

            // The receiver unregisters itself on a reply; without one it is unregistered here.
            if(!this.permissionReceived) {
                context.unregisterReceiver(this.usbReceiver);
            }

            if(this.permissionGranted) {
                while(!this.usbManager.hasPermission(usb)) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ex) {
                        throw new StarIOPortException("Firmware check firmware");
                    }
                }
            }

            return this.usbManager.hasPermission(usb);
        } else {
            return true;
        }
    }

    private UsbDevice findDeviceByAddress(String deviceName, String[] deviceNameList, HashMap<String, UsbDevice> deviceList) throws StarIOPortException {
        for(int i = 0; i < deviceNameList.length; ++i) {
            UsbDevice device = deviceList.get(deviceNameList[i]);
            if(device.getVendorId() == 1305 && (this.deviceFilter == DeviceFilter.EITHER || this.deviceFilter == DeviceFilter.PRINTER)) {
                for(int j = 0; j < printerProductIds.length; ++j) {
                    if(printerProductIds[j] == device.getProductId()) {
                        if(!this.ensurePermission(device)) {
                            continue;
                        }

                        if(device.getInterfaceCount() > 0) {
                            UsbInterface deviceInterface = device.getInterface(0);
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                UsbDeviceConnection deviceConnection = this.usbManager.openDevice(device);
                                boolean force = true;
                                deviceConnection.claimInterface(deviceInterface, force);
                                byte[] response = new byte[257];
                                int receiveSize = deviceConnection.controlTransfer(161, 0, 0, 0, response, response.length, 200);
                                deviceConnection.releaseInterface(deviceInterface);
                                deviceConnection.close();
                                String deviceId = "";

                                for(int k = 2; k < receiveSize; ++k) {
                                    char value = (char)response[k];
                                    deviceId = deviceId + value;
                                }

                                HashMap systemDeviceList = listSysfsDevices();
                                int devNum = getDeviceNumber(device);
                                Iterator iterator = systemDeviceList.keySet().iterator();

                                while(iterator.hasNext()) {
                                    String key = (String)iterator.next();
                                    HashMap entry = (HashMap)systemDeviceList.get(key);
                                    if(devNum == Integer.parseInt((String)entry.get("devnum"))) {
                                        String serial = (String)entry.get("serial");
                                        if(serial.length() != 0 && deviceName.contains(serial)) {
                                            this.vendorInterface = false;
                                            return device;
                                        }
                                    }
                                }

                                if(!deviceName.startsWith("SN:") && deviceId.contains(deviceName)) {
                                    this.vendorInterface = false;
                                    return device;
                                } else {
                                    try {
                                        HashMap sysfsDevices = listSysfsDevices();
                                        HashMap addressEntry = (HashMap)sysfsDevices.get(deviceName);
                                        int entryDevNum = Integer.parseInt((String)addressEntry.get("devnum"));
                                        if(getDeviceNumber(device) == entryDevNum) {
                                            this.vendorInterface = false;
                                            return device;
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            } else {
                                String serialNumber = device.getSerialNumber();
                                String usbPortName = toUsbPortName(device.getDeviceName());
                                int prefixLength = "SN:".length();
                                String serialPart = deviceName.substring(prefixLength);
                                if(serialPart.equals(serialNumber)) {
                                    this.vendorInterface = false;
                                    return device;
                                }

                                if(deviceName.equals(serialNumber)) {
                                    this.vendorInterface = false;
                                    return device;
                                }

                                if(deviceName.equals(usbPortName)) {
                                    this.vendorInterface = false;
                                    return device;
                                }
                            }
                        }
                    }
                }
            }

            if(device.getVendorId() == 1305 && (this.deviceFilter == DeviceFilter.EITHER || this.deviceFilter == DeviceFilter.VENDOR)) {
                for(int j = 0; j < vendorProductIds.length; ++j) {
                    if(vendorProductIds[j] == device.getProductId()) {
                        if(!this.ensurePermission(device)) {
                            continue;
                        }

                        if(device.getInterfaceCount() > 0) {
                            UsbInterface deviceInterface = device.getInterface(0);
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                UsbDeviceConnection deviceConnection = this.usbManager.openDevice(device);
                                boolean force = true;
                                deviceConnection.claimInterface(deviceInterface, force);
                                byte[] response = new byte[257];
                                int receiveSize = deviceConnection.controlTransfer(192, 0, 0, 0, response, response.length, 200);
                                deviceConnection.releaseInterface(deviceInterface);
                                deviceConnection.close();
                                String deviceId = "";

                                for(int k = 2; k < receiveSize; ++k) {
                                    char value = (char)response[k];
                                    deviceId = deviceId + value;
                                }

                                HashMap systemDeviceList = listSysfsDevices();
                                int devNum = getDeviceNumber(device);
                                Iterator iterator = systemDeviceList.keySet().iterator();

                                while(iterator.hasNext()) {
                                    String key = (String)iterator.next();
                                    HashMap entry = (HashMap)systemDeviceList.get(key);
                                    if(devNum == Integer.parseInt((String)entry.get("devnum"))) {
                                        String serial = (String)entry.get("serial");
                                        if(serial.length() != 0 && deviceName.contains((String)entry.get("serial"))) {
                                            this.vendorInterface = true;
                                            return device;
                                        }
                                    }
                                }

                                if(!deviceName.startsWith("SN:") && deviceId.contains(deviceName)) {
                                    this.vendorInterface = true;
                                    return device;
                                } else {
                                    try {
                                        HashMap sysfsDevices = listSysfsDevices();
                                        HashMap addressEntry = (HashMap)sysfsDevices.get(deviceName);
                                        int entryDevNum = Integer.parseInt((String)addressEntry.get("devnum"));
                                        if(getDeviceNumber(device) == entryDevNum) {
                                            this.vendorInterface = true;
                                            return device;
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            } else {
                                String serialNumber = device.getSerialNumber();
                                String usbPortName = toUsbPortName(device.getDeviceName());
                                int prefixLength = "SN:".length();
                                String serialPart = deviceName.substring(prefixLength);
                                if(serialPart.equals(serialNumber)) {
                                    this.vendorInterface = true;
                                    return device;
                                }

                                if(deviceName.equals(serialNumber)) {
                                    this.vendorInterface = true;
                                    return device;
                                }

                                if(deviceName.equals(usbPortName)) {
                                    this.vendorInterface = true;
                                    return device;
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    private UsbDevice findDeviceByIndex(int index, String[] deviceNameList, HashMap<String, UsbDevice> deviceList) {
        int found = 0;

        for(int i = 0; i < deviceNameList.length; ++i) {
            UsbDevice device = deviceList.get(deviceNameList[i]);
            if(device.getVendorId() == 1305) {
                if(this.deviceFilter == DeviceFilter.EITHER || this.deviceFilter == DeviceFilter.PRINTER) {
                    for(int j = 0; j < printerProductIds.length; ++j) {
                        if(printerProductIds[j] == device.getProductId()) {
                            ++found;
                        }

                        if(found == index) {
                            this.vendorInterface = false;
                            return device;
                        }
                    }
                }

                if(this.deviceFilter == DeviceFilter.EITHER || this.deviceFilter == DeviceFilter.VENDOR) {
                    for(int j = 0; j < vendorProductIds.length; ++j) {
                        if(vendorProductIds[j] == device.getProductId()) {
                            ++found;
                        }

                        if(found == index) {
                            this.vendorInterface = true;
                            return device;
                        }
                    }
                }
            }
        }

        return null;
    }

    @Override
    public void writePort(byte[] writeBuffer, int offset, int size) throws StarIOPortException {
        this.ensureConnected();
        byte[] buffer = new byte[size];

        for(int i = 0; i < size; ++i) {
            buffer[i] = writeBuffer[i + offset];
        }

        int written = 0;
        int length = buffer.length;

        while(written < length) {
            int transferred = this.connection.bulkTransfer(this.out, buffer, buffer.length, this.timeoutMillis);
            if(transferred == 0) {
                break;
            }

            if(transferred < 0) {
                throw new StarIOPortException("unable to claim write");
            }

            written += transferred;
            buffer = new byte[size - written];

            for(int i = 0; i < buffer.length; ++i) {
                buffer[i] = writeBuffer[i + offset + written];
            }
        }

    }

    @Override
    public int readPort(byte[] readBuffer, int offset, int size) throws StarIOPortException {
        this.ensureConnected();
        int received = -1;
        byte[] available = new byte[2];
        if(this.vendorInterface) {
            this.connection.controlTransfer(192, 3, size, 0, available, available.length, this.timeoutMillis);
            if(available[0] == 0 && available[1] == 0) {
                return 0;
            }
        }

        if(offset == 0) {
            received = this.connection.bulkTransfer(this.in, readBuffer, readBuffer.length, this.timeoutMillis);
            if(received < 0) {
                received = 0;
            }
        } else {
            int partLength = readBuffer.length - offset;
            byte[] part = new byte[partLength];
            received = this.connection.bulkTransfer(this.in, part, part.length, this.timeoutMillis);

            for(int i = 0; i < received; ++i) {
                readBuffer[offset + i] = part[i];
            }
        }

        return received;
    }

    @Override
    protected void closePort() throws StarIOPortException {
        if(this.connection != null) {
            this.connection.releaseInterface(this.usbInterface);
            this.connection.close();
        }

        this.usb = null;
        this.usbInterface = null;
        this.connection = null;
    }

    @Override
    public StarPrinterStatus retreiveStatus() throws StarIOPortException {
        this.ensureConnected();
        StarPrinterStatus status = new StarPrinterStatus();
        if("StarLine".equals(this.emulation)) {
            byte[] discard = new byte[100];
            this.readPort(discard, 0, discard.length);
            status.rawLength = this.readPort(status.raw, 0, status.raw.length);
            if(status.rawLength >= 7) {
                StarStatusParser.parseFullStatus(status);
                return status;
            } else {
                byte[] command = new byte[]{'\u001b', '\u001e', 'a', 2};
                this.writePort(command, 0, command.length);
                long startTime = System.currentTimeMillis();
                // The first complete status after the request is skipped
                boolean firstCall = true;

                do {
                    status.rawLength = this.readPort(status.raw, 0, status.raw.length);
                    if(status.rawLength >= 7) {
                        if(firstCall) {
                            firstCall = false;
                        } else {
                            StarStatusParser.parseFullStatus(status);
                            return status;
                        }
                    }
                } while(3000L >= System.currentTimeMillis() - startTime);

                throw new StarIOPortException("unable to read status");
            }
        } else if("ESCPOS".equals(this.emulation)) {
            long startTime = System.currentTimeMillis();
            byte[] command = new byte[]{'\u001b', '\u001d', 3, 4, 0, 0};
            this.writePort(command, 0, command.length);
            command = new byte[]{'\u0010', 4, 1};
            this.writePort(command, 0, command.length);

            while(true) {
                status.rawLength = this.readWithoutAutoStatus(status.raw, 0, status.raw.length);
                if(status.rawLength < 1 || (status.raw[0] & 147) != 18) {
                    if(3000L < System.currentTimeMillis() - startTime) {
                        throw new StarIOPortException("There was no response of the printer within the timeout period.");
                    }

                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException ex) {
                    }
                    continue;
                }

                boolean offline = false;
                StarStatusParser.parseStatusByName(status, "Online/CashDrawer");
                boolean compulsionSwitch = status.compulsionSwitch;
                offline = status.offline;
                command = new byte[]{'\u0010', 4, 2};
                this.writePort(command, 0, command.length);

                while(true) {
                    status.rawLength = this.readWithoutAutoStatus(status.raw, 0, status.raw.length);
                    if(status.rawLength < 1 || (status.raw[0] & 147) != 18) {
                        if(3000L < System.currentTimeMillis() - startTime) {
                            throw new StarIOPortException("There was no response of the printer within the timeout period.");
                        }

                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException ex) {
                        }
                        continue;
                    }

                    StarStatusParser.parseStatusByName(status, "CoverOpen");
                    boolean coverOpen = status.coverOpen;
                    offline = offline || status.offline;
                    command = new byte[]{'\u0010', 4, 4};
                    this.writePort(command, 0, command.length);

                    while(true) {
                        status.rawLength = this.readWithoutAutoStatus(status.raw, 0, status.raw.length);
                        if(status.rawLength < 1 || (status.raw[0] & 147) != 18) {
                            if(3000L < System.currentTimeMillis() - startTime) {
                                throw new StarIOPortException("There was no response of the printer within the timeout period.");
                            }

                            try {
                                Thread.sleep(10L);
                            } catch (InterruptedException ex) {
                            }
                            continue;
                        }

                        StarStatusParser.parseStatusByName(status, "PaperEmpty");
                        offline = offline || status.offline;
                        status.compulsionSwitch = compulsionSwitch;
                        status.coverOpen = coverOpen;
                        status.offline = offline;
                        return status;
                    }
                }
            }
        } else {
            return status;
        }
    }

    @Override
    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        try {
            StarPrinterStatus status = this.retreiveStatus();
            if(status.offline) {
                throw new StarIOPortException("Printer is offline");
            } else if("StarLine".equals(this.emulation) && !status.etbAvailable) {
                throw new StarIOPortException("Checked block is not available for this printer");
            } else {
                byte[] command;
                if("StarLine".equals(this.emulation)) {
                    command = new byte[]{'\u001b', '*', 'r', 'B', '\u001b', '\u001d', 3, 4, 0, 0};
                } else {
                    command = new byte[]{'\u001b', '\u001d', 3, 4, 0, 0};
                }

                this.writePort(command, 0, command.length);
                command = null;
                if("StarLine".equals(this.emulation)) {
                    command = new byte[]{'\u001b', '\u001e', 'E', 0};
                } else if("ESCPOS".equals(this.emulation)) {
                    command = new byte[]{'\u001b', '\u001d', 3, 2, 0, 0};
                }

                this.writePort(command, 0, command.length);
                int timeLimit = this.timeoutMillis > 10000?this.timeoutMillis:10000;
                long startTime = System.currentTimeMillis();
                long responseTime = 0L;
                if("StarLine".equals(this.emulation)) {
                    command = new byte[]{23};
                    this.writePort(command, 0, command.length);

                    do {
                        status = this.retreiveStatus();
                        if(status.offline) {
                            throw new StarIOPortException("Printer is offline");
                        }

                        if(status.etbCounter == 1) {
                            command = new byte[]{'\u001b', '\u001d', 3, 3, 0, 0};
                            this.writePort(command, 0, command.length);
                            return status;
                        }

                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }

                        responseTime = System.currentTimeMillis();
                    } while(responseTime - startTime <= timeLimit);

                    throw new TimeoutException("There was no response of the printer within the timeout period.");
                } else {
                    command = new byte[]{'\u001b', '\u001d', 3, 0, 0, 0};
                    this.writePort(command, 0, command.length);
                    boolean blockStarted = false;

                    while(true) {
                        byte[] response = new byte[64];
                        command = new byte[]{'\u0010', 4, 1};
                        this.writePort(command, 0, command.length);
                        int available = 0;

                        while(available == 0) {
                            available = this.readWithoutAutoStatus(response, 0, response.length);
                            responseTime = System.currentTimeMillis();
                            if(responseTime - startTime > timeLimit) {
                                throw new TimeoutException("There was no response of the printer within the timeout period.");
                            }

                            try {
                                Thread.sleep(10L);
                            } catch (InterruptedException ex) {
                            }
                        }

                        if(available >= 8 && this.getBlockCounter(response) == 0) {
                            blockStarted = true;
                            if(available >= 9) {
                                if(this.getLastStatusByte(response) != 0) {
                                    break;
                                }
                            } else {
                                available = 0;
                                while(available == 0) {
                                    response = new byte[64];
                                    available = this.readWithoutAutoStatus(response, 0, response.length);
                                    responseTime = System.currentTimeMillis();
                                    if(responseTime - startTime > timeLimit) {
                                        throw new TimeoutException("There was no response of the printer within the timeout period.");
                                    }

                                    try {
                                        Thread.sleep(10L);
                                    } catch (InterruptedException ex) {
                                    }
                                }
                            }
                        }

                        if(available >= 1 && available < 8) {
                            byte statusByte = this.getLastStatusByte(response);
                            if(statusByte != 0 && (statusByte & 8) == 8) {
                                throw new StarIOPortException("Printer is offline");
                            }

                            if(blockStarted) {
                                break;
                            }
                        }

                        responseTime = System.currentTimeMillis();
                        if(responseTime - startTime > timeLimit) {
                            throw new TimeoutException("There was no response of the printer within the timeout period.");
                        }

                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException ex) {
                        }
                    }

                    status = this.retreiveStatus();
                    command = new byte[]{'\u001b', '\u001d', 3, 3, 0, 0};
                    this.writePort(command, 0, command.length);
                    return status;
                }
            }
        } catch (TimeoutException ex) {
            throw new StarIOPortException(ex.getMessage());
        }
    }

    @Override
    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        try {
            byte[] command = null;
            if("StarLine".equals(this.emulation)) {
                command = new byte[]{23};
            } else if("ESCPOS".equals(this.emulation)) {
                command = new byte[]{'\u001b', '\u001d', 3, 1, 0, 0};
            }

            this.writePort(command, 0, command.length);
            command = new byte[]{'\u001b', '\u001d', 3, 4, 0, 0};
            this.writePort(command, 0, command.length);
            int timeLimit = this.endCheckedTimeoutMillis > 10000?this.endCheckedTimeoutMillis:10000;
            long startTime = System.currentTimeMillis();
            long responseTime = 0L;
            if("StarLine".equals(this.emulation)) {
                this.retreiveStatus();

                do {
                    StarPrinterStatus status = this.retreiveStatus();
                    if(status.offline) {
                        return status;
                    }

                    if(status.etbCounter == 2) {
                        return status;
                    }

                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }

                    responseTime = System.currentTimeMillis();
                } while(responseTime - startTime <= timeLimit);

                throw new TimeoutException("There was no response of the printer within the timeout period.");
            } else {
                boolean blockEnded = false;

                while(true) {
                    byte[] response = new byte[64];
                    command = new byte[]{'\u0010', 4, 1};
                    this.writePort(command, 0, command.length);
                    int available = 0;

                    while(available == 0) {
                        available = this.readWithoutAutoStatus(response, 0, response.length);
                        responseTime = System.currentTimeMillis();
                        if(responseTime - startTime > timeLimit) {
                            throw new TimeoutException("There was no response of the printer within the timeout period.");
                        }

                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException ex) {
                        }
                    }

                    if(available >= 8 && this.getBlockCounter(response) > 0) {
                        blockEnded = true;
                        if(available >= 9) {
                            if(this.getLastStatusByte(response) != 0) {
                                break;
                            }
                        } else {
                            available = 0;
                            while(available == 0) {
                                response = new byte[64];
                                available = this.readWithoutAutoStatus(response, 0, response.length);

                                try {
                                    Thread.sleep(10L);
                                } catch (InterruptedException ex) {
                                }

                                responseTime = System.currentTimeMillis();
                                if(responseTime - startTime > timeLimit) {
                                    throw new TimeoutException("There was no response of the printer within the timeout period.");
                                }
                            }
                        }
                    }

                    if(available >= 1 && available < 8) {
                        byte statusByte = this.getLastStatusByte(response);
                        if(statusByte != 0 && (statusByte & 8) == 8 || blockEnded) {
                            break;
                        }
                    }

                    responseTime = System.currentTimeMillis();
                    if(responseTime - startTime > timeLimit) {
                        throw new TimeoutException("There was no response of the printer within the timeout period.");
                    }

                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException ex) {
                    }
                }

                return this.retreiveStatus();
            }
        } catch (TimeoutException ex) {
            throw new StarIOPortException(ex.getMessage());
        } catch (StarIOPortException ex) {
            throw new StarIOPortException("can not write to printer");
        }
    }

    // Reads from the port and drops 4-byte automatic status messages
    private int readWithoutAutoStatus(byte[] receivedData, int beginIndex, int receivedDataPartLength) throws StarIOPortException {
        byte[] receivedDataPart = new byte[receivedDataPartLength];
        int receivedPartLength = receivedDataPart.length;
        receivedPartLength = this.readPort(receivedDataPart, beginIndex, receivedPartLength);
        int outIndex = 0;
        int copied = 0;

        while(outIndex < receivedPartLength) {
            if(receivedPartLength - outIndex < 4 || (receivedDataPart[outIndex] & 147) != 16 || (receivedDataPart[outIndex + 1] & 144) != 0 || (receivedDataPart[outIndex + 2] & 144) != 0 || (receivedDataPart[outIndex + 3] & 144) != 0) {
                receivedData[beginIndex + copied] = receivedDataPart[outIndex];
                ++outIndex;
                ++copied;
            } else {
                outIndex += 4;
            }
        }

        return copied;
    }

    // Returns the byte at offset 6 of the first ESC GS 3 sequence, or -1 if there is none
    private int getBlockCounter(byte[] receivedData) {
        int i = 0;

        for(int limit = receivedData.length - 6; i < limit; ++i) {
            if(receivedData[i] == 27 && receivedData[i + 1] == 29 && receivedData[i + 2] == 3) {
                return receivedData[i + 6];
            }
        }

        return -1;
    }

    // Returns the last status byte outside ESC GS 3 sequences, or 0 if there is none
    private byte getLastStatusByte(byte[] receivedData) {
        byte[] data = receivedData.clone();

        int i;
        int j;
        for(i = 0; i < data.length; ++i) {
            if(data[i] == 27 && data[i + 1] == 29 && data[i + 2] == 3) {
                for(j = i; j < i + 8; ++j) {
                    data[j] = 0;
                }

                i += 8;
            }
        }

        for(i = data.length - 1; i >= 0; --i) {
            if((data[i] & 147) == 18) {
                return data[i];
            }
        }

        return 0;
    }

    @Override
    public void setEndCheckedBlockTimeoutMillis(int milliseconds) {
        this.endCheckedTimeoutMillis = milliseconds;
    }

    @Override
    public Map<String, String> getFirmwareInformation() throws StarIOPortException {
        StarPrinterStatus status = this.retreiveStatus();
        if(status.offline) {
            throw new StarIOPortException("printer is offline.");
        } else {
            HashMap returnValue = new HashMap();
            if(this.legacyModel) {
                this.modelName = "TSP100";
                this.firmwareVersion = "";
            } else {
                this.retrieveFirmwareInfo();
            }

            returnValue.put("ModelName", this.modelName);
            returnValue.put("FirmwareVersion", this.firmwareVersion);
            return returnValue;
        }
    }

    @Override
    public Map<String, Boolean> getDipSwitchInformation() throws StarIOPortException {
        throw new StarIOPortException("This model is not supported this method.");
    }

    private static boolean hasDuplicateSerial(Context context) {
        boolean match = false;
        ArrayList serialArray = new ArrayList();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
            HashMap devices = manager.getDeviceList();
            Iterator iterator = devices.values().iterator();

            while(iterator.hasNext()) {
                UsbDevice device = (UsbDevice)iterator.next();
                String serialNumber = device.getSerialNumber();
                if(serialNumber == null || device.getVendorId() != 1305) {
                    continue;
                }

                serialArray.add(serialNumber);
            }
        } else {
            HashMap systemDeviceList = listSysfsDevices();
            Iterator iterator = systemDeviceList.values().iterator();

            while(iterator.hasNext()) {
                HashMap entry = (HashMap)iterator.next();
                serialArray.add(entry.get("serial"));
            }
        }

        for(int it = 0; it < serialArray.size(); ++it) {
            if(!((String)serialArray.get(it)).isEmpty()) {
                for(int it2 = it + 1; it2 < serialArray.size(); ++it2) {
                    if(((String)serialArray.get(it)).equals(serialArray.get(it2))) {
                        match = true;
                    }
                }
            }
        }

        return match;
    }

    public static ArrayList<PortInfo> enumeratePorts(Context context) throws StarIOPortException {
        if(hasDuplicateSerial(context)) {
            throw new StarIOPortException("USB serial number is duplicated.");
        } else {
            ArrayList portList = new ArrayList();
            UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
            HashMap deviceList = manager.getDeviceList();
            if(deviceList.isEmpty()) {
                throw new StarIOPortException("Cannot find printer");
            } else {
                Iterator iterator = deviceList.values().iterator();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    while(iterator.hasNext()) {
                        UsbDevice device = (UsbDevice)iterator.next();
                        if(device.getInterfaceCount() != 0 && device.getVendorId() == 1305) {
                            String portName;
                            if(device.getSerialNumber() != null) {
                                portName = "USB:SN:" + device.getSerialNumber();
                                portList.add(new PortInfo(portName, "", device.getProductName(), " SN:" + device.getSerialNumber()));
                            } else {
                                portName = toUsbPortName(device.getDeviceName());
                                if(portName != null) {
                                    portList.add(new PortInfo("USB:" + portName, "", device.getProductName(), " SN:" + device.getSerialNumber()));
                                }
                            }
                        }
                    }
                } else {
                    HashMap systemDeviceList = listSysfsDevices();

                    while(iterator.hasNext()) {
                        UsbDevice device = (UsbDevice)iterator.next();
                        if(device.getInterfaceCount() != 0 && device.getVendorId() == 1305) {
                            int devNum = getDeviceNumber(device);
                            Iterator keys = systemDeviceList.keySet().iterator();

                            while(keys.hasNext()) {
                                String name = (String)keys.next();
                                HashMap entry = (HashMap)systemDeviceList.get(name);
                                if(devNum == Integer.parseInt((String)entry.get("devnum"))) {
                                    String key;
                                    if(!((String)entry.get("serial")).isEmpty()) {
                                        key = "USB:SN:" + (String)entry.get("serial");
                                        portList.add(new PortInfo(key, "", (String)entry.get("product"), " SN:" + (String)entry.get("serial")));
                                    } else {
                                        key = "USB:" + (String)entry.get("USBPort");
                                        portList.add(new PortInfo(key, "", (String)entry.get("product"), " SN:" + (String)entry.get("serial")));
                                    }
                                }
                            }
                        }
                    }
                }

                return portList;
            }
        }
    }

    // Turns "/dev/bus/usb/BBB/DDD" into "B-D" without leading zeros
    private static String toUsbPortName(String deviceName) {
        if(!deviceName.startsWith("/dev/bus/usb/")) {
            return null;
        } else {
            String[] path = deviceName.substring("/dev/bus/usb/".length()).split("/");
            String bus = path[0];
            String device = path[1];
            bus = bus.replaceFirst("^0+", "");
            device = device.replaceFirst("^0+", "");
            return bus != null && device != null?bus + "-" + device:null;
        }
    }

    private static int getDeviceNumber(UsbDevice device) {
        int index = device.getDeviceName().lastIndexOf("/") + 1;
        return Integer.parseInt(device.getDeviceName().substring(index, index + 3));
    }

    private static HashMap<String, HashMap<String, String>> listSysfsDevices() {
        HashMap deviceList = new HashMap();
        File f = new File("/sys/bus/usb/devices/");
        File[] files = f.listFiles();
        int count = files.length;

        for(int index = 0; index < count; ++index) {
            File dir = files[index];
            HashMap port = new HashMap();
            if(!".".equals(dir.getName()) && !"..".equals(dir.getName())) {
                String location = dir.getAbsolutePath() + File.separator;
                String busn = readSysfsFile(location + "busnum");
                String devn = readSysfsFile(location + "devnum");
                String idp = readSysfsFile(location + "idProduct");
                String product = readSysfsFile(location + "product");
                String serial = readSysfsFile(location + "serial");
                String idv = readSysfsFile(location + "idVendor");
                if(idv.contains("0519")) {
                    String uport = dir.getName();
                    port.put("busnum", busn);
                    port.put("devnum", devn);
                    port.put("serial", serial);
                    port.put("idProduct", idp);
                    port.put("idVendor", idv);
                    port.put("product", product);
                    port.put("parentPath", location);
                    port.put("USBPort", uport);
                    deviceList.put(uport, port);
                }
            }
        }

        return deviceList;
    }

    private static String readSysfsFile(String file) {
        File f = new File(file);
        if(!f.exists()) {
            return "";
        } else if(f.isDirectory()) {
            return "";
        } else {
            StringBuffer output = new StringBuffer(1000);
            int length;

            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));

                char[] buffer;
                for(buffer = new char[1024]; (length = reader.read(buffer)) != -1; buffer = new char[1024]) {
                    output.append(String.valueOf(buffer, 0, length));
                }

                reader.close();
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                return "";
            } catch (IOException ex) {
                ex.printStackTrace();
                return "";
            }

            String content = output.toString();
            if(content == null) {
                content = "";
            }

            return content.trim();
        }
    }

    private enum DeviceFilter {
        PRINTER,
        VENDOR,
        EITHER
    }
}
