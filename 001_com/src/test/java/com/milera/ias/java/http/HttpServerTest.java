/*
 * Talks raw HTTP/1.1 to an in-process HttpServer over plain sockets, so the exact status line,
 * headers and body bytes can be checked. The server starts once on a free port and stops after all
 * tests. get and post build request text with Connection: close, exchange reads until the server
 * closes, and assertAnswer checks that the JSON body, plain or wrapped as callback(...), holds
 * exactly status and msg.
 */
package com.milera.ias.java.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service's answers over HTTP, from HttpServer on a free port.
 */
public class HttpServerTest {
    private static HttpServer server;
    private static int port;

    @BeforeClass
    public static void startServer() throws IOException {
        // Binding port 0 lets the system pick a free port, read back before the socket is closed
        // so HttpServer can bind it.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        server = new HttpServer(port);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void noActionAnswers406WithCallbackAndCorsHeader() throws IOException {
        String reply = get("callback=f");
        // Even a 406 answer goes out as HTTP 200; the error code lives only in the JSON.
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 "));
        assertTrue(reply, reply.contains("\r\nAccess-Control-Allow-Origin: *\r\n"));
        assertAnswer(reply, "f", 406, "invalid action");
        // a callback that is not a function name is not echoed: plain JSON
        assertAnswer(get("callback=%3Cb%3Ef%3C/b%3E"), null, 406, "invalid action");
    }

    @Test
    public void queryIsUtf8DecodedAndUnknownActionIsNamed() throws IOException {
        assertAnswer(get("r=foo"), null, 406, "invalid action foo");

        // r=未知, callback=回: the reply carries Chinese text, Content-Length counts its bytes
        String reply = get("r=%E6%9C%AA%E7%9F%A5&callback=%E5%9B%9E");
        assertAnswer(reply, "回", 406, "invalid action 未知");
        String body = body(reply);
        // Content-Length must count UTF-8 bytes, not characters; each Chinese character here takes
        // three bytes.
        assertTrue(reply, reply.contains("\r\nContent-Length: " + body.getBytes("UTF-8").length + "\r\n"));
    }

    @Test
    public void urlencodedPostGivesTheSameAnswers() throws IOException {
        // Each form is sent once as a GET query and once as a urlencoded POST body, and the two
        // reply bodies must match, including the a+b callback.
        String[] forms = {"callback=f", "r=foo&callback=f", "r=%E6%9C%AA%E7%9F%A5&callback=a+b"};
        for (String form : forms) {
            assertEquals(form, body(get(form)), body(post("application/x-www-form-urlencoded", "", form)));
        }
        // A body of another type is not read as fields: r comes from the query alone
        assertAnswer(post("application/json", "?r=foo", "{\"r\":\"bar\"}"), null, 406, "invalid action foo");
        assertAnswer(post("text/plain", "?r=foo", "r=bar"), null, 406, "invalid action foo");
    }

    private static void assertAnswer(String reply, String callback, int status, String msg) {
        String body = body(reply);
        if (callback != null) {
            // With a callback the body must be exactly name(...); the wrapper is removed before
            // parsing.
            assertTrue(reply, body.startsWith(callback + "(") && body.endsWith(")"));
            body = body.substring(callback.length() + 1, body.length() - 1);
        }
        JSONObject json = new JSONObject(body);
        assertEquals(reply, status, json.getInt("status"));
        assertEquals(reply, msg, json.getString("msg"));
        // Exactly two keys, status and msg, and nothing else.
        assertEquals(reply, 2, json.length());
    }

    private static String get(String query) throws IOException {
        return exchange("GET /?" + query + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
    }

    private static String post(String contentType, String query, String body) throws IOException {
        return exchange("POST /" + query + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\nContent-Type: " + contentType
                + "\r\nContent-Length: " + body.getBytes("UTF-8").length + "\r\n\r\n" + body);
    }

    private static String body(String reply) {
        // Everything after the first blank line, which ends the headers.
        return reply.substring(reply.indexOf("\r\n\r\n") + 4);
    }

    /**
     * Sends a raw request and reads the whole reply, up to the server closing the connection.
     */
    private static String exchange(String request) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        try {
            // A 10-second read timeout keeps a server that never closes from hanging the test.
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(request.getBytes("UTF-8"));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reading to end of stream works because every request asks for Connection: close.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            socket.close();
        }
    }
}
