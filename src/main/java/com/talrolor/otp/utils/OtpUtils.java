/*
 * Computes and checks time-based codes from a Base32 secret: generateNumber does the HMAC and
 * truncation for one step, generateCurrentNumber applies it to the current step, and
 * validateCurrentNumber tries each step in a window around now. Nothing is kept between calls.
 */
package com.talrolor.otp.utils;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time passwords (RFC 6238): HMAC-SHA1, 30-second steps, 6 digits.
 */
public class OtpUtils {
    public static final int TIME_STEP_MILLIS = 30000;
    private static final int MODULO = 1000000;

    public static long generateCurrentNumber(String base32Secret) throws GeneralSecurityException {
        return generateNumber(base32Secret, System.currentTimeMillis() / TIME_STEP_MILLIS);
    }

    /**
     * True when code is the number of any time step within windowMillis of now.
     */
    public static boolean validateCurrentNumber(String base32Secret, int code, int windowMillis)
            throws GeneralSecurityException {
        long now = System.currentTimeMillis();
        // Steps run from the one holding now minus the window to the one holding now plus it; with
        // a 30000 ms window at now = 95000 this checks steps 2, 3 and 4.
        for (long step = (now - windowMillis) / TIME_STEP_MILLIS; step <= (now + windowMillis) / TIME_STEP_MILLIS; step++) {
            if (generateNumber(base32Secret, step) == code) {
                return true;
            }
        }
        return false;
    }

    private static long generateNumber(String base32Secret, long step) throws GeneralSecurityException {
        byte[] key;
        try {
            key = Base32String.decode(base32Secret);
        } catch (Base32String.DecodingException e) {
            throw new GeneralSecurityException(e);
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        // The step counter is hashed as an 8-byte big-endian value.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        // The low four bits of the last byte choose a 4-byte slice, the sign bit is masked off and
        // the remainder by a million leaves six digits.
        int offset = hash[hash.length - 1] & 0xf;
        return (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % MODULO;
    }
}
