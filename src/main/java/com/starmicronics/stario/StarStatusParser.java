/*
 * Decodes printer replies into values a caller can use: status bytes into the flag fields of
 * StarPrinterStatus, model and firmware text into string maps, and two DIP switch bytes into named
 * booleans. It also computes an end-check timeout and hands out fixed command byte arrays. Every
 * method is static and the class keeps no state of its own. The status parsers read the raw buffer
 * of the StarPrinterStatus passed in and write its flags, so the caller must fill raw before
 * calling one. Each parser assumes its own byte layout: one byte, three bytes, nine bytes, or a
 * one-byte rule picked by name.
 */
package com.starmicronics.stario;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

class StarStatusParser {
    /**
     * Maps the odd header codes 15 and 33..47 to status lengths 7..15 in order. Every other code,
     * including negative bytes, maps to 0.
     */
    static int statusLength(byte b) {
        switch (b) {
        case 15:
            return 7;
        case 33:
            return 8;
        case 35:
            return 9;
        case 37:
            return 10;
        case 39:
            return 11;
        case 41:
            return 12;
        case 43:
            return 13;
        case 45:
            return 14;
        case 47:
            return 15;
        default:
            return 0;
        }
    }

    // Scans for the sequence 1B 1D 03 (00|01) 00 00 01; returns 1 when found.
    static int matchesReplyHeader(byte[] replyPrefix) {
        // state counts how many header bytes have matched so far, from 0 to 6; status stays 0
        // unless the final 0x01 arrives while state is 6.
        int state = 0;
        int status = 0;

        for (int i = 0; i < replyPrefix.length; i++) {
            // While waiting for the first header byte, even bytes are skipped; 0x1b is odd, so it
            // gets through to the tests below.
            if (0 == state && 0 == (replyPrefix[i] & (byte)0x1)) {
                continue;
            }

            if ((byte)0x1b == replyPrefix[i] && 0 == state) {
                state = 1;
            }
            else if ((byte)0x1d == replyPrefix[i] && 1 == state) {
                state = 2;
            }
            else if ((byte)0x03 == replyPrefix[i] && 2 == state) {
                state = 3;
            }
            else if (((byte)0x00 == replyPrefix[i] || (byte)0x01 == replyPrefix[i]) && 3 == state) {
                state = 4;
            }
            else if ((byte)0x00 == replyPrefix[i] && 4 == state) {
                state = 5;
            }
            else if ((byte)0x00 == replyPrefix[i] && 5 == state) {
                state = 6;
            }
            else if ((byte)0x01 == replyPrefix[i] && 6 == state) {
                status = 1;

                break;
            }
            else if (0 == state) {
                status = 0;

                break;
            }
            else {
                // A mismatch mid-sequence resets to 0 without retesting this byte as a new start;
                // for 1B 1D 1B 1D, the second 1B resets, then 1D in state 0 is odd and stops the
                // scan with 0.
                state = 0;
            }
        }

        // An empty array, or a header cut off by the end of the array, also returns 0.
        return status;
    }

    /**
     * Clears every flag, forces rawLength to 1, then reads only raw[0] under the rule named by
     * statusName. An unrecognised name leaves everything cleared. statusName must not be null.
     */
    static void parseStatusByName(StarPrinterStatus status, String statusName) {
        status.rawLength                = 1;
        status.blackMarkError           = false;
        status.compulsionSwitch         = false;
        status.coverOpen                = false;
        status.cutterError              = false;
        status.etbAvailable             = false;
        status.etbCounter               = 0;
        status.headThermistorError      = false;
        status.headUpError              = false;
        status.mechError                = false;
        status.offline                  = false;
        status.overTemp                 = false;
        status.pageModeCmdError         = false;
        status.peelerPaperPresent       = false;
        status.presenterPaperJamError   = false;
        status.presenterPaperPresent    = false;
        status.presenterState           = 0;
        status.receiptBlackMarkDetection = false;
        status.receiptPaperEmpty        = false;
        status.receiptPaperNearEmptyInner = false;
        status.receiptPaperNearEmptyOuter = false;
        status.receiveBufferOverflow    = false;
        status.slipBOF                  = false;
        status.slipCOF                  = false;
        status.slipTOF                  = false;
        status.slipPaperPresent         = false;
        status.stackerFull              = false;
        status.unrecoverableError       = false;
        status.validationPaperPresent   = false;
        status.voltageError             = false;

        // The branches are exclusive and the first matching name wins; PaperEmpty needs both 0x20
        // and 0x40 set, so raw[0] = 0x40 leaves every flag cleared.
        if (true == statusName.equals("PaperEmpty") && (status.raw[0] & 0x60) == 0x60) {
            status.offline          = true;
            status.receiptPaperEmpty = true;
        }
        else if (true == statusName.equals("CoverOpen") && (status.raw[0] & 0x4) == 0x4) {
            status.offline  = true;
            status.coverOpen = true;
        }
        else if (true == statusName.equals("Online/CashDrawer")) {
            // The two bits are tested independently, so raw[0] = 0x0C sets both offline and
            // compulsionSwitch.
            if ((status.raw[0] & 0x8) == 0x8) {
                status.offline = true;
            }

            if ((status.raw[0] & 0x4) == 0x4) {
                status.compulsionSwitch = true;
            }
        }
    }

