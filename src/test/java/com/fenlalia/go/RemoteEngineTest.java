package com.fenlalia.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The remote jobs against stubs/remote/server.py on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class RemoteEngineTest {
    private static Process server;
    private static String url;
    private App app;

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        int port = freePort();
        url = "http://127.0.0.1:" + port;
        File weights = App.file("remote.bin.gz", new byte[1000]);
        server = new ProcessBuilder("python3", "stubs/remote/server.py", "--port", String.valueOf(port),
                "--weights", weights.getPath(), "--token", "t0k", "--model", "kata-remote")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 200; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) { return; } catch (Exception e) { Thread.sleep(50); }
        }
        throw new AssertionError("server did not start");
    }

    @AfterClass
    public static void stopServer() {
        server.descendants().forEach(ProcessHandle::destroy);
        server.destroy();
    }

    @After
    public void close() {
        app.controller.destroy();
    }

    private App remote() throws Exception {
        app = new App();
        app.ai().saveRemoteConfig(url + "/", "t0k", "kata-remote", "actual");
        return app;
    }

    @Test
    public void testRemoteConfigChecksTheTokenAndSavesNothing() throws Exception {
        app = new App();
        String before = app.ai().remoteConfig();
        app.ai().testRemoteConfig(url, "t0k", "kata-remote", "");
        JSONObject ok = app.next("remoteTest");
        assertTrue(ok.toString(), ok.getBoolean("ok"));
        app.ai().testRemoteConfig(url, "wrong", "kata-remote", "");
        JSONObject refused = app.next("remoteTest");
        assertFalse(refused.getBoolean("ok"));
        assertEquals(401, refused.getInt("code"));
        assertEquals(before, app.ai().remoteConfig());
    }

    @Test
    public void saveSwitchesTheLiveEngineAndBack() throws Exception {
        remote();
        assertEquals("remote", app.next("status").getString("backend"));
        JSONObject config = new JSONObject(app.ai().remoteConfig());
        assertEquals("remote", config.getString("backend"));
        assertEquals(url + "/", config.getString("url"));
        assertEquals("t0k", config.getString("token"));
        assertEquals("kata-remote", config.getString("model"));
        assertEquals("actual", config.getString("actualModel"));
        assertEquals("remote", new JSONObject(app.ai().status()).getString("backend"));
        app.ai().saveRemoteConfig("", "", "", "");
        assertEquals("local", new JSONObject(app.ai().remoteConfig()).getString("backend"));
        assertEquals("android", new JSONObject(app.ai().status()).getString("platform"));
    }

    @Test
    public void queryRemoteInfoAnswersTheServersModel() throws Exception {
        remote();
        app.ai().queryRemoteInfo();
        JSONObject info = app.next("remoteInfo");
        assertTrue(info.getBoolean("ok"));
        assertEquals("kata-remote", new JSONObject(info.getString("body")).getString("model"));
    }

    @Test
    public void playsThroughTheServer() throws Exception {
        remote();
        app.ai().genmove("B", "[\"B:E5\",\"W:C3\"]", 9, 7.5, 50, "[]", 5);
        JSONObject move = app.next("move");
        assertTrue(move.toString(), move.getBoolean("ok"));
        assertEquals(5, move.getInt("token"));
        assertEquals("remote", move.getString("backend"));
        assertTrue(move.getString("move").matches("[A-HJ][1-9]"));
    }

    @Test
    public void reviewsThroughTheServer() throws Exception {
        remote();
        app.ai().analyze("r2", 9, 7.5, 20, "[\"W:E5\"]", "[\"C3\",\"G7\"]");
        JSONObject review = app.next("review");
        assertTrue(review.toString(), review.getBoolean("ok"));
        assertEquals("r2", review.getString("id"));
        assertEquals("remote", review.getString("backend"));
        assertTrue(review.getJSONArray("moveInfos").length() > 0);
        assertEquals("B", review.getJSONObject("rootInfo").getString("currentPlayer"));
        assertEquals(1, review.getInt("turnNumber"));
        assertEquals(1.0, review.getJSONArray("ownership").getDouble(6 * 9 + 2), 0); // Black's C3
    }

    @Test
    public void prewarmFindsAServerDown() throws Exception {
        app = new App();
        app.ai().saveRemoteConfig("http://127.0.0.1:" + freePort(), "", "m", "");
        assertTrue(new JSONObject(app.ai().status()).getBoolean("ready"));
        app.ai().prewarm();
        app.until(s -> !s.optBoolean("ready", true));
    }

    @Test
    public void errorBranchesAndCancel() throws Exception {
        app = new App();
        String[] reply = new String[2];
        BlockingQueue<String> paths = new LinkedBlockingQueue<>();
        CountDownLatch release = new CountDownLatch(1);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            exchange.getRequestBody().readAllBytes();
            if (reply[0] == null) {
                try { release.await(20, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            }
            byte[] body = String.valueOf(reply[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply[0] == null ? 200 : Integer.parseInt(reply[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        RemoteHttpEngine engine = new RemoteHttpEngine("http://127.0.0.1:" + http.getAddress().getPort() + "/",
                "", "m", 100, events::add);
        try {
            String[][] cases = {
                {"analyze", "503", "{}", "HTTP 503"},
                {"analyze", "200", "not json", "远程返回不是 JSON 数组"},
                {"analyze", "200", "[]", "远程返回空结果"},
                {"analyze", "200", "[{\"id\":\"e\"},{\"error\":\"boom\"}]", "boom"},
                {"genmove", "200", "{\"ok\":false,\"error\":\"busy\"}", "busy"},
                {"genmove", "200", "{\"ok\":true,\"move\":\" \"}", "远程没有返回落子"},
            };
            for (String[] c : cases) {
                reply[0] = c[1];
                reply[1] = c[2];
                if (c[0].equals("analyze")) engine.analyze("e", 9, 7.5, 10, "[]", "[]");
                else engine.genmove("B", "[]", 9, 7.5, 10, "[]", 8);
                JSONObject event = new JSONObject(events.poll(20, TimeUnit.SECONDS));
                assertFalse(event.getBoolean("ok"));
                assertEquals(c[3], event.getString("error"));
            }
            reply[0] = null;
            paths.clear();
            engine.analyze("r9", 9, 7.5, 10, "[]", "[]");
            assertEquals("/analyze", paths.poll(20, TimeUnit.SECONDS));
            engine.analyze("r10", 9, 7.5, 10, "[]", "[]");
            reply[1] = "{\"ok\":true}";
            engine.stopAnalysis();
            assertEquals("r9", new JSONObject(events.poll(20, TimeUnit.SECONDS)).getString("id"));
            JSONObject queued = new JSONObject(String.valueOf(events.poll(20, TimeUnit.SECONDS)));
            assertEquals("r10", queued.getString("id"));
            assertFalse(queued.getBoolean("ok"));
            reply[0] = "200";
            assertEquals("/cancel/r9", paths.poll(20, TimeUnit.SECONDS));
        } finally {
            release.countDown();
            engine.shutdown();
            http.stop(0);
        }
    }
}
