/*
 * Loads images with OpenCV, shrinking them to fit a requested box, saves Mats as PNG or JPEG with
 * an ImageIO fallback, and decodes QR codes and barcodes with ZXing after converting the Mat to a
 * BufferedImage. loadImage and saveImage both rewrite absolute paths under the working directory
 * into ./-relative ones before handing them to OpenCV. The static calculateAspectRatio computes
 * the target size that loadImage resizes to. No state is shared between calls, and each decode
 * method builds its own reader and hints.
 */
package com.milera.iasnative.impl;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.milera.ias.java.util.ImageUtils;
import com.milera.iasnative.recognition.ImageUtils2;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

public class ImageProcessorImpl implements com.milera.iasnative.image.ImageProcessor {
    /**
     * Returns null only for a null path. A reqWidth or reqHeight at or below 0 leaves that side
     * free, and the image is resized only when calculateAspectRatio gives a different size.
     */
    @Override
    public Mat loadImage(String path, int reqWidth, int reqHeight) {
        if (path == null) {
            return null;
        }
        Mat src = null;
        // A path starting with the working directory is turned into a ./-relative one before
        // imread; e.g. with user.dir /srv/app, the path /srv/app/img/a.jpg becomes ./img/a.jpg.
        String userDir = System.getProperty("user.dir");
        System.out.println(userDir);
        if (path.indexOf(userDir) == 0) {
            String relativePath = path.replace(userDir, "");
            if (relativePath.startsWith("/") || relativePath.startsWith("\\")) {
                path = "." + relativePath;
            } else {
                path = "./" + relativePath;
            }
        }
        System.out.println("imread " + path);
        src = Highgui.imread(path);
        // imread gives an empty Mat, never null, for a missing or unreadable file; it is returned as is.
        if (!src.empty()) {
            System.out.println("图片原始宽高:" + src.width() + "," + src.height());
            int[] size = calculateAspectRatio(src.width(), src.height(), reqWidth, reqHeight);
            System.out.println("calculateAspectRatio " + size[0] + "," + size[1]);
            // Resizes in place, and only when the size changes, using bicubic interpolation.
            if (src.width() != size[0] || src.height() != size[1]) {
                Imgproc.resize(src, src, new Size(size[0], size[1]), 0, 0, Imgproc.INTER_CUBIC);
            }
        }
        return src;
    }

    // Fits the source size into the requested size, keeping the aspect ratio and never enlarging
    public static int[] calculateAspectRatio(int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
        // When neither side is requested, the source size is kept as is.
        if (reqWidth <= 0 && reqHeight <= 0) {
            reqWidth = srcWidth;
            reqHeight = srcHeight;
        } else if (reqWidth > 0 && reqHeight <= 0) {
            // Only the width is requested, so the height follows the source ratio, truncated, and
            // this branch also scales up; e.g. 800x600 with width 400 gives 400x300, and with
            // width 2000 gives 2000x1500. A source width of 0 throws ArithmeticException here.
            reqHeight = reqWidth * srcHeight / srcWidth;
        } else if (reqWidth <= 0 && reqHeight > 0) {
            // Only the height is requested, so the width follows in the same way; a source height
            // of 0 throws.
            reqWidth = reqHeight * srcWidth / srcHeight;
        } else {
            // Both sides are given: the box is first turned to match the source orientation, so a
            // landscape source is fitted into a landscape box.
            boolean szRevert = false;
            if (srcWidth > srcHeight && reqWidth < reqHeight) {
                szRevert = true;
            } else if (srcWidth < srcHeight && reqWidth > reqHeight) {
                szRevert = true;
            }
            if (szRevert) {
                int temp = reqWidth;
                reqWidth = reqHeight;
                reqHeight = temp;
            }
            // Shrinks by the larger of the two ratios so both sides fit; e.g. 4000x3000 with a
            // requested 1000x2000 box is turned to 2000x1000, the ratios are 2.0 and 3.0, and the
            // result is 1333x1000. A source that already fits keeps its own size.
            if (srcWidth > reqWidth || srcHeight > reqHeight) {
                double widthRatio = ((double) srcWidth) / reqWidth;
                double heightRatio = ((double) srcHeight) / reqHeight;
                double maxRatio = Math.max(widthRatio, heightRatio);

                reqWidth = (int) (srcWidth / maxRatio);
                reqHeight = (int) (srcHeight / maxRatio);
            } else {
                reqWidth = srcWidth;
                reqHeight = srcHeight;
            }
        }
        return new int[]{reqWidth, reqHeight};
    }

    @Override
    public int[][] toPixelMatrix(Mat src) {
        return ImageUtils2.toGrid(src);
    }