    /**
     * Clears every flag, then reads raw[0] and raw[2], so raw must hold at least three bytes;
     * rawLength is left as it is, unlike parseStatusBasic and parseStatusByName.
     */
    static void parseStatusFlags(StarPrinterStatus status) {
        status.blackMarkError             = false;
        status.compulsionSwitch           = false;
        status.coverOpen                  = false;
        status.cutterError                = false;
        status.etbAvailable               = false;
        status.etbCounter                 = 0;
        status.headThermistorError        = false;
        status.headUpError                = false;
        status.mechError                  = false;
        status.offline                    = false;
        status.overTemp                   = false;
        status.pageModeCmdError           = false;
        status.peelerPaperPresent         = false;
        status.presenterPaperJamError     = false;
        status.presenterPaperPresent      = false;
        status.presenterState             = 0;
        status.receiptBlackMarkDetection  = false;
        status.receiptPaperEmpty          = false;
        status.receiptPaperNearEmptyInner = false;
        status.receiptPaperNearEmptyOuter = false;
        status.receiveBufferOverflow      = false;
        status.slipBOF                    = false;
        status.slipCOF                    = false;
        status.slipTOF                    = false;
        status.slipPaperPresent           = false;
        status.stackerFull                = false;
        status.unrecoverableError         = false;
        status.validationPaperPresent     = false;
        status.voltageError               = false;

        if ((status.raw[0] & 0x08) == 0x08) {
            status.offline = true;
        }

        if ((status.raw[0] & 0x04) == 0x04) {
            status.compulsionSwitch = true;
        }

        if ((status.raw[0] & 0x20) == 0x20) {
            status.coverOpen = true;
        }

        // Both 0x04 and 0x08 of raw[2] must be set; 0x08 alone leaves receiptPaperEmpty false.
        if ((status.raw[2] & 0x0c) == 0x0c) {
            status.receiptPaperEmpty = true;
        }
    }

    /**
     * Decodes a one-byte layout in which bit 0 means paper empty, bit 2 black mark detection and
     * bit 1 cover open, each also forcing offline; raw[0] = 0x05 sets offline, receiptPaperEmpty
     * and receiptBlackMarkDetection, and bits above 2 are ignored.
     */
    static void parseStatusBasic(StarPrinterStatus status) {
        status.rawLength                  = 1;
        status.blackMarkError             = false;
        status.compulsionSwitch           = false;
        status.coverOpen                  = false;
        status.cutterError                = false;
        status.etbAvailable               = false;
        status.etbCounter                 = 0;
        status.headThermistorError        = false;
        status.headUpError                = false;
        status.mechError                  = false;
        status.offline                    = false;
        status.overTemp                   = false;
        status.pageModeCmdError           = false;
        status.peelerPaperPresent         = false;
        status.presenterPaperJamError     = false;
        status.presenterPaperPresent      = false;
        status.presenterState             = 0;
        status.receiptBlackMarkDetection  = false;
        status.receiptPaperEmpty          = false;
        status.receiptPaperNearEmptyInner = false;
        status.receiptPaperNearEmptyOuter = false;
        status.receiveBufferOverflow      = false;
        status.slipBOF                    = false;
        status.slipCOF                    = false;
        status.slipTOF                    = false;
        status.slipPaperPresent           = false;
        status.stackerFull                = false;
        status.unrecoverableError         = false;
        status.validationPaperPresent     = false;
        status.voltageError               = false;

        if ((status.raw[0] & 0x1) == 0x1) {
            status.offline           = true;
            status.receiptPaperEmpty = true;
        }

        if ((status.raw[0] & 0x4) == 0x4) {
            status.offline                  = true;
            status.receiptBlackMarkDetection = true;
        }

        if ((status.raw[0] & 0x2) == 0x2) {
            status.offline  = true;
            status.coverOpen = true;
        }
    }

