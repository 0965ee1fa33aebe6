/*
 * Tests of HttpModel, CustomerHttpClient and FileUtils against a local com.sun HttpServer on a
 * free port. serve runs before each test: it registers a fixed reply per path and a /slow path
 * that waits 1.5 s and then closes without replying. Each reply also records the request's
 * Content-Type so a test can check what was sent. Tests point HttpLink.update or a model's url at
 * this server, run the request, and check code, curStatus, status and the parsed fields; stop
 * shuts the server after each test.
 */
package com.daltalin.swipe.model;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpAndFilesTest {
    HttpServer server;
    String base;
    String contentType;

    /** A small server on this machine: each path answers with its body; /slow answers late. */
    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        reply("/update.json", "{\"version\":\"1.2\",\"path\":\"p\"}".getBytes("UTF-8"));
        reply("/state", "{\"state\":3,\"msg\":\"ok\",\"data\":{\"a\":1}}".getBytes("UTF-8"));
        reply("/text", "not json".getBytes("UTF-8"));
        // A body of 2048 bytes; only its length is checked after downloading.
        reply("/swipe.zip", new byte[2048]);
        server.createContext("/slow", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    // 1.5 s is longer than the 300 ms timeout one test sets, so the client gives
                    // up first. No response headers are ever sent.
                    Thread.sleep(1500);
                    exchange.close();
                } catch (InterruptedException e) {
                    exchange.close();
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void reply(String path, final byte[] body) {
        server.createContext(path, answer(body));
    }

    HttpHandler answer(final byte[] body) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The field is shared by all handlers, so it holds only the latest request's
                // header.
                contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                // The declared length equals the body size, so the client reads exactly the body
                // and stops.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        };
    }

    @After
    public void stop() {
        server.stop(0);
    }

    HttpModel update(String path) {
        // HttpLink.update is static and shared by every model, so each call overwrites it for all
        // later requests.
        HttpLink.update = base + path;
        HttpModel model = new HttpModel(RuntimeEnvironment.getApplication());
        model.requestUpdate();
        return model;
    }

    @Test
    public void updateCheckReadsTheVersion() throws Exception {
        HttpModel model = update("/update.json");
        assertEquals(200, model.Code);
        assertEquals(BaseModel.HTTP_STATUS_FINISH_SUCCESS, model.curStatus);
        assertEquals("1.2", model.version.getVersion());
        assertEquals("p", model.version.getPath());

        // Over https: the server's certificate trusted, and its host name checked.
        char[] password = "localhost".toCharArray();
        // The PKCS12 store is both the server's key and the client's only trusted certificate, so
        // the handshake succeeds without the platform's trust store.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("/localhost.p12"), password);
        KeyManagerFactory mine = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        mine.init(keys, password);
        TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trusted.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(mine.getKeyManagers(), trusted.getTrustManagers(), null);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        secure.createContext("/update.json", answer("{\"version\":\"1.3\"}".getBytes("UTF-8")));
        secure.start();
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default socket factory is global. The platform one is saved and restored in finally
        // so later tests do not inherit the test trust.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            base = "https://localhost:" + secure.getAddress().getPort();
            assertEquals("1.3", update("/update.json").version.getVersion());
            base = "https://127.0.0.1:" + secure.getAddress().getPort();
            assertEquals(BaseModel.HTTP_STATUS_FINISH_SYSTEMERROR, update("/update.json").curStatus);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(platform);
            secure.stop(0);
        }
    }

    @Test
    public void requestsReportTextTimeoutsFailuresAndPostReplies() {
        // A 200 reply that is not JSON must leave status at 1.
        assertEquals(1, update("/text").status);
        // An unregistered path gets a 404 from the server, which is reported as an HTTP error.
        assertEquals(BaseModel.HTTP_STATUS_FINISH_HTTPERROR, update("/missing").curStatus);

        HttpLink.update = base + "/slow";
        HttpModel slow = new HttpModel(RuntimeEnvironment.getApplication());
        // A client with a 300 ms timeout against a reply delayed 1.5 s must finish as a timeout,
        // not a system error.
        slow.client = CustomerHttpClient.getHttpClient(300);
        slow.requestUpdate();
        assertEquals(BaseModel.HTTP_STATUS_FINISH_TIMEOUT, slow.curStatus);

        HttpModel post = new HttpModel(RuntimeEnvironment.getApplication());
        post.url = base + "/state";
        // With isDebug off nothing may be logged under the "params" tag, so posted values stay out
        // of the log.
        post.isDebug = false;
        post.postParams.add(new BasicNameValuePair("password", "secret"));
        post.postRequest();
        // Form parameters must be sent URL-encoded with the UTF-8 charset named.
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", contentType);
        assertTrue(ShadowLog.getLogsForTag("params").isEmpty());
        assertEquals(BaseModel.HTTP_STATUS_FINISH_SUCCESS, post.curStatus);
        // The JSON fields state, msg and data land in status, message and data; data keeps the
        // inner object's raw JSON text.
        assertEquals(3, post.status);
        assertEquals("ok", post.message);
        assertEquals("{\"a\":1}", post.data);

        // With the server stopped the connection is refused, which is reported as a system error.
        server.stop(0);
        post.postRequest();
        assertEquals(BaseModel.HTTP_STATUS_FINISH_SYSTEMERROR, post.curStatus);
    }

    @Test
    public void firmwareFilesAreDownloadedListedAndDeleted() throws Exception {
        // FileUtils.download saves to the file that getFile returns; list is keyed by file name,
        // and delFile removes the file so the list is empty again.
        FileUtils.download(base + "/swipe.zip");
        File zip = FileUtils.getFile();
        assertEquals(2048, zip.length());
        assertTrue(FileUtils.list().containsKey("swipe.zip"));
        assertTrue(FileUtils.isFile(zip.getPath()));
        FileUtils.delFile();
        assertFalse(zip.exists());
        assertTrue(FileUtils.list().isEmpty());

        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl");
        // HttpModel.download returns true once a.zip is saved in dl, and false when the path
        // answers 404.
        assertTrue(HttpModel.download(base + "/swipe.zip", dir.getPath(), "a.zip"));
        assertEquals(2048, new File(dir, "a.zip").length());
        assertFalse(HttpModel.download(base + "/missing", dir.getPath(), "b.zip"));
    }
}
