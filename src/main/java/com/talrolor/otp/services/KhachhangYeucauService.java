/*
 * Spring service that gets the KhachhangYeucau repository by field injection and defines no
 * methods.
 */
package com.talrolor.otp.services;

import com.talrolor.otp.repository.KhachhangYeucauRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KhachhangYeucauService {

    @Autowired
    private KhachhangYeucauRepository khachhangYeucauRepository;
}
