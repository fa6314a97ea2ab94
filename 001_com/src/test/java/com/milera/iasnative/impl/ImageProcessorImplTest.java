/*
 * Exercises ImageProcessorImpl through files in a temporary folder: loading a missing file,
 * writing a JPEG, a save that fails, and decoding a QR code and a CODE_128 barcode generated with
 * ZXing. The OpenCV native library is loaded once for the class, before any test runs.
 */
package com.milera.iasnative.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;

/** Loading, saving and decoding images through ImageProcessorImpl. */
public class ImageProcessorImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void load() {
        new NativeLibLoader().loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    @Test
    public void loadImageOfAMissingFileGivesAnEmptyMat() throws Exception {
        // A path that does not exist is expected to give an empty Mat of width 0 instead of an
        // exception.
        Mat image = new ImageProcessorImpl().loadImage(new File(tmp.getRoot(), "none.jpg").getPath(), 400, 0);
        assertEquals(0, image.width());
    }

    @Test
    public void saveJpegClosesItsStreamAndReportsAFailedWrite() throws Exception {
        File cache = tmp.newFolder("cache");
        // ImageIO's cache directory points at an empty folder, so any cache file left behind by
        // the JPEG write would show up in the count below. The finally block sets it back to null,
        // which is ImageIO's default.
        ImageIO.setCacheDirectory(cache);
        try {
            ImageProcessorImpl processor = new ImageProcessorImpl();
            Mat image = new Mat(30, 40, CvType.CV_8UC3, new Scalar(40, 120, 200));
            File saved = new File(tmp.getRoot(), "a.jpg");
            // The 40x30 Mat is converted to a BufferedImage and written at quality 0.85. A true
            // result and a readable file 40 pixels wide mark the success path.
            assertTrue(processor.saveJpeg(ImageProcessorImpl.toBufferedImage(image), 0.85f, saved));
            assertEquals(40, ImageIO.read(saved).getWidth());
            assertEquals(0, cache.list().length);
            // The parent folders do not exist, so the write fails and saveImage must return false
            // rather than throw.
            assertFalse(processor.saveImage(image, new File(tmp.getRoot(), "no/such/folder/b.jpg"), 90));
        } finally {
            ImageIO.setCacheDirectory(null);
        }
    }

    @Test
    public void qrCodeAndBarcodeAreReadByTheirOwnMethods() throws Exception {
        ImageProcessorImpl processor = new ImageProcessorImpl();
        File qr = new File(tmp.getRoot(), "qr.png");
        File barcode = new File(tmp.getRoot(), "barcode.png");
        MatrixToImageWriter.writeToPath(new MultiFormatWriter().encode("[8001,1]", BarcodeFormat.QR_CODE, 200, 200), "png", qr.toPath());
        MatrixToImageWriter.writeToPath(new MultiFormatWriter().encode("305128", BarcodeFormat.CODE_128, 300, 80), "png", barcode.toPath());
        assertEquals("[8001,1]", processor.decodeQrCode(processor.loadImage(qr.getPath(), 0, 0)).getText());
        assertEquals("305128", processor.decodeBarcode(processor.loadImage(barcode.getPath(), 0, 0)).getText());
    }
}
