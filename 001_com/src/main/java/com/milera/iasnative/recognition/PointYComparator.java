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
     * @return y坐标的比较结果
     */
    public int compareByY(Point p1, Point p2) {
        return Double.compare(p1.y, p2.y);
    }

    /** {@inheritDoc} */
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByY((Point) lhs, (Point) rhs);
    }
}
