package com.talrolor.otp.utils;

import org.apache.commons.codec.binary.Base32;

/**
 * Base32 (RFC 4648) without padding, so that two encoded keys joined together still decode as one.
 */
public class Base32String {
    private static final Base32 BASE32 = new Base32();

    public static String encode(byte[] data) {
        // One byte gives 2 characters plus six '='; only the 2 are kept.
        return BASE32.encodeAsString(data).replace("=", "");
    }

    public static byte[] decode(String encoded) throws DecodingException {
        // Checked first because decode skips characters outside the alphabet instead of failing.
        if (!BASE32.isInAlphabet(encoded)) {
            throw new DecodingException("Not Base32: " + encoded);
        }
        return BASE32.decode(encoded);
    }

    public static class DecodingException extends Exception {
        public DecodingException(String message) {
            super(message);
        }
    }
}
