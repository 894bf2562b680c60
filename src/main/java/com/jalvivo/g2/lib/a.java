package com.jalvivo.g2.lib;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * AES keys and payload decryption.
 */
class a {

    /**
     * New random AES-128 key as 32 uppercase hex digits.
     */
    static String a() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return HexFormat.of().withUpperCase().formatHex(key);
    }

    /**
     * Decrypts a hex payload with AES/ECB/NoPadding under a hex key; null where it can't.
     */
    static String a(String payloadHex, String keyHex) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(keyHex.replace(" ", "")), "AES"));
            byte[] plain = cipher.doFinal(HexFormat.of().parseHex(payloadHex.replace(" ", "")));
            return DeviceService.spaceHexPairs(HexFormat.of().withUpperCase().formatHex(plain));
        } catch (Exception e) {
            return null;
        }
    }
}