    /**
     * Assigns each flag straight from raw[2] to raw[8] instead of clearing first, so raw needs
     * nine bytes even when rawLength is smaller; etbAvailable only reports whether rawLength
     * reached 9.
     */
    static void parseFullStatus(StarPrinterStatus status) {
        status.coverOpen = (status.raw[2] & 0x20) != 0;
        status.offline   = (status.raw[2] & 0x08) != 0;
        status.compulsionSwitch = (status.raw[2] & 0x04) != 0;
        status.overTemp             = (status.raw[3] & 0x40) != 0;
        status.unrecoverableError   = (status.raw[3] & 0x20) != 0;
        status.cutterError          = (status.raw[3] & 0x08) != 0;
        status.mechError            = (status.raw[3] & 0x04) != 0;
        status.headThermistorError  = (status.raw[3] & 0x04) != 0;
        status.receiveBufferOverflow = (status.raw[4] & 0x40) != 0;
        status.pageModeCmdError     = (status.raw[4] & 0x20) != 0;
        status.blackMarkError       = (status.raw[4] & 0x08) != 0;
        status.presenterPaperJamError = (status.raw[4] & 0x04) != 0;
        status.headUpError          = (status.raw[4] & 0x02) != 0;
        status.voltageError         = (status.raw[4] & 0x02) != 0;
        status.receiptBlackMarkDetection  = (status.raw[5] & 0x20) != 0;
        status.receiptPaperEmpty          = (status.raw[5] & 0x08) != 0;
        status.receiptPaperNearEmptyInner = (status.raw[5] & 0x04) != 0;
        status.receiptPaperNearEmptyOuter = (status.raw[5] & 0x02) != 0;
        status.presenterPaperPresent    = (status.raw[6] & 0x02) != 0;
        status.peelerPaperPresent       = (status.raw[6] & 0x02) != 0;
        status.stackerFull              = (status.raw[6] & 0x02) != 0;
        // The three slip edge flags are inverted, true when their bit is clear, so raw[6] = 0x00
        // sets all three.
        status.slipTOF                  = (status.raw[6] & 0x02) == 0;
        status.slipCOF                  = (status.raw[6] & 0x04) == 0;
        status.slipBOF                  = (status.raw[6] & 0x08) == 0;

        // Bit 6 clear means slip paper whatever bit 5 is; bit 6 set with bit 5 clear means
        // validation paper; both set means neither. The four branches cover every combination, so
        // both fields are always written.
        if ((status.raw[6] & 0x40) == 0 && (status.raw[6] & 0x20) == 0) {
            status.slipPaperPresent     = true;
            status.validationPaperPresent = false;
        }
        else if ((status.raw[6] & 0x40) == 0 && (status.raw[6] & 0x20) != 0) {
            status.slipPaperPresent     = true;
            status.validationPaperPresent = false;
        }
        else if ((status.raw[6] & 0x40) != 0 && (status.raw[6] & 0x20) == 0) {
            status.slipPaperPresent     = false;
            status.validationPaperPresent = true;
        }
        else if ((status.raw[6] & 0x40) != 0 && (status.raw[6] & 0x20) != 0) {
            status.slipPaperPresent     = false;
            status.validationPaperPresent = false;
        }

        status.etbAvailable = status.rawLength >= 9;
        // Gathers bits 6, 5, 3, 2 and 1 of raw[7] into a five-bit count from 0 to 31; bits 6 and 5
        // move down two places, the rest down one. raw[7] = 0x22 gives 0x08 | 0x01 = 9, and 0x6E
        // gives 31.
        status.etbCounter   = ((status.raw[7] & 0x40) >> 2) | ((status.raw[7] & 0x20) >> 2) | ((status.raw[7] & 0x08) >> 1) | ((status.raw[7] & 0x04) >> 1) | ((status.raw[7] & 0x02) >> 1);
        // Packs bits 3 to 1 of raw[8] into a value from 0 to 7; raw[8] = 0x0A gives 0x04 | 0x01 =
        // 5.
        status.presenterState = ((status.raw[8] & 0x08) >> 1) | ((status.raw[8] & 0x04) >> 1) | ((status.raw[8] & 0x02) >> 1);
    }

