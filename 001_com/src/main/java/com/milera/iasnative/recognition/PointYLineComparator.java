/*
 * Orders points by y, smallest first; x never breaks a tie.
 */
package com.milera.iasnative.recognition;

import java.util.Comparator;

import org.opencv.core.Point;

final class PointYLineComparator implements Comparator<Point>

{

    /**
     * Sorts ascending by y; fractional differences count.
     */
    public int compareY(Point o1, Point o2) {
        double y1 = o1.y;
        double y2 = o2.y;
        return Double.compare(y1, y2);
    }

    @Override
    public int compare(Point a, Point b)

    {
        return compareY(a, b);
    }
}
