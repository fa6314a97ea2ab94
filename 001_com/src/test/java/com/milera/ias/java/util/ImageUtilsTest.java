/*
 * Checks ImageUtils.img2Mat and mat2Img on 320x240 images once the OpenCV native library is
 * loaded. A colour image becomes a one-channel grey Mat, the grey value survives the way back, and
 * a three-channel Mat keeps its colour.
 */
package com.milera.ias.java.util;

import static org.junit.Assert.assertEquals;

import com.milera.iasnative.impl.NativeLibLoader;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/** ImageUtils' conversions between a 320x240 Mat and a BufferedImage keep grey values and colours. */
public class ImageUtilsTest {
    @Test
    public void matAndImageKeepGreyAndColour() {
        new NativeLibLoader().loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
        BufferedImage photo = new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR);
        photo.setRGB(0, 0, 0xffffff);
        photo.setRGB(1, 0, (200 << 16) | (30 << 8) | 100);
        Mat grey = ImageUtils.img2Mat(photo);
        // A delta of 1 allows for rounding in the grey conversion, and white is expected as 252,
        // not 255.
        assertEquals(252, grey.get(0, 0)[0], 1);
        assertEquals(70, grey.get(0, 1)[0], 1);
        assertEquals(252, ImageUtils.mat2Img(grey).getRaster().getSample(0, 0, 0));

        // Scalar order is blue, green, red, so (0, 0, 255) is pure red and reads back as RGB
        // 0xff0000.
        Mat red = new Mat(240, 320, CvType.CV_8UC3, new Scalar(0, 0, 255));
        assertEquals(0xff0000, ImageUtils.mat2Img(red).getRGB(5, 5) & 0xffffff);
    }
}
