/*
 * Runs Text.main with System.out swapped for an in-memory UTF-8 stream, then checks what it
 * printed: text that starts with "main" and contains a fixed number.
 */
package com.milera.ias.java.test;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Text's main loads OpenCV (from build/nativeLib, as run from classes) and prints its number. */
public class TextTest {
    @Test
    public void mainPrintsItsNumber() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Text.main(new String[0]);
        } finally {
            // The stream is restored in finally, so a throwing main does not leave later tests
            // writing into the buffer.
            System.setOut(stdout);
        }
        String printed = new String(out.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(printed, printed.startsWith("main"));
        assertTrue(printed, printed.contains("3.522911526943062E-4"));
    }
}
