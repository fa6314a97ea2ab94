package com.milera.ias.java.test;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TestRecognize's main, run as a user runs it from classes: its image path "F:\test\750625.jpg" is, on Linux, a
 * file of that name in the working folder. The working folder here has the natives (build/nativeLib) and models
 * (data/model) of the module; its passes (1000 of them, 100 ms apart) read the card's student ID; the program is
 * stopped after the first.
 */
public class TestRecognizeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainRecognizesTheCardAtItsPath() throws Exception {
        File dir = tmp.newFolder("run");
        new File(dir, "build/nativeLib").mkdirs();
        Files.createSymbolicLink(new File(dir, "build/nativeLib/linux").toPath(), new File("build/nativeLib/linux").getAbsoluteFile().toPath());
        Files.createSymbolicLink(new File(dir, "data").toPath(), new File("data").getAbsoluteFile().toPath());
        Files.copy(new File("../stubs/data/cards/8001-photo.jpg").toPath(), new File(dir, "F:\\test\\750625.jpg").toPath());
        HttpServer server = CardImages.examServer(new File("../stubs/data"));
        File log = new File(tmp.getRoot(), "run.log");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + server.getAddress().getPort(),
                "-cp", System.getProperty("java.class.path"), TestRecognize.class.getName())
                .directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        String printed = "";
        try {
            for (int i = 0; i < 1200 && !printed.contains("studentID = 305128") && p.isAlive(); i++) {
                Thread.sleep(100);
                printed = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            }
        } finally {
            p.destroy();
            server.stop(0);
        }
        assertTrue(printed, printed.contains("studentID = 305128"));
    }
}