    /**
     * Each call builds a new array, so a caller may change the result without affecting later
     * calls.
     */
    static byte[] getStatusRequestPrefix() {
        return new byte[] {0x1b, 0x1d};
    }

    static byte[] getStatusQueryCommand() {
        return new byte[] {0x10, 0x04, 0x04};
    }

    /**
     * Returns the bytes strictly between the first start match and the first end match after it,
     * or null when either is missing, and an empty array when they touch. For {02, 41, 42, 03}
     * with start {02} and end {03}, startIndex is 0 and endIndex is 3, so the length is 3 - 0 - 1
     * = 2 and the result is {41, 42}.
     */
    static byte[] extractBetweenDelimiters(byte[] data, byte[] start, byte[] end) {
        int startIndex = -1;
        int endIndex = -1;
        byte[] startBuffer = new byte[start.length];
        byte[] endBuffer = new byte[end.length];

        int i = 0;
        // The bound keeps the window inside data; when data is shorter than start, no iteration
        // runs and startIndex stays -1.
        for (i = 0; i < data.length - start.length + 1; i++) {
            System.arraycopy(data, i, startBuffer, 0, start.length);

            if (Arrays.equals(startBuffer, start)) {
                startIndex = i;
                break;
            }
        }

        // The end search begins after the start match, so the same bytes cannot serve as both;
        // with start and end both {7E}, the data 7E 7E yields an empty array.
        for (i = startIndex + start.length; i < data.length - end.length + 1; i++) {
            System.arraycopy(data, i, endBuffer, 0, end.length);

            if (Arrays.equals(endBuffer, end)) {
                endIndex = i;
                break;
            }
        }

        // Both indices are checked because the end loop also runs when no start was found.
        if (startIndex >= 0 && endIndex >= 0) {
            byte[] newData = new byte[endIndex - startIndex - start.length];
            System.arraycopy(data, startIndex + start.length, newData, 0, endIndex - startIndex - start.length);

            return newData;
        }

        return null;
    }

    static int computeEndCheckedBlockTimeout(byte[] dipSwitch, int timeoutMillis) {
        // Masks with 0xFF before shifting because bytes are signed; without the mask, 0x80 would
        // shift to -2 and fall to the default case.
        int setting = (dipSwitch[0] & 0xFF) >> 6;

        // The top two bits pick the increment: 00 adds 20000, 01 adds 10000, 10 adds 5000, 11 adds
        // nothing. For example, dipSwitch[0] = 0x80 with timeoutMillis 100 returns 5100.
        switch(setting) {
        case 0:
            timeoutMillis += 0x4E20;
            break;

        case 1:
            timeoutMillis += 0x2710;
            break;

        case 2:
            timeoutMillis += 0x1388;
            break;

        default:
            timeoutMillis += 0x0;
            break;
        }

        return timeoutMillis;
    }

    /**
     * Decodes the bytes as UTF-8 and splits at the first "Ver": "ABCVer1.2" gives MODEL_NAME "ABC"
     * and FW_VERSION "1.2". Keys are the enum constant names, unlike those of
     * parseModelStringVersion, and both keys are present on every path.
     */
    static Map<String, String> parseModelAndFirmware(byte[] dataArray) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(PrinterInfoKey.MODEL_NAME.toString(), "");
        map.put(PrinterInfoKey.FW_VERSION.toString(), "");

        String str       = "";
        String verString = "Ver";
        String s7String  = "S7";

