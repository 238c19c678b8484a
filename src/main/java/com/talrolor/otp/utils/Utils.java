package com.talrolor.otp.utils;

import com.talrolor.otp.request.SendSms;
import com.google.gson.Gson;

import java.security.GeneralSecurityException;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

@Component
public class Utils {

    public static String SendRequestSms(String keyotp,String sessionkey,String sdt,String urlsmsotp)
            throws Base32String.DecodingException, GeneralSecurityException {
        // The secret is the user key followed by the session key, so a code is tied to both.
        String secretkey = keyotp+sessionkey;
        long otp = OtpUtils.generateCurrentNumber(secretkey);
        SendSms sm = new SendSms();
        sm.setPhone(sdt);
        sm.setTypeof(0);
        // Sends the current OTP for that secret as a number, so leading zeros are dropped.
        sm.setSms(otp);
        // cal API link sms
        // urlsmsotp: link api sms
        return ConnectApi.SendData(new Gson().toJson(sm), urlsmsotp);
    }

    /**
     * Must join the keys in the same order as when sending, or no code will match.
     * A code of the step before or after the current one is accepted too, for delivery and typing time.
     */
    public static boolean verifyotp(String sessionkey,String userKey,int otp) throws GeneralSecurityException {
        String secretkey = userKey+sessionkey;
        return OtpUtils.validateCurrentNumber(secretkey,otp,OtpUtils.TIME_STEP_MILLIS);
    }

    /**
     * Returns an empty string for every input.
     */
    public static String SendRequestSmartOtp(String keyotp,String sessionkey){
        return "";
    }

    public static String SendRequestFido(String us,String pass){
        return "";
    }

    public static String getUsername(){
        UserDetails userDetails;
        try {
            // Any failure here, such as no authentication or a principal that is not UserDetails,
            // makes the method return null.
            userDetails = (UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        }catch (Exception e){
            e.printStackTrace();
            return  null;
        }
        return userDetails.getUsername();
    }
}
