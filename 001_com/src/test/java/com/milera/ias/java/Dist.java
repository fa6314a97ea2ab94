package com.milera.ias.java;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Starts the programs the way a user does: the service jar from the distribution folder the build
 * made (target/dist), and the remote-server stand-in of stubs/ that it reaches through the proxy
 * settings.
 */
public class Dist {
    public static final File DIR = new File("target/dist").getAbsoluteFile();
    public static final File STUBS = new File("../stubs").getAbsoluteFile();

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** java with the given arguments, in dir, output to dir/name.log; waits for the port when it is > 0. */
    public static Process java(File dir, String name, int port, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, name + ".log")).start();
        for (int i = 0; port > 0 && i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return p;
            } catch (IOException e) {
                if (!p.isAlive()) {
                    break;
                }
                Thread.sleep(100);
            }
        }
        if (port > 0) {
            throw new IllegalStateException(name + " did not start: " + log(dir, name));
        }
        return p;
    }

    public static String log(File dir, String name) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(new File(dir, name + ".log").toPath()), StandardCharsets.UTF_8);
    }

    /** The stand-in of the remote servers on its port, with its data folder, handing digits on to the service. */
    public static Process standIn(int port, int servicePort) throws Exception {
        return java(STUBS, "stand-in", port, "-cp", new File(STUBS, "target/classes").getPath(),
                "stubs.server.RemoteServers", String.valueOf(port), new File(STUBS, "data").getPath(),
                "http://127.0.0.1:" + servicePort + "/");
    }

    /** The service from the distribution folder, reaching the remote servers through the stand-in. */
    public static Process service(int port, int proxyPort) throws Exception {
        return java(DIR, "service", port, "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + proxyPort,
                "-jar", "ias-service.jar", String.valueOf(port));
    }

    public static String get(String url) throws IOException {
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    /** POST of a body that is not urlencoded: the service keeps it whole under postData. */
    public static String post(String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    static String read(HttpURLConnection c) throws IOException {
        c.setReadTimeout(120000);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** One service action: GET /?r=ACTION&query on the service's port. */
    public static JSONObject action(int port, String action, String query) throws IOException {
        return new JSONObject(get("http://127.0.0.1:" + port + "/?r=" + action + (query.isEmpty() ? "" : "&" + query)));
    }
}
