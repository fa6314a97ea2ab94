/*
 * Orders OpenCV points by x truncated to int, so x values that differ only in their fraction
 * compare equal.
 */
package com.milera.iasnative.recognition;

import java.util.Comparator;

import org.opencv.core.Point;

final class PointXTruncComparator implements Comparator<Point> {
    public int compareX(Point first, Point second) {
        return (int)first.x - (int)second.x;
    }

    @Override
    public int compare(Point first, Point second) {
        return compareX(first, second);
    }
}
