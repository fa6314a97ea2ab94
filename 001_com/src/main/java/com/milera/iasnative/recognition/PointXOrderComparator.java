/*
 * Comparator that orders OpenCV points by x alone, smallest first.
 */
package com.milera.iasnative.recognition;

import java.util.Comparator;

import org.opencv.core.Point;

final class PointXOrderComparator implements Comparator<Point>


{



    /**
     * Sorts ascending by x; fractional differences count.
     */
    public int compareX(Point o1, Point o2)

    {
        Double l1 = o1.x;
        Double l2= o2.x;



        // Double.compare unboxes both values, so this matches comparing the raw x doubles.
        return Double.compare(l1, l2);
    }

    @Override
    public int compare(Point a, Point b)

    {
        return compareX(a, b);
    }
}
