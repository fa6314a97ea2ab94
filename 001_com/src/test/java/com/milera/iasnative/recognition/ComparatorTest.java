/*
 * Sorts points less than one unit apart with each Y and X point comparator, and triangles by area
 * with ContourAreaDiffComparator, expecting the smallest value first each time. Values 0.6 apart
 * make the result depend on comparing the doubles themselves, since rounding them to whole numbers
 * would tie them.
 */
package com.milera.iasnative.recognition;

import static org.junit.Assert.assertEquals;

import com.milera.iasnative.impl.NativeLibLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/** The recognizer's comparators order by the value itself, fractions included. */
public class ComparatorTest {

    @Test
    public void valuesLessThanOneApartSortInOrder() {
        List<Comparator<Point>> byY = Arrays.<Comparator<Point>>asList(new PointYComparator3(), new PointYDeltaComparator(),
                new PointYFloatComparator(), new PointYGapComparator(), new PointYLineComparator(), new PointYRowComparator());
        for (Comparator<Point> c : byY) {
            // Each comparator gets a fresh list in descending order, so every sort must actually
            // reorder it.
            List<Point> points = new ArrayList<>(Arrays.asList(new Point(0, 2.0), new Point(0, 1.4), new Point(0, 0.8)));
            Collections.sort(points, c);
            // A delta of 0 demands the exact point, and the class name in the message shows which
            // comparator failed.
            assertEquals(c.getClass().getSimpleName(), 0.8, points.get(0).y, 0);
        }
        List<Comparator<Point>> byX = Arrays.<Comparator<Point>>asList(new PointXComparator(), new PointXColumnComparator(),
                new PointXOrderComparator());
        for (Comparator<Point> c : byX) {
            List<Point> points = new ArrayList<>(Arrays.asList(new Point(2.0, 0), new Point(1.4, 0), new Point(0.8, 0)));
            Collections.sort(points, c);
            assertEquals(c.getClass().getSimpleName(), 0.8, points.get(0).x, 0);
        }
        List<Point> points = new ArrayList<>(Arrays.asList(new Point(0, 2.0), new Point(0, 1.4), new Point(0, 0.8)));
        Collections.sort(points, new PointYComparator());
        assertEquals(0.8, points.get(0).y, 0);

        // MatOfPoint and contourArea need the native library, so it is loaded before the contours
        // are built.
        new NativeLibLoader().loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
        // Triangles of area 2, 1.5 and 1.
        List<MatOfPoint> contours = new ArrayList<>(Arrays.asList(
                new MatOfPoint(new Point(0, 0), new Point(2, 0), new Point(0, 2)),
                new MatOfPoint(new Point(0, 0), new Point(3, 0), new Point(0, 1)),
                new MatOfPoint(new Point(0, 0), new Point(2, 0), new Point(0, 1))));
        // The areas are half of 2x2 = 2, half of 3x1 = 1.5 and half of 2x1 = 1, so the contour of
        // area 1 must come first.
        Collections.sort(contours, new ContourAreaDiffComparator());
        assertEquals(1.0, Imgproc.contourArea(contours.get(0)), 0);
    }
}
