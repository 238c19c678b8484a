package com.talrolor.otp.request;

import lombok.Data;

/**
 * A system's request to register an OTP customer; type 0 app, 1 SMS, 2 FIDO.
 */
@Data
public class KhachHangDangKy {
    private String userName;
    private String userName_ht;
    private String phone;
    private String email;
    /**
     * Other values, such as 5, are refused with an error.
     */
    private int type;
}