        try {
            str = new String(dataArray, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            map.put(PrinterInfoKey.MODEL_NAME.toString(), "");
            map.put(PrinterInfoKey.FW_VERSION.toString(), "");
        }

        if (str.indexOf(verString) != -1) {
            int indexOfVer = str.indexOf(verString);

            map.put(PrinterInfoKey.MODEL_NAME.toString(), str.substring(0, indexOfVer));
            map.put(PrinterInfoKey.FW_VERSION.toString(), str.substring(indexOfVer + verString.length()));
        }
        else if(str.startsWith(s7String)) {
            map.put(PrinterInfoKey.MODEL_NAME.toString(), "SP700");

            // After J, T or K one more character is also dropped, so "S7Kx2.0" gives "2.0"; for
            // the bare string "S7" every test fails and substring(2) yields "".
            if(str.startsWith("J", s7String.length()) || str.startsWith("T", s7String.length()) || str.startsWith("K", s7String.length())) {
                map.put(PrinterInfoKey.FW_VERSION.toString(), str.substring(s7String.length() + 2));
            }
            else {
                map.put(PrinterInfoKey.FW_VERSION.toString(), str.substring(s7String.length()));
            }
        }
        else {
            map.put(PrinterInfoKey.MODEL_NAME.toString(), str);
            map.put(PrinterInfoKey.FW_VERSION.toString(), "");
        }

        return map;
    }

    /**
     * Does the same "Ver" split on already decoded text, with keys "ModelName" and
     * "FirmwareVersion" and no "S7" case; a null argument throws at indexOf.
     */
    static Map<String, String> parseModelStringVersion(String modelAndVersion) {
        Map<String, String> map = new HashMap<String, String>();
        String verString = "Ver";

        if (modelAndVersion.indexOf(verString) != -1) {
            int indexOfVer = modelAndVersion.indexOf(verString);

            map.put("ModelName", modelAndVersion.substring(0, indexOfVer));
            map.put("FirmwareVersion", modelAndVersion.substring(indexOfVer + verString.length()));
        }
        else {
            map.put("ModelName", modelAndVersion);
            map.put("FirmwareVersion", "");
        }

        return map;
    }

    /**
     * Only the first byte of each array is read: bit n of data1[0] becomes DIPSW1(n+1) and of
     * data2[0] DIPSW2(n+1). data1[0] = 0x81 sets DIPSW11 and DIPSW18 true, and the map always
     * holds 16 entries.
     */
    static Map<String, Boolean> parseDipSwitches(byte[] data1, byte[] data2) {
        Map<String, Boolean> map = new Hashtable<String, Boolean>();

        boolean dipsw11 = (data1[0] & (byte)0x01) != 0;
        boolean dipsw12 = (data1[0] & (byte)0x02) != 0;
        boolean dipsw13 = (data1[0] & (byte)0x04) != 0;
        boolean dipsw14 = (data1[0] & (byte)0x08) != 0;
        boolean dipsw15 = (data1[0] & (byte)0x10) != 0;
        boolean dipsw16 = (data1[0] & (byte)0x20) != 0;
        boolean dipsw17 = (data1[0] & (byte)0x40) != 0;
        // (byte)0x80 is -128, but both operands widen to int with sign extension, so the test
        // still isolates bit 7.
        boolean dipsw18 = (data1[0] & (byte)0x80) != 0;
        boolean dipsw21 = (data2[0] & (byte)0x01) != 0;
        boolean dipsw22 = (data2[0] & (byte)0x02) != 0;
        boolean dipsw23 = (data2[0] & (byte)0x04) != 0;
        boolean dipsw24 = (data2[0] & (byte)0x08) != 0;
        boolean dipsw25 = (data2[0] & (byte)0x10) != 0;
        boolean dipsw26 = (data2[0] & (byte)0x20) != 0;
        boolean dipsw27 = (data2[0] & (byte)0x40) != 0;
        boolean dipsw28 = (data2[0] & (byte)0x80) != 0;

        map.put("DIPSW11", dipsw11);
        map.put("DIPSW12", dipsw12);
        map.put("DIPSW13", dipsw13);
        map.put("DIPSW14", dipsw14);
        map.put("DIPSW15", dipsw15);
        map.put("DIPSW16", dipsw16);
        map.put("DIPSW17", dipsw17);
        map.put("DIPSW18", dipsw18);
        map.put("DIPSW21", dipsw21);
        map.put("DIPSW22", dipsw22);
        map.put("DIPSW23", dipsw23);
        map.put("DIPSW24", dipsw24);
        map.put("DIPSW25", dipsw25);
        map.put("DIPSW26", dipsw26);
        map.put("DIPSW27", dipsw27);
        map.put("DIPSW28", dipsw28);

        return map;
    }

    /**
     * The constants' toString values serve as map keys in parseModelAndFirmware, so renaming a
     * constant changes the keys callers see.
     */
    enum PrinterInfoKey {
        MODEL_NAME,
        FW_VERSION
    }
}
