package com.jalvivo.g2.lib;

import java.util.HexFormat;

/**
 * Key frames: F1 D9, class, id, length (little-endian), payload, two running-sum checksum bytes.
 */
class b {

    /**
     * Payload of the F1 D9 0E 02 frame in a reply, as hex with no spaces; null where there is none.
     */
    static String a(String responseHex) {
        int i = responseHex.indexOf("F1 D9 0E 02");
        if (i < 0) return null;
        byte[] frame = HexFormat.of().parseHex(responseHex.substring(i).replace(" ", ""));
        int length = (frame[4] & 0xFF) | (frame[5] & 0xFF) << 8;
        return HexFormat.of().withUpperCase().formatHex(frame, 6, 6 + length);
    }

    /**
     * Write-key frame (class 0E id 01) carrying the hex key, as spaced byte pairs.
     */
    static String b(String aesKey) {
        byte[] key = HexFormat.of().parseHex(aesKey.replace(" ", ""));
        String body = String.format("0E01%02X%02X", key.length & 0xFF, key.length >> 8)
                + HexFormat.of().withUpperCase().formatHex(key);
        int ckA = 0, ckB = 0;
        for (byte x : HexFormat.of().parseHex(body)) {
            ckA = (ckA + (x & 0xFF)) & 0xFF;
            ckB = (ckB + ckA) & 0xFF;
        }
        return DeviceService.spaceHexPairs(String.format("F1D9%s%02X%02X", body, ckA, ckB));
    }
}
