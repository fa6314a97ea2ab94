/*
 * Checks three ImageUtils2 helpers on small inputs: growRegion on an all-zero 3x5 grid, toRowGrid
 * on a 2x3 Mat, and suppressDarkPixels on a 3000x3000 white image with one grey pixel.
 */
package com.milera.iasnative.recognition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milera.iasnative.impl.NativeLibLoader;

import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;

public class ImageUtils2Test {

    @BeforeClass
    public static void load() {
        new NativeLibLoader().loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    @Test
    public void regionGrowsToEveryEdgeAndFindsEachPixelOnce() {
        int[][] grid = new int[3][5];
        // Every cell has the same value, so the region grown from the seed rectangle must cover
        // all 15 cells. Comparing the set size with the list size shows that no cell is listed
        // twice.
        List<Point> points = ImageUtils2.growRegion(grid, 0, new Rect(1, 1, 2, 1), 100, 100, 3);
        assertEquals(15, new HashSet<>(points).size());
        assertEquals(15, points.size());
    }

    @Test
    public void rowGridHoldsEachPixelAtItsRowAndColumn() {
        Mat mat = new Mat(2, 3, CvType.CV_8UC1);
        mat.put(0, 0, new byte[]{1, 2, 3, 4, 5, 6});
        int[][] grid = ImageUtils2.toRowGrid(mat);
        assertArrayEquals(new int[]{1, 2, 3}, grid[0]);
        assertArrayEquals(new int[]{4, 5, 6}, grid[1]);
    }

    @Test
    public void darkPixelOfALargeBrightImageIsDarkened() {
        Mat mat = new Mat(3000, 3000, CvType.CV_8UC1, new Scalar(255));
        // The single value 100 at (0, 0) must come out below 100 after the call with 50.
        mat.put(0, 0, 100);
        ImageUtils2.suppressDarkPixels(mat, 50);
        assertTrue(mat.get(0, 0)[0] < 100);
    }
}
