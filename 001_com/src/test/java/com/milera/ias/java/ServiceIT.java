package com.milera.ias.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

/** The service's own actions, run from the distribution folder. */
public class ServiceIT {

    @Test
    public void exitJarAnswersThenEnds() throws Exception {
        int port = Dist.freePort();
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
        String answer = Dist.get("http://127.0.0.1:" + port + "/?r=clearAndExit&callback=cb");
        assertEquals(0, new JSONObject(answer.substring(3, answer.length() - 1)).getInt("status"));
        assertTrue(p.waitFor(10, TimeUnit.SECONDS));
        assertTrue(temp.isDirectory());
        assertEquals(0, temp.list().length);
    }
}
