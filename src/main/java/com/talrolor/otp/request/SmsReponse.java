package com.talrolor.otp.request;

import lombok.Data;

/**
 * The SMS gateway's reply: the message id, or a short error code.
 */
@Data
public class SmsReponse {
    /**
     * An id means sent; a short code such as E01 makes the request report false.
     */
    private String code;
}
