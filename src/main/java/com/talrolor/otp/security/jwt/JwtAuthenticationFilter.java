/*
 * For each request with a Bearer header, reads the token's subject through JwtTokenProvider, loads
 * that account through UserService and stores it as the authenticated principal for the rest of
 * the request. A malformed, expired or unknown token only logs an error and leaves the context
 * unauthenticated, so the access rules further down decide what happens.
 */
package com.talrolor.otp.security.jwt;

import com.talrolor.otp.security.services.UserService;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Puts the account named by "Authorization: Bearer &lt;token&gt;" into the security context.
 */
public class JwtAuthenticationFilter extends OncePerRequestFilter {
    @Autowired
    private JwtTokenProvider tokenProvider;
    @Autowired
    private UserService userService;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        String bearer = request.getHeader("Authorization");
        if (bearer != null && bearer.startsWith("Bearer ")) {
            try {
                // substring(7) drops the seven-character "Bearer " prefix; an exception from
                // parsing (bad signature, expiry) or from the account lookup lands in the catch
                // below.
                UserDetails userDetails = userService.loadUserByUsername(tokenProvider.getUsernameFromJWT(bearer.substring(7)));
                SecurityContextHolder.getContext().setAuthentication(
                        new UsernamePasswordAuthenticationToken(userDetails, null, userDetails.getAuthorities()));
            } catch (Exception e) {
                logger.error("Không xác thực được token: " + e);
            }
        }
        // The chain always continues, whether or not an account was set.
        filterChain.doFilter(request, response);
    }
}
