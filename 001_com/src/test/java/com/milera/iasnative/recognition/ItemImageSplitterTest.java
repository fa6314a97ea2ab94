package com.milera.iasnative.recognition;

import static org.junit.Assert.assertEquals;

import com.milera.iasnative.impl.ImageProcessorImpl;
import com.milera.iasnative.impl.NativeLibLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class ItemImageSplitterTest {

    static void black(Mat mat, int row, int from, int to) {
        for (int x = from; x <= to; x++) mat.put(row, x, 0);
    }

    /**
     * A stroke on top, then split rows in the lower half: rows 18-20 split at x 13-16, rows 21-24
     * at x 2-8, which does not line up with the rows above, and a bar under them. The rows kept
     * are 21-24, the ones connected to the last.
     */
    @Test
    public void lowerSplitRowsKeepTheRunConnectedToTheLast() throws Exception {
        new NativeLibLoader().loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
        Field imageProcessor = ItemImageSplitter.class.getDeclaredField("imageProcessor");
        imageProcessor.setAccessible(true);
        imageProcessor.set(null, new ImageProcessorImpl());
        Mat glyph = new Mat(30, 22, CvType.CV_8UC1, new Scalar(255));
        for (int row = 0; row <= 12; row++) black(glyph, row, 4, 5);
        for (int row = 18; row <= 20; row++) {
            black(glyph, row, 9, 13);
            black(glyph, row, 16, 20);
        }
        for (int row = 21; row <= 24; row++) {
            black(glyph, row, 2, 2);
            black(glyph, row, 8, 8);
        }
        black(glyph, 25, 2, 11);
        Method removeVerticalLine = ItemImageSplitter.class.getDeclaredMethod("removeVerticalLine", Mat.class);
        removeVerticalLine.setAccessible(true);
        Mat result = (Mat) removeVerticalLine.invoke(null, glyph);
        // The stroke above the separation reads as one, so a 20x20 glyph is drawn.
        assertEquals(20, result.width());
    }
}
