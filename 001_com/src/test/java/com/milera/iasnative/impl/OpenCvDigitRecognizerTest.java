/*
 * Draws a bold black "3" centred on a white 28x28 grey image and copies its bytes into a
 * one-channel Mat. It then checks that the singleton recognizer reads 3 and that the set of PNG
 * files in Config.tempDir is the same before and after.
 */
package com.milera.iasnative.impl;

import static org.junit.Assert.assertEquals;

import com.milera.iasnative.Config;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/** The digit library (opencv_dll stand-in) run from classes, as the tests and an IDE run it. */
public class OpenCvDigitRecognizerTest {
    @BeforeClass
    public static void load() {
        new NativeLibLoader().loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    @Test
    public void recognizeReadsADigitAndRemovesItsTempImage() {
        BufferedImage img = new BufferedImage(28, 28, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 28, 28);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        // The x offset centres the glyph horizontally, and baseline 23 keeps a 26-point digit
        // inside the 28 rows.
        g.drawString("3", (28 - g.getFontMetrics().stringWidth("3")) / 2, 23);
        g.dispose();
        Mat mat = new Mat(28, 28, CvType.CV_8UC1);
        // TYPE_BYTE_GRAY stores one byte per pixel, row by row, the same layout as a CV_8UC1 Mat,
        // so the raw buffer can be put at (0, 0) in one call.
        mat.put(0, 0, ((DataBufferByte) img.getRaster().getDataBuffer()).getData());

        FilenameFilter png = (dir, name) -> name.endsWith(".png");
        String[] before = new File(Config.tempDir).list(png);
        assertEquals(3, OpenCvDigitRecognizer.getInstance().recognize(mat));
        String[] after = new File(Config.tempDir).list(png);
        Arrays.sort(before);
        Arrays.sort(after);
        // Both listings are sorted first, so only the set of names counts, not the order the file
        // system returns them in.
        assertEquals(Arrays.asList(before), Arrays.asList(after));
    }
}
