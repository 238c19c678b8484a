/*
 * Sends JSON bodies to outside HTTP services and hands back their raw reply text.
 */
package com.talrolor.otp.utils;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

public class ConnectApi {

    /**
     * POSTs the JSON to url and gives the reply's body.
     */
    public static String SendData(String json, String url) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // A new RestTemplate per call; a non-2xx reply or a connection failure reaches the caller
        // as a RestClientException.
        return new RestTemplate().postForObject(url, new HttpEntity<>(json, headers), String.class);
    }
}
