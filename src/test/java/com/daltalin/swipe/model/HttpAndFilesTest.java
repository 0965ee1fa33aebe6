package com.daltalin.swipe.model;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpAndFilesTest {
    HttpServer server;
    String base;

    /** A small server on this machine: each path answers with its body; /slow answers late. */
    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        reply("/update.json", "{\"version\":\"1.2\",\"path\":\"p\"}".getBytes("UTF-8"));
        reply("/state", "{\"state\":3,\"msg\":\"ok\",\"data\":{\"a\":1}}".getBytes("UTF-8"));
        reply("/text", "not json".getBytes("UTF-8"));
        reply("/swipe.zip", new byte[2048]);
        server.createContext("/slow", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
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
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    HttpModel update(String path) {
        HttpLink.update = base + path;
        HttpModel model = new HttpModel(RuntimeEnvironment.getApplication());
        model.requestUpdate();
        return model;
    }

    @Test
    public void updateCheckReadsTheVersion() {
        HttpModel model = update("/update.json");
        assertEquals(200, model.Code);
        assertEquals(BaseModel.HTTP_STATUS_FINISH_SUCCESS, model.curStatus);
        assertEquals("1.2", model.version.getVersion());
        assertEquals("p", model.version.getPath());
    }

    @Test
    public void requestsReportTextTimeoutsFailuresAndPostReplies() {
        assertEquals(1, update("/text").status);

        HttpLink.update = base + "/slow";
        HttpModel slow = new HttpModel(RuntimeEnvironment.getApplication());
        slow.client = CustomerHttpClient.getHttpClient(300);
        slow.requestUpdate();
        assertEquals(BaseModel.HTTP_STATUS_FINISH_TIMEOUT, slow.curStatus);

        HttpModel post = new HttpModel(RuntimeEnvironment.getApplication());
        post.url = base + "/state";
        post.postRequest();
        assertEquals(BaseModel.HTTP_STATUS_FINISH_SUCCESS, post.curStatus);
        assertEquals(3, post.status);
        assertEquals("ok", post.message);
        assertEquals("{\"a\":1}", post.data);

        server.stop(0);
        post.postRequest();
        assertEquals(BaseModel.HTTP_STATUS_FINISH_SYSTEMERROR, post.curStatus);
    }

    @Test
    public void firmwareFilesAreDownloadedListedAndDeleted() throws Exception {
        FileUtils.download(base + "/swipe.zip");
        File zip = FileUtils.getFile();
        assertEquals(2048, zip.length());
        assertTrue(FileUtils.list().containsKey("swipe.zip"));
        assertTrue(FileUtils.isFile(zip.getPath()));
        FileUtils.delFile();
        assertFalse(zip.exists());
        assertTrue(FileUtils.list().isEmpty());

        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl");
        HttpModel.download(base + "/swipe.zip", dir.getPath(), "a.zip");
        assertEquals(2048, new File(dir, "a.zip").length());
    }
}
