/*
 * Orders contours by the left edge of their bounding rectangles, leftmost first.
 */
package com.milera.iasnative.recognition;

import java.util.Comparator;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
* Compare two shapes based on their bounding box's x location
*/
final class BoundingXComparator implements Comparator<MatOfPoint>

{

   /**
    * Both bounding rectangles are recomputed on every call, so a sort repeats this work for each
    * comparison.
    */
   public int compareX(MatOfPoint o1, MatOfPoint o2) {
       Rect b1 = Imgproc.boundingRect(o1);
       Rect b2 = Imgproc.boundingRect(o2);

       return b1.x - b2.x;
   }

   @Override
   public int compare(MatOfPoint a, MatOfPoint b)

   {
       return compareX(a, b);
   }
}
