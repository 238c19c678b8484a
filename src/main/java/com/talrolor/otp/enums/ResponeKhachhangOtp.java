package com.talrolor.otp.enums;

import java.time.Instant;

import lombok.Data;

/**
 * What a customer reads of itself or of its requests.
 */
@Data
public class ResponeKhachhangOtp {
    private String username;
    private Instant ngaytao;
    /**
     * The tests expect 0 here for an app customer not yet activated.
     */
    private Integer trangthai;
    private String mota;
    private String phone;
    private String email;
}