    /**
     * Returns false for a null image or file; otherwise the output format follows the path suffix.
     */
    @Override
    public boolean saveImage(Mat image, File output, int quality) {
        if (output == null || image == null) {
            return false;
        }
        String path = output.getAbsolutePath();
        String userDir = System.getProperty("user.dir");
        // Applies the same working-directory rewrite as loadImage to the absolute path of output.
        if (path.indexOf(userDir) == 0) {
            String relativePath = path.replace(userDir, "");
            if (relativePath.startsWith("/") || relativePath.startsWith("\\")) {
                path = "." + relativePath;
            } else {
                path = "./" + relativePath;
            }
        }
        // A .png suffix, which is matched case-sensitively, is written with compression level 0,
        // the fastest and largest PNG, and the imwrite result is returned directly.
        if (path.endsWith(".png")) {
            return Highgui.imwrite(path, image, new MatOfInt(Highgui.IMWRITE_PNG_COMPRESSION, 0));
        }

        // Any other suffix goes to imwrite with the JPEG quality parameter. Its return value is
        // not used; success is judged by the file existing afterwards, and if it does not exist
        // the image is re-encoded through ImageIO at a fixed 0.85, ignoring the quality argument.
        Highgui.imwrite(path, image, new MatOfInt(Highgui.IMWRITE_JPEG_QUALITY, quality));
        if (!output.exists()) {
            return saveJpeg(toBufferedImage(image), 0.85f, output);
        }
        return true;
    }

    /**
     * Encodes fully in memory, then writes and syncs the file; returns false, after printing the
     * error, when encoding or writing fails.
     */
    public boolean saveJpeg(BufferedImage image, float quality, File output) {
        // Takes the first registered JPEG writer; next throws NoSuchElementException if ImageIO
        // has none.
        Iterator iterator = ImageIO.getImageWritersByFormatName("jpeg");
        ImageWriter writer = (ImageWriter) iterator.next();
        ImageWriteParam iwp = writer.getDefaultWriteParam();
        // Explicit mode must be set before setCompressionQuality is accepted, and the quality runs
        // from 0 to 1.
        iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

        iwp.setCompressionQuality(quality);

        iwp.setProgressiveMode(ImageWriteParam.MODE_DISABLED);

        // The 16x16 sample model only describes the pixel layout for the type specifier; it does
        // not limit the image size.
        ColorModel colorModel = ColorModel.getRGBdefault();
        iwp.setDestinationType(new ImageTypeSpecifier(colorModel, colorModel.createCompatibleSampleModel(16, 16)));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        IIOImage iioImage = new IIOImage(image, null, null);

        try (ImageOutputStream ios = ImageIO.createImageOutputStream(baos)) {
            writer.setOutput(ios);
            writer.write(null, iioImage, iwp);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // dispose runs on both success and failure, so each call fetches its own writer.
            writer.dispose();
        }

        // The file is opened only after encoding has succeeded, so a failed encode leaves any
        // existing file untouched.
        try (FileOutputStream fout = new FileOutputStream(output)) {
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fout);
            bufferedOutputStream.write(baos.toByteArray());
            // The flush is needed because try-with-resources closes only fout and not the buffered
            // wrapper, so unflushed bytes would be lost.
            bufferedOutputStream.flush();

            // sync forces the bytes to the storage device before true is returned.
            fout.getFD().sync();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Goes through an in-memory JPEG encode and an ImageIO decode, so the result is lossy; it is
     * null when decoding fails or no reader matches.
     */
    public static BufferedImage toBufferedImage(Mat matrix) {
        MatOfByte mob = new MatOfByte();
        Highgui.imencode(".jpg", matrix, mob);
        byte[] byte_array = mob.toArray();

        BufferedImage bi = null;
        ByteArrayInputStream in = new ByteArrayInputStream(byte_array);
        try {
            bi = ImageIO.read(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bi;
    }

    /**
     * Converts with ImageUtils.mat2Image, binarizes with HybridBinarizer and restricts the reader
     * to QR codes; a null Mat or any decoding exception gives null.
     */
    @Override
    public Result decodeQrCode(Mat src) {
        if (src == null) {
            return null;
        }
        BufferedImage image = ImageUtils.mat2Image(src);
        BufferedImageLuminanceSource source = new BufferedImageLuminanceSource(image);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        Map<DecodeHintType, Object> hints = new Hashtable<>();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        Vector<BarcodeFormat> barcodeFormats = new Vector<BarcodeFormat>();
        barcodeFormats.add(BarcodeFormat.QR_CODE);
        System.out.println("scanQRCode");
        hints.put(DecodeHintType.POSSIBLE_FORMATS, barcodeFormats);
        try {
            return new MultiFormatReader().decode(binaryBitmap, hints);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same pipeline as decodeQrCode but is limited to CODE_128 barcodes.
     */
    @Override
    public Result decodeBarcode(Mat src) {
        if (src == null) {
            return null;
        }
        BufferedImage image = ImageUtils.mat2Image(src);
        BufferedImageLuminanceSource source = new BufferedImageLuminanceSource(image);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        Map<DecodeHintType, Object> hints = new Hashtable<>();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        Vector<BarcodeFormat> barcodeFormats = new Vector<BarcodeFormat>();
        barcodeFormats.add(BarcodeFormat.CODE_128);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, barcodeFormats);
        try {
            return new MultiFormatReader().decode(binaryBitmap, hints);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Without a POSSIBLE_FORMATS hint, the reader tries every format it supports. Only
     * NotFoundException is turned into null; runtime exceptions reach the caller.
     */
    public Result decodeAnyBarcode(Mat src) {
        if (src == null) {
            return null;
        }
        BufferedImage image = ImageUtils.mat2Image(src);
        BufferedImageLuminanceSource source = new BufferedImageLuminanceSource(image);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        Map<DecodeHintType, Object> hints = new Hashtable<>();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        try {
            return new MultiFormatReader().decode(binaryBitmap, hints);
        } catch (NotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
