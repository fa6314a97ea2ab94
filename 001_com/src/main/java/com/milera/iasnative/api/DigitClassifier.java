/*
 * Contract mapping an OpenCV Mat to an int classification result.
 */
package com.milera.iasnative.api;

import org.opencv.core.Mat;

public interface DigitClassifier {
    int recognize(Mat mat);
}
