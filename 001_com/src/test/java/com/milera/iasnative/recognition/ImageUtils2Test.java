package com.milera.iasnative.recognition;

import static org.junit.Assert.assertEquals;

import com.milera.iasnative.impl.NativeLibLoader;

import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.Point;
import org.opencv.core.Rect;

public class ImageUtils2Test {

    @BeforeClass
    public static void load() {
        new NativeLibLoader().loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    @Test
    public void regionGrowsToEveryEdgeAndFindsEachPixelOnce() {
        int[][] grid = new int[3][5];
        List<Point> points = ImageUtils2.growRegion(grid, 0, new Rect(1, 1, 2, 1), 100, 100, 3);
        assertEquals(15, new HashSet<>(points).size());
        assertEquals(15, points.size());
    }
}
