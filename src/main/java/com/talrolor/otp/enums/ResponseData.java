package com.talrolor.otp.enums;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The JSON reply of every endpoint: a CbUtils code, a message and, where given, data.
 */
@Data
@AllArgsConstructor
public class ResponseData {
    /**
     * 1000 on success and 1001 on a refused request, as the tests check.
     */
    private int code;
    private String message;
    private Object data;

    public ResponseData(int code, String message) {
        this(code, message, null);
    }
}
