/*
 * Sorts OpenCV contours by their enclosed area so that the largest comes first. The untyped
 * compare casts both arguments to MatOfPoint and hands them to compareByArea.
 */
package com.milera.iasnative.recognition;

import java.util.Comparator;

import org.opencv.core.MatOfPoint;
import org.opencv.imgproc.Imgproc;

/** 轮廓面积比较器 */
final class ContourAreaComparator implements Comparator {
    /**
     * 按轮廓面积比较，按面积降序，即面积大的排前面。
     *
     * @param c1 轮廓1
     * @param c2 轮廓2
     * @return 面积之差
     */
    public int compareByArea(MatOfPoint c1, MatOfPoint c2) {
        // Each area is cut to an int. Areas of 120.7 and 300.2 become 120 and 300, giving 300 -
        // 120 = 180 > 0, so c2 sorts ahead of c1.
        int area1 = (int) Imgproc.contourArea(c1);
        int area2 = (int) Imgproc.contourArea(c2);

        return area2 - area1;
    }

    /** {@inheritDoc} */
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByArea((MatOfPoint) lhs, (MatOfPoint) rhs);
    }
}
