/*
 * Orders OpenCV points by y truncated to int, ignoring the fractional part of each coordinate.
 */
package com.milera.iasnative.recognition;

import java.util.Comparator;

import org.opencv.core.Point;

final class PointYComparator4 implements Comparator<Point> {
    public int compareY(Point first, Point second) {
        return (int)first.y - (int)second.y;
    }

    @Override
    public int compare(Point first, Point second) {
        return compareY(first,second);
    }
}
