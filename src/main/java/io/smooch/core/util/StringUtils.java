/*
 * Static helpers for null-or-empty checks and hex digests. The private constructor keeps the class
 * from being instantiated.
 */
package io.smooch.core.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Null counts as empty, but whitespace does not, so " " returns false.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * SHA-256 of the UTF-8 bytes as lower-case hex, safe in a file name.
     */
    public static String hash(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the digest non-negative and %064x pads leading zeros, so the result
            // is always 64 hex characters.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Turns the checked exception into an unchecked one, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
