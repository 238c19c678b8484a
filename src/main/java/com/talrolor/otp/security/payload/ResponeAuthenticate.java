package com.talrolor.otp.security.payload;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The outcome of a login check and, on success, the account that matched.
 */
@Data
@AllArgsConstructor
public class ResponeAuthenticate {
    private Boolean result;
    private String message;
    private Object object;

    /**
     * Leaves object null, so no account is carried.
     */
    public ResponeAuthenticate(Boolean result, String message) {
        this(result, message, null);
    }
}
