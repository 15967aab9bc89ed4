/*
 * MD5 of a text's UTF-8 bytes, as lowercase hex.
 */
package io.alrerel.Utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex MD5 digest of a text, e.g. for cache file names.
 */
public class md5 {
    private final String text;

    public md5(String text) {
        this.text = text;
    }

    public String get() {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number positive. The 32-digit zero padding restores leading zeros
            // the number would drop, e.g. for a digest whose first byte is 0x0a.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
