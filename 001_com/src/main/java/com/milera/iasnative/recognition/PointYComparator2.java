/*
 * Raw comparator that casts both arguments to Point and orders them by ascending y, comparing the
 * double values exactly.
 */
package com.milera.iasnative.recognition;

import java.util.Comparator;

import org.opencv.core.Point;

final class PointYComparator2 implements Comparator {
    @Override
    public int compare(final Object o1, final Object o2) {
        return this.compareY((Point)o1, (Point)o2);
    }

    public int compareY(final Point point1, final Point point2) {
        if (point1.y < point2.y) {
            return -1;
        }
        if (point1.y > point2.y) {
            return 1;
        }
        return 0;
    }
}
