/*
 * Comparator that orders OpenCV points by x alone, smallest first.
 */
package com.milera.iasnative.recognition;

import java.util.Comparator;

import org.opencv.core.Point;

final class PointXComparator implements Comparator<Point>

{

    /**
     * Sorts ascending by x; fractional differences count.
     */
    public int compareX(Point o1, Point o2) {
        double x1 = o1.x;
        double x2 = o2.x;
        return Double.compare(x1, x2);
    }

    @Override
    public int compare(Point a, Point b)

    {
        // y plays no part; points sharing an x compare as equal.
        return compareX(a, b);
    }
}
