/*
 * Tests DeviceService against a mocked SerialPort. port() queues reply frames that bytesAvailable
 * and readBytes hand out one at a time, and sent() captures every frame written, so a test can
 * check both the parsed result and the exact bytes sent. The constants hold a shared key and the
 * frames expected when it is written.
 */
package com.jalvivo.g2.lib;

import com.fazecast.jSerialComm.SerialPort;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.util.ArrayDeque;
import java.util.HexFormat;
import java.util.List;
import java.util.Queue;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.*;

class DeviceServiceTest {

    static final String KEY = "00112233445566778899AABBCCDDEEFF";
    /**
     * ACK and NAK differ only in the id byte (01 against 00) and so in their checksums; both carry
     * payload 0E 01, the class and id of the write-key frame.
     */
    static final String ACK = "F1 D9 05 01 02 00 0E 01 17 48";
    static final String NAK = "F1 D9 05 00 02 00 0E 01 16 43";
    /**
     * Length field 10 00 is 16 little-endian, followed by the sixteen key bytes of KEY and then
     * the two checksum bytes.
     */
    static final String WRITE = "F1 D9 0E 01 10 00 00 11 22 33 44 55 66 77 88 99 AA BB CC DD EE FF 17 73";
    static final String COMPLETE = "F1 D9 06 09 08 00 00 00 00 00 00 2F 03 00 00 49 C0";
    final DeviceService service = new DeviceService();

    /** A mocked port whose reads give the reply frames in turn, then nothing. */
    static SerialPort port(String... replies) {
        SerialPort port = mock(SerialPort.class);
        Queue<byte[]> queue = new ArrayDeque<>();
        for (String r : replies) queue.add(HexFormat.of().parseHex(r.replace(" ", "")));
        // Reports the head reply's length without removing it, and 0 once the queue is empty, so
        // reads after the last reply find no data.
        when(port.bytesAvailable()).thenAnswer(i -> queue.isEmpty() ? 0 : queue.peek().length);
        // Each read consumes one queued reply whole and copies it into the caller's buffer.
        when(port.readBytes(any(byte[].class), anyInt())).thenAnswer(i -> {
            byte[] reply = queue.remove();
            System.arraycopy(reply, 0, i.getArgument(0), 0, reply.length);
            return reply.length;
        });
        return port;
    }

    /** The frames written to the port, as spaced hex. */
    static List<String> sent(SerialPort port) {
        ArgumentCaptor<byte[]> frames = ArgumentCaptor.forClass(byte[].class);
        // atLeast(0) lets verification pass when nothing was written, so sent gives an empty list
        // rather than failing.
        verify(port, atLeast(0)).writeBytes(frames.capture(), anyInt());
        return frames.getAllValues().stream()
                .map(f -> DeviceService.spaceHexPairs(HexFormat.of().withUpperCase().formatHex(f))).toList();
    }

    @Test
    void getSerialNumber() {
        assertEquals("G2DEV0012345", service.getSerialNumber(
                port("F1 D9 0A 0F 0C 00 47 32 44 45 56 30 30 31 32 33 34 35 DC CB")));
        // A 20-character run: the fallback keeps its last 16 and gives their first 12.
        assertEquals("EFGHIJKLMNOP", service.getSerialNumber(port(
                "F1 D9 0A 0F 14 00 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F 50 51 52 53 54 FF 85")));
        // With no reply at all, an empty string is expected rather than null.
        assertEquals("", service.getSerialNumber(port()));
    }

    @Test
    void getEncryptionKey() {
        assertEquals(KEY, service.getEncryptionKey(
                port("F1 D9 0E 02 10 00 00 11 22 33 44 55 66 77 88 99 AA BB CC DD EE FF 18 86")));
        // No F1 D9 0E 02 frame is present, so b.a finds nothing and null is expected.
        assertNull(service.getEncryptionKey(port()));
    }

    @Test
    void generateAesKey() {
        String key = service.generateAesKey();
        assertTrue(key.matches("[0-9A-F]{32}"));
        assertNotEquals(key, service.generateAesKey());
    }

    @Test
    void writeAesKeyToDevice() {
        SerialPort accepting = port(ACK);
        assertTrue(service.writeAesKeyToDevice(accepting, KEY));
        // An accepted write is expected to be followed by COMPLETE, while a refused one sends only
        // WRITE.
        assertEquals(List.of(WRITE, COMPLETE), sent(accepting));
        SerialPort refusing = port(NAK);
        assertFalse(service.writeAesKeyToDevice(refusing, KEY));
        assertEquals(List.of(WRITE), sent(refusing));
        assertFalse(service.writeAesKeyToDevice(port(ACK), "not hex"));
    }

    @Test
    void generateAndUpdateKey() {
        SerialPort accepting = port(ACK);
        String key = service.generateAndUpdateKey(accepting);
        // Spaces are stripped because sent frames are spaced pairs while the generated key is not.
        assertTrue(sent(accepting).get(0).replace(" ", "").contains(key));
        assertNull(service.generateAndUpdateKey(port(NAK)));
    }

    @Test
    void eraseKey() {
        assertTrue(service.eraseKey(port("F1 D9 05 01 02 00 06 09 17 40")));
        assertFalse(service.eraseKey(port()));
    }

    @Test
    void processEncryptedPayloadHex() throws Exception {
        String plain = "00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10 11 12 13 14 15 16 17 18 19 1A 1B 1C 1D 1E 1F";
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(KEY), "AES"));
        // Thirty-two plaintext bytes make exactly two AES blocks, as NoPadding requires.
        String payload = HexFormat.of().formatHex(cipher.doFinal(HexFormat.of().parseHex(plain.replace(" ", ""))));
        assertEquals(plain, service.processEncryptedPayloadHex(payload, KEY));
        // Dropping two hex digits leaves 31 bytes, not a multiple of 16, so decryption fails and
        // null is expected.
        assertNull(service.processEncryptedPayloadHex(payload.substring(2), KEY));
    }
}
