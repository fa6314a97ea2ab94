/*
 * Orders contours largest area first; pickQuadrilateral sorts with it. Areas are truncated to int,
 * so two areas with the same whole part tie.
 */
package com.milera.iasnative.recognition;

import java.util.Comparator;

import org.opencv.core.MatOfPoint;
import org.opencv.imgproc.Imgproc;

final class DescendingAreaComparator implements Comparator<MatOfPoint>

{


    public

    int compareArea(MatOfPoint o1, MatOfPoint o2)

    {
        int area1 = (int) Imgproc.contourArea(o1);
        int area2= (int) Imgproc.contourArea(o2);

        return area2 - area1;
    }

    @Override
    public int compare(MatOfPoint a, MatOfPoint b)

    {
        return compareArea(a, b);
    }
}
