/*
 * Spring service that gets the KhachhangOTP repository by field injection and defines no methods.
 */
package com.talrolor.otp.services;

import com.talrolor.otp.repository.KhachhangOTPRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KhachhangOTPService {
    @Autowired
    private KhachhangOTPRepository khachhangOTPRepository;
}
