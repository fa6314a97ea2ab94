/*
 * Starts the cleanup jar in a new java process whose working directory is a fresh temporary
 * folder, and checks that it exits 0 both when there is no tempFile folder and when one holds a
 * nested image and a log file, leaving tempFile absent in the first case and empty in the second.
 */
package com.milera.ias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The cleanup program, run as a user runs it: its jar from the service's distribution folder. */
public class MainIT {
    static final String JAR = new File("../001_com/target/dist/ias-cleanup.jar").getAbsolutePath();

    static int run(File dir) throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", JAR)
                .directory(dir).inheritIO().start();
        // exitValue throws while the process is still running, so the 10 second wait has to
        // succeed before it is read.
        assertTrue(p.waitFor(10, TimeUnit.SECONDS));
        return p.exitValue();
    }

    @Test
    public void emptiesTempFileAndExitsZero() throws Exception {
        File dir = Files.createTempDirectory("cleanup").toFile();
        assertEquals(0, run(dir));
        assertFalse(new File(dir, "tempFile").exists());

        File temp = new File(dir, "tempFile");
        new File(temp, "scanImg").mkdirs();
        Files.write(new File(temp, "scanImg/1.jpg").toPath(), new byte[] {1});
        Files.write(new File(temp, "applog.txt").toPath(), new byte[] {1});
        assertEquals(0, run(dir));
        assertEquals(0, temp.list().length);
    }
}
