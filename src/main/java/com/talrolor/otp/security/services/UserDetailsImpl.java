/*
 * Adapts either kind of account to Spring Security's User with its username, its stored password
 * and no granted authorities, so security checks can only tell whether a request is authenticated.
 * The private constructor leaves the two build methods as the only way in.
 */
package com.talrolor.otp.security.services;

import com.talrolor.otp.entities.Hethong;
import com.talrolor.otp.entities.KhachhangOTP;

import java.util.Collections;

import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * A system account or an OTP customer as Spring Security's user.
 */
public class UserDetailsImpl extends User {

    private UserDetailsImpl(String username, String password) {
        super(username, password, Collections.emptyList());
    }

    public static UserDetails build(KhachhangOTP khachhangOTP) {
        return new UserDetailsImpl(khachhangOTP.getUsernameotp(), khachhangOTP.getPassword());
    }

    public static UserDetails build(Hethong hethong) {
        return new UserDetailsImpl(hethong.getUsername(), hethong.getPassword());
    }
}
