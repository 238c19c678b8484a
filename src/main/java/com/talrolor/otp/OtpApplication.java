/*
 * Boots the Spring application; component scanning from this package finds the configuration,
 * security and service classes.
 */
package com.talrolor.otp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class OtpApplication {
    public static void main(String[] args) {
        SpringApplication.run(OtpApplication.class, args);
    }
}
