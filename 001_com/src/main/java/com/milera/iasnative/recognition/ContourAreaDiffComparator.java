package com.milera.iasnative.recognition;

import java.util.Comparator;

import org.opencv.core.MatOfPoint;
import org.opencv.imgproc.Imgproc;

final class ContourAreaDiffComparator implements Comparator<MatOfPoint>

{


    /**
     * Sorts ascending by area, smallest first. The difference is truncated, so areas 10.2 and 10.8
     * compare equal.
     */
    public

    int compareAreaDiff(MatOfPoint o1, MatOfPoint o2)

    {
        Double l1 =Imgproc.contourArea(o1);
        Double l2= Imgproc.contourArea(o2);

        return (int) (l1-l2);
    }

    @Override
    public int compare(MatOfPoint a, MatOfPoint b)

    {
        return compareAreaDiff(a, b);
    }
}
