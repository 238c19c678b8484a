/*
 * Lombok-generated bean pairing a username with an integer code, where equality and hashing
 * compare both fields.
 */
package com.talrolor.otp.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@EqualsAndHashCode
@Data
@AllArgsConstructor
@NoArgsConstructor
public class VerifyOtp {
    private String usernameOtp;
    private int otp;
}
