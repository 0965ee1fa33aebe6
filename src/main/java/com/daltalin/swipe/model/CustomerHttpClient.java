package com.daltalin.swipe.model;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Makes the HTTP clients of the models.
 */
public class CustomerHttpClient {

    /**
     * A client whose connection and read timeouts are both timeout milliseconds.
     */
    public static HttpClient getHttpClient(int timeout) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout)
                .build();
        return HttpClientBuilder.create().setDefaultRequestConfig(config).build();
    }
}
