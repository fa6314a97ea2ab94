/*
 * Orders contours by Imgproc.contourArea, smallest first, recomputing both areas on every
 * comparison.
 */
package com.milera.iasnative.recognition;

import java.util.Comparator;

import org.opencv.core.MatOfPoint;
import org.opencv.imgproc.Imgproc;

final class ContourAreaDiffComparator implements Comparator<MatOfPoint>

{


    /**
     * Sorts ascending by area, smallest first; fractional differences count.
     */
    public

    int compareAreaDiff(MatOfPoint o1, MatOfPoint o2)

    {
        // The boxed values are unboxed again for Double.compare, so the result is the same as
        // comparing the raw doubles.
        Double area1 =Imgproc.contourArea(o1);
        Double area2= Imgproc.contourArea(o2);

        return Double.compare(area1, area2);
    }

    @Override
    public int compare(MatOfPoint a, MatOfPoint b)

    {
        return compareAreaDiff(a, b);
    }
}
