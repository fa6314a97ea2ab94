package com.milera.iasnative.recognition;

import java.util.Comparator;

import org.opencv.core.Point;

/** Point比较器 */
final class PointYComparator implements Comparator {
    /**
     * 按y轴的大小比较Point。
     *
     * @param p1 点1
     * @param p2 点2
     * @return y坐标之差
     */
    public int compareByY(Point p1, Point p2) {
        // Truncates to int, so points whose y differs by less than 1 compare as equal.
        return (int) (p1.y - p2.y);
    }

    /** {@inheritDoc} */
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByY((Point) lhs, (Point) rhs);
    }
}
