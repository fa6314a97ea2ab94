/*
 * Runs the packaged service or Main as separate processes: exitJar and clearAndExit must answer
 * and then let the process end within 10 seconds, and Main must print the download list it fetches
 * through the standIn proxy.
 */
package com.milera.ias.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

/** The service's own actions and com.milera.ias.java.Main, run from the distribution folder. */
public class ServiceIT {

    @Test
    public void exitJarAnswersThenEnds() throws Exception {
        int port = Dist.freePort();
        // The second free port is only the proxy setting; nothing listens on it.
        Process p = Dist.service(port, Dist.freePort());
        assertEquals(0, Dist.action(port, "exitJar", "").getInt("status"));
        assertTrue(p.waitFor(10, TimeUnit.SECONDS));
    }

    @Test
    public void clearAndExitEmptiesTempFileThenEnds() throws Exception {
        File temp = new File(Dist.DIR, "tempFile");
        new File(temp, "sub").mkdirs();
        Files.write(new File(temp, "sub/a.jpg").toPath(), new byte[] {1});
        int port = Dist.freePort();
        Process p = Dist.service(port, Dist.freePort());
        // callback=cb wraps the JSON as cb(...), so substring(3, length - 1) strips the cb( prefix
        // and the closing parenthesis.
        String answer = Dist.get("http://127.0.0.1:" + port + "/?r=clearAndExit&callback=cb");
        assertEquals(0, new JSONObject(answer.substring(3, answer.length() - 1)).getInt("status"));
        assertTrue(p.waitFor(10, TimeUnit.SECONDS));
        // tempFile must survive, but empty, with sub and its file gone.
        assertTrue(temp.isDirectory());
        assertEquals(0, temp.list().length);
    }

    @Test
    public void mainPrintsTheDownloadList() throws Exception {
        int proxyPort = Dist.freePort();
        Process standIn = Dist.standIn(proxyPort, Dist.freePort());
        // Port 0 makes Dist.java return at once; the loop below instead polls main.log for up to
        // about 10 seconds.
        Process main = Dist.java(Dist.DIR, "main", 0, "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + proxyPort,
                "-cp", "ias-service.jar", "com.milera.ias.java.Main");
        try {
            for (int i = 0; i < 100 && !Dist.log(Dist.DIR, "main").contains("\"data\":["); i++) {
                Thread.sleep(100);
            }
            assertTrue(Dist.log(Dist.DIR, "main"), Dist.log(Dist.DIR, "main").contains("response = {\"status\":0,\"data\":["));
        } finally {
            main.destroy();
            standIn.destroy();
        }
    }
}
