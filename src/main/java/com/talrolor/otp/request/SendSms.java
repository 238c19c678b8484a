/*
 * Lombok-generated bean holding a phone number, a numeric sms code and a type flag.
 */
package com.talrolor.otp.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SendSms {
    private String phone;
    private long sms;
    private int typeof;
}
