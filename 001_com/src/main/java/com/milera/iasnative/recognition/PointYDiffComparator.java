/*
 * Orders Points by ascending y after truncating each y to int, so y values 2.3 and 2.9 compare
 * equal.
 */
package com.milera.iasnative.recognition;

import java.util.Comparator;

import org.opencv.core.Point;

final class PointYDiffComparator implements Comparator {
    @Override
    public int compare(final Object o1, final Object o2) {
        return this.compareYDiff((Point)o1, (Point)o2);
    }

    public int compareYDiff(final Point point1, final Point point2) {
        return (int)point1.y - (int)point2.y;
    }
}
