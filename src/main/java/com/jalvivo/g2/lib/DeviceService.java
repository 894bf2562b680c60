/*
 * Drives a serial device by sending fixed hex command frames and reading back whatever bytes
 * arrive. Each device call follows one path: hex text goes through hexToBytes and writeBytes, then
 * a 500 ms pause, then readAvailable, and the reply is read as ASCII or spaced hex. Every public
 * method that talks to the port catches its own exceptions and returns "", null or false instead.
 * Key creation and payload handling are passed on to a and b, and generateAndUpdateKey runs
 * generateAesKey followed by writeAesKeyToDevice.
 */
package com.jalvivo.g2.lib;

import com.fazecast.jSerialComm.SerialPort;

import java.nio.charset.StandardCharsets;

/**
 * High-level service for performing specific device operations:
 * - Get serial number
 * - Get encryption key info
 * - Generate key
 * - Write key to device
 * - Erase key
 * - Process encrypted payloads
 */
public class DeviceService {

    /**
     * Get Serial Number (12 characters).
     */
    public String getSerialNumber(SerialPort port) {
        try {
            String LABEL = "F1";
            String BODY = "D9 0A 0F 10 00 34 64 32 30 31 30 50 41 4D 35 35 33 48 44 42 44 11";
            String CHECKSUM = "DE";
            String command = LABEL + " " + BODY + " " + CHECKSUM;
            byte[] cmdBytes = hexToBytes(command);
            writeBytes(port, cmdBytes);
            // The wait is fixed, and readAvailable takes only bytes already buffered, so a slower
            // reply is cut short or missed and the response can be empty.
            Thread.sleep(500);
            byte[] response = readAvailable(port);
            String responseStr = new String(response, StandardCharsets.US_ASCII);
            // Every non-alphanumeric character becomes a space, so splitting gives alphanumeric
            // runs. For example, a run AB12CD34EF56XY of 14 characters matches and returns
            // AB12CD34EF56.
            String runs = responseStr.replaceAll("[^A-Za-z0-9]", " ");
            String[] tokens = runs.split(" ");
            for (String t : tokens) {
                // Runs longer than 16 characters fail this match and are skipped.
                if (t.matches("[A-Za-z0-9]{12,16}")) {
                    return t.substring(0, 12);
                }
            }
            // Fallback: keep the last alphanumeric run of at least 12 characters
            StringBuilder tail = new StringBuilder();
            // Only runs over 16 characters reach here, since shorter qualifying runs already
            // returned above. The tail keeps the last 16 characters, so a 20-character run
            // ABCDEFGHIJKLMNOPQRST leaves EFGHIJKLMNOPQRST and returns EFGHIJKLMNOP.
            String last12 = "";
            for (byte b : response) {
                int c = b & 0xFF;
                if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                    tail.append((char) c);
                    if (tail.length() > 16) tail.delete(0, tail.length() - 16);
                    // The window is copied at each character, so a later run shorter than 12
                    // characters does not overwrite an earlier match.
                    if (tail.length() >= 12) last12 = tail.toString();
                } else {
                    tail.setLength(0);
                }
            }
            if (!last12.isEmpty()) return last12.substring(0, 12);
            return "";
        } catch (Exception e) {
            // A failure, including an interrupted sleep, gives the same empty string as a reply
            // with no match.
            return "";
        }
    }

    /**
     * Read Encryption Key Info.
     */
    public String getEncryptionKey(SerialPort port) {
        try {
            String LABEL = "F1";
            String BODY = "D9 0E 02 00 00 10";
            String CHECKSUM = "3E";
            String command = LABEL + " " + BODY + " " + CHECKSUM;
            byte[] cmdBytes = hexToBytes(command);
            writeBytes(port, cmdBytes);
            Thread.sleep(500);
            byte[] response = readAvailable(port);
            // The reply goes to b.a as spaced uppercase hex; an empty reply gives "".
            String hexString = toHexString(response);
            return b.a(hexString);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Generate new key.
     */
    public String generateAesKey() {
        return a.a();
    }

    /**
     * Write key to device.
     */
    public boolean writeAesKeyToDevice(SerialPort port, String aesKey) {
        try {
            String cmd = b.b(aesKey);
            byte[] cmdBytes = hexToBytes(cmd);
            writeBytes(port, cmdBytes);
            Thread.sleep(500);
            String response = toHexString(readAvailable(port));
            // The reply is compacted and uppercased before checking, so spacing and case don't
            // affect the match.
            boolean keyUpdateSuccess = response != null && (response.replace(" ", "").toUpperCase().contains("F1D90501")
                    || response.replace(" ", "").toUpperCase().endsWith("050102000E011748"));
            if (!keyUpdateSuccess) {
                return false;
            }

            // This second frame is sent only after the key write is acknowledged. Its reply is
            // read and thrown away so it is not left in the buffer, and true is returned whatever
            // it holds.
            String bodyComplete = "00 00 00 00 00 2F 03 00 00 49";
            String commandComplete = "F1" + " " + "D9 06 09 08 00" + " " + bodyComplete + " " + "C0";
            byte[] cmdCompleteBytes = hexToBytes(commandComplete);
            writeBytes(port, cmdCompleteBytes);
            Thread.sleep(500);
            readAvailable(port);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Generate and write a key to the device (one-step).
     */
    public String generateAndUpdateKey(SerialPort port) {
        try {
            String aesKey = generateAesKey();
            boolean success = writeAesKeyToDevice(port, aesKey);
            // When the write fails, the generated key is dropped and null is returned.
            return success ? aesKey : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Erase key on device.
     */
    public boolean eraseKey(SerialPort port) {
        try {
            String LABEL = "F1";
            String BODY = "D9 06 09 08 00 02 00 00 00 FF FF FF FF 15";
            String CHECKSUM = "01";
            String command = LABEL + " " + BODY + " " + CHECKSUM;
            byte[] cmdBytes = hexToBytes(command);
            writeBytes(port, cmdBytes);
            Thread.sleep(500);
            String response = toHexString(readAvailable(port));
            // The match uses the spaced form, which suits toHexString's output of spaced uppercase
            // pairs.
            return response.contains("F1 D9 05 01");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Process an encrypted payload given as hex.
     */
    public String processEncryptedPayloadHex(String encryptedPayloadHex, String key) {
        return a.a(encryptedPayloadHex, key);
    }

    // Utility methods

    private static byte[] readAvailable(SerialPort port) {
        int available = port.bytesAvailable();
        // A zero or negative count gives an empty array instead of a read.
        if (available <= 0) return new byte[0];
        byte[] buffer = new byte[available];
        port.readBytes(buffer, available);
        return buffer;
    }

    private static void writeBytes(SerialPort port, byte[] data) {
        port.writeBytes(data, data.length);
    }

    private static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(' ');
            // A byte is formatted as unsigned, so bytes {0x0A, (byte)0xF1} give "0A F1".
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }

    /**
     * An even number of hex digits is needed. With an odd count the last substring runs past the
     * end and throws, and the callers turn that into their failure value. For example, "F1 D9"
     * gives {0xF1, 0xD9}.
     */
    private static byte[] hexToBytes(String hex) {
        hex = hex.replace(" ", "");
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            out[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return out;
    }

    // Reformats a hex string as space-separated byte pairs
    static String spaceHexPairs(String hex) {
        // Spaces are removed first, so both "0AF1" and "0A F1" give "0A F1".
        String compact = hex.replace(" ", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < compact.length(); i += 2) {
            if (i > 0) sb.append(' ');
            sb.append(compact, i, i + 2);
        }
        return sb.toString();
    }
}
