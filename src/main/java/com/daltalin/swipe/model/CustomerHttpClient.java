package com.daltalin.swipe.model;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Makes the HTTP clients of the models. They speak plain http, as HttpLink's addresses do: the
 * platform keeps its own old org.apache.http.conn.ssl classes, which break this library's SSL
 * socket factory, so the builder is kept from making one.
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
        Registry<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .build();
        return HttpClientBuilder.create()
                .setConnectionManager(new PoolingHttpClientConnectionManager(schemes))
                .setDefaultRequestConfig(config)
                .build();
    }
}
