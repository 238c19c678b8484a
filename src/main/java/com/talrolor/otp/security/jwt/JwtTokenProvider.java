/*
 * Signs and reads the HMAC JSON Web Tokens used for login: createJWT puts the username in the
 * subject with email and system-code claims, and getUsernameFromJWT returns the subject only after
 * the signature and expiry check. Both use the one key built from the configured secret.
 */
package com.talrolor.otp.security.jwt;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Date;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

@Component
public class JwtTokenProvider {
    private final Key key;

    public JwtTokenProvider(@Value("${app.jwtSecret}") String jwtSecret) {
        // Keys.hmacShaKeyFor rejects a secret shorter than 256 bits, so a too-short app.jwtSecret
        // stops the bean from being created.
        key = Keys.hmacShaKeyFor(jwtSecret.getBytes(StandardCharsets.UTF_8));
    }

    public String createJWT(String username, String email, String mahethong, long ttlMillis) {
        Date now = new Date();
        return Jwts.builder()
                .setSubject(username)
                .claim("email", email)
                .claim("mahethong", mahethong)
                .setIssuedAt(now)
                .setExpiration(new Date(now.getTime() + ttlMillis))
                .signWith(key)
                .compact();
    }

    /**
     * Checks the signature and expiry, and gives the username the token was made for.
     */
    public String getUsernameFromJWT(String token) {
        return Jwts.parserBuilder().setSigningKey(key).build().parseClaimsJws(token).getBody().getSubject();
    }
}
