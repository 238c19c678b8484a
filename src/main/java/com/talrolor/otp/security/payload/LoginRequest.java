package com.talrolor.otp.security.payload;

import lombok.Data;

/**
 * With mahethong a system account logs in, without it an OTP customer.
 */
@Data
public class LoginRequest {
    private String username;
    private String password;
    /**
     * A system's username sent without it is not found as a customer.
     */
    private String mahethong;
    private Boolean remember;
}
