/*
 * Builds pooled Apache HttpClient instances. The http scheme uses the library's plain socket
 * factory, and the https scheme uses TLS, a LayeredConnectionSocketFactory defined here. For
 * https, createSocket makes an unconnected Socket, connectSocket binds and connects it, and
 * createLayeredSocket wraps it in the platform's default SSLSocket and completes the handshake
 * before the client sends anything. Each call to getHttpClient gives a new client with its own
 * connection pool.
 */
package com.daltalin.swipe.model;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Makes the HTTP clients of the models. The platform keeps its own old org.apache.http.conn.ssl
 * classes, which break this library's SSL socket factory, so https runs over the platform's
 * default SSL socket factory below: its trusted certificates, and the host name checked against
 * the certificate.
 */
public class CustomerHttpClient {

    static final LayeredConnectionSocketFactory TLS = new LayeredConnectionSocketFactory() {
        @Override
        public Socket createSocket(HttpContext context) {
            // An unconnected socket; the pool's connect step connects it later through
            // connectSocket.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
                throws IOException {
            // Binds only when the client asked for a local address; otherwise the system picks
            // one.
            if (localAddress != null)
                socket.bind(localAddress);
            // A timeout of 0 means no limit, as Socket.connect defines it.
            socket.connect(remoteAddress, connectTimeout);
            // The host name, not the resolved address, is passed on, so the certificate is checked
            // against the name the request was made for.
            return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            SSLSocket ssl = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory()
                    .createSocket(socket, target, port, true);
            SSLParameters parameters = ssl.getSSLParameters();
            // "HTTPS" endpoint identification makes the handshake itself reject a certificate
            // whose names don't match target.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            // Completing the handshake here makes a certificate failure surface as an IOException
            // from connectSocket, before any request byte is sent.
            ssl.startHandshake();
            return ssl;
        }
    };

    /**
     * A client whose connection and read timeouts are both timeout milliseconds.
     */
    public static HttpClient getHttpClient(int timeout) {
        // One timeout covers three stages: the TCP connect, the wait for a pooled connection, and
        // the gap between reads. For example, getHttpClient(5000) gives up after 5 s at any of
        // them.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout)
                .build();
        Registry<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", TLS)
                .build();
        return HttpClientBuilder.create()
                .setConnectionManager(new PoolingHttpClientConnectionManager(schemes))
                .setDefaultRequestConfig(config)
                .build();
    }
}
