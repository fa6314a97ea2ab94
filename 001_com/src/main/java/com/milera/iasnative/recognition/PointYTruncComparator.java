/*
 * Orders points by y truncated toward zero, so 5.4 and 5.6 tie, as do -0.5 and 0.5.
 */
package com.milera.iasnative.recognition;

import java.util.Comparator;

import org.opencv.core.Point;

final class PointYTruncComparator implements Comparator<Point>

{

    public int compareY(Point o1, Point o2) {
        int y1 = (int) o1.y;
        int y2 = (int) o2.y;
        return y1-y2;
    }

    @Override
    public int compare(Point a, Point b)

    {
        return compareY(a, b);
    }
}
