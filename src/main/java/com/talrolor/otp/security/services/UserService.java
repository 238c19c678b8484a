/*
 * Finds a Spring Security user by name in two stores, KhachhangOTP and Hethong, and wraps the
 * match with UserDetailsImpl.build. Both lookups always run. A KhachhangOTP match wins over a
 * Hethong match, and a name found in neither raises UsernameNotFoundException.
 */
package com.talrolor.otp.security.services;

import com.talrolor.otp.entities.Hethong;
import com.talrolor.otp.entities.KhachhangOTP;
import com.talrolor.otp.repository.HethongRepository;
import com.talrolor.otp.repository.KhachhangOTPRepository;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class UserService implements UserDetailsService {

    @Autowired
    private KhachhangOTPRepository khachhangOTPRepository;
    @Autowired
    private HethongRepository hethongRepository;

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {

        Optional<KhachhangOTP> khachhangOTP = khachhangOTPRepository.findByUsernameotpAndTrangthaikichhoat(username);
        Optional<Hethong> hethong = hethongRepository.findByUsername(username);
        // Throwing rather than returning null is what Spring Security expects for an unknown user.
        if(!(khachhangOTP.isPresent()) && !(hethong.isPresent())) {
            throw new UsernameNotFoundException(
                    "User Not Found with username: " + username);
        }
        if(khachhangOTP.isPresent()){
            return UserDetailsImpl.build(khachhangOTP.get());
        }else{
            if(hethong.isPresent()){
                return UserDetailsImpl.build(hethong.get());
            }
        }
        // Reached only if neither lookup matched, a case the check above already rejects by
        // throwing.
        return null;
    }

}
