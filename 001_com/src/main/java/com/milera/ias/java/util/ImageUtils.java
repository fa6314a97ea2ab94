/*
 * Converts images between OpenCV Mat and AWT BufferedImage, resizes image files on disk,
 * thresholds images to black and white, and decodes barcodes with ZXing. Most Mat-to-image paths
 * go through mat2Image, a JPEG encode and decode in memory. The thresholding, PNG saving and both
 * Mat-based decoders build on it. mat2Img and img2Mat work only on fixed 320x240 frames. All
 * members are static and keep no state.
 */
package com.milera.ias.java.util;

import com.google.zxing.Binarizer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import javax.imageio.ImageIO;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.highgui.Highgui;

public class ImageUtils {
    /**
     * createNewImage clamps the requested width and height to this bound and the lower bound
     * below.
     */
    public static final int IMAGEMAXBIG = 2000;
    public static final int IMAGEMINBIG = 10;

    /**
     * These are resize modes for createNewImage. A type outside 0 to 5 matches no branch and keeps
     * the source size, as mode 0 does.
     */
    public static final int CREATENEWIMAGETYPE_0 = 0;
    public static final int CREATENEWIMAGETYPE_1 = 1;
    public static final int CREATENEWIMAGETYPE_2 = 2;
    public static final int CREATENEWIMAGETYPE_3 = 3;
    public static final int CREATENEWIMAGETYPE_4 = 4;
    public static final int CREATENEWIMAGETYPE_5 = 5;
    
    /**
     * Writes a resized copy next to the source as name_NEW.ext and returns its path. Returns null
     * for a missing, relative or non-file path, a path without a dot, an extension other than
     * jpg, gif, bmp, jpeg or png, or content that cannot be decoded.
     */
    public static String createNewImage(File imgFile, int type, int width, int height) throws IOException {
        if(imgFile == null){
            return null;
        }
        String imagePath = imgFile.getPath();
        if (imagePath == null || "".equals(imagePath)) return null;
        int pos = imagePath.lastIndexOf(".");
        if (pos == -1) return null;
        // The suffix goes before the last dot, so /a/b.x.png becomes /a/b.x_NEW.png. A dot only in
        // a folder name also counts: /a.d/img gives extension d/img, which fails the extension
        // check and returns null.
        String newPath = imagePath.substring(0, pos) + "_NEW" + imagePath.substring(pos, imagePath.length());

        String fileType = imagePath.substring(pos + 1, imagePath.length());
        // Clamping only touches the requested size, so mode 0 and any side derived from the aspect
        // ratio can still be above 2000 or below 10.
        if (width < IMAGEMINBIG) {
            width = IMAGEMINBIG;
        } else if (width > IMAGEMAXBIG) {
            width = IMAGEMAXBIG;
        }
        if (height < IMAGEMINBIG) {
            height = IMAGEMINBIG;
        } else if (height > IMAGEMAXBIG) {
            height = IMAGEMAXBIG;
        }
        if (imgFile.exists() && imgFile.isAbsolute() && imgFile.isFile() && checkImageFile(fileType)) {
            File file = new File(newPath);
            if (file.exists()) {
                System.out.println("file [" + newPath + "] already exists");
                new File(newPath).delete();
            }
            Image img = ImageIO.read(imgFile);
            if (img == null) return null;
            int w = img.getWidth(null);
            int h = img.getHeight(null);
            int iw = w, ih = h;
            // Mode 1 stretches to the exact box, mode 2 fixes the width and scales the height, and
            // mode 3 fixes the height and scales the width. Derived sides are truncated, so
            // 300x200 at width 100 in mode 2 gives 100x66.
            if (type == CREATENEWIMAGETYPE_0) { iw = w; ih = h;
            } else if (type == CREATENEWIMAGETYPE_1) { iw = width; ih = height;
            } else if (type == CREATENEWIMAGETYPE_2) { iw = width; ih = (int) (((double) h / w) * iw);
            } else if (type == CREATENEWIMAGETYPE_3) { ih = height; iw = (int) (((double) w / h) * ih);
            } else if (type == CREATENEWIMAGETYPE_4) {
                // Mode 4 makes the result cover the box: 400x200 into 100x100 has ratio 2 >= 1, so
                // the height becomes 100 and the width 200.
                if ((((double) w / h) >= ((double) width / height))) { ih = height; iw = (int) (((double) w / h) * ih);
                } else { iw = width; ih = (int) (((double) h / w) * iw); }
            } else if (type == CREATENEWIMAGETYPE_5) {
                // Mode 5 makes the result fit inside the box: 400x200 into 100x100 has ratio 2 >
                // 1, so the width becomes 100 and the height 50.
                if ((((double) w / h) <= ((double) width / height))) { ih = height; iw = (int) (((double) w / h) * ih);
                } else { iw = width; ih = (int) (((double) h / w) * iw); }
            }
            // The RGB target has no alpha channel, so transparent source pixels end up over the
            // black starting fill.
            BufferedImage image = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_RGB);
            FileOutputStream out = new FileOutputStream(newPath);
            image.getGraphics().drawImage(img, 0, 0, iw, ih, null);
            // The source extension is used as the format name, so the output keeps the input's
            // image type.
            ImageIO.write(image, fileType, out);
            out.close();
            return newPath;
        } else {
            return null;
        }
    }

    /**
     * The comparison ignores case, so PNG and Jpg pass, and null gives false.
     */
    public static boolean checkImageFile(String ext) {
        if ("jpg".equalsIgnoreCase(ext)) return true;
        if ("gif".equalsIgnoreCase(ext)) return true;
        if ("bmp".equalsIgnoreCase(ext)) return true;
        if ("jpeg".equalsIgnoreCase(ext)) return true;
        if ("png".equalsIgnoreCase(ext)) return true;
        else return false;
    }
    
    public static BufferedImage mat2Img(Mat mat) {
        // Only a single-channel mat becomes gray; any other channel count is treated as 3-byte
        // BGR.
        int type = mat.channels() == 1?BufferedImage.TYPE_BYTE_GRAY:BufferedImage.TYPE_3BYTE_BGR;
        // The raster is fixed at 320 by 240, so this expects a 320x240 8-bit mat. get copies the
        // mat's bytes into the raster's backing array in the mat's own channel order.
        BufferedImage img = new BufferedImage(320, 240, type);
        mat.get(0, 0, ((DataBufferByte) img.getRaster().getDataBuffer()).getData());
        return img;
    }
    
    public static BufferedImage mat2Image(Mat mat) {
        // Encoding the image
         MatOfByte matOfByte = new MatOfByte();
         // JPEG encoding is lossy, so the image returned can differ slightly from the mat's
         // pixels. Every caller that thresholds, saves or decodes works on the decoded JPEG.
         Highgui.imencode(".jpg", mat, matOfByte);
         // Storing encoded image in byte array
         byte[] byteArray = matOfByte.toArray();
         BufferedImage bufImage = null;
         ByteArrayInputStream in = new ByteArrayInputStream(byteArray);
         try {
             // On a read failure the trace is printed and null is returned to the caller.
             bufImage = ImageIO.read(in);
         } catch (IOException e) {
             e.printStackTrace();
         }
         return bufImage;
     }

    public static Mat img2Mat(BufferedImage image) {
        Mat mat;
        byte[] data;
        int r, g, b;
        // Only TYPE_INT_RGB gives a 3-channel mat; every other type, 3BYTE_BGR included, becomes
        // one gray channel. Either way only the top-left 320x240 area is read, so a smaller image
        // makes getRGB throw.
        if (image.getType() == BufferedImage.TYPE_INT_RGB) {
            mat = new Mat(240, 320, CvType.CV_8UC3);
            data = new byte[320 * 240 * (int) mat.elemSize()];
            int[] dataBuff = image.getRGB(0, 0, 320, 240, null, 0, 320);
            for (int i = 0; i < dataBuff.length; i++) {
                // Each pixel is stored as red, green, blue, in row-major order.
                data[i * 3] = (byte) ((dataBuff[i] >> 16) & 0xFF);
                data[i * 3 + 1] = (byte) ((dataBuff[i] >> 8) & 0xFF);
                data[i * 3 + 2] = (byte) ((dataBuff[i] >> 0) & 0xFF);
            }
        } else {
            mat = new Mat(240, 320, CvType.CV_8UC1);
            data = new byte[320 * 240 * (int) mat.elemSize()];
            int[] dataBuff = image.getRGB(0, 0, 320, 240, null, 0, 320);
            for (int i = 0; i < dataBuff.length; i++) {
                r = (dataBuff[i] >> 16) & 0xFF;
                g = (dataBuff[i] >> 8) & 0xFF;
                b = (dataBuff[i] >> 0) & 0xFF;
                // The weights add to 0.99, so white 255,255,255 gives 252.45, which is stored as
                // 252.
                data[i] = (byte) ((0.21 * r) + (0.71 * g) + (0.07 * b));
            }
        }
        mat.put(0, 0, data);
        return mat;
    }
    
    public static int[][] mat2PxMat(Mat m) {
        int w = m.width();
        int h = m.height();
        int[][] r = new int[h][w];
        // Pixels come from the JPEG round trip in mat2Image, not from the mat directly.
        BufferedImage img = mat2Image(m);
        int[] pxData = new int[w * h];
        img.getRGB(0, 0, w, h, pxData, 0, w);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = pxData[y * w + x];
                float red = ((rgb & 0xff0000) >> 16);
                float green = ((rgb & 0xff00) >> 8);
                float blue = (rgb & 0xff);
                // Gray uses weights 0.3, 0.59 and 0.11 and is thresholded at 125. For example,
                // 200,100,50 gives 124.5, truncated to 124, so the cell becomes 0; a gray of 125
                // or more becomes 255.
                int gray = (int) (red * 0.3 + green * 0.59 + blue * 0.11);
                int v = gray<125?0:255;
                r[y][x] = v;
            }
        }
        return r;
    }
    
    public static BufferedImage pxMat2Image(int[][] m) {
        // The width comes from the first row, so an empty array throws and every row must be at
        // least that long.
        int w = m[0].length;
        int h = m.length;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
        int[] pxData = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each cell is written as a packed 0xRRGGBB int, so 255 from mat2PxMat sets only
                // the blue byte and 0 gives black.
                pxData[y * w + x] = m[y][x];
            }
        }
        image.setRGB(0, 0, w, h, pxData, 0, w);
        return image;
    }
    

    public static void saveMat2File(Mat m, File file) {
        BufferedImage image = mat2Image(m);
        try {
            // This always writes PNG, whatever the file's extension; a write error is printed, not
            // thrown.
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public static Result scanningImage(Mat image) {  
    	if (image == null) {
			return null;
		}
    	int w = image.width();
        int h = image.height();
		BufferedImage bufferedImage = ImageUtils.mat2Image(image);
		int[] pixels = new int[w * h];
		// Packed ARGB pixels are handed to the QR-only decoder below.
		bufferedImage.getRGB(0, 0, w, h, pixels, 0, w);
        
        return scanningImage(w, h, pixels);
    }
    
    public static Result decode(Mat m) {
        BufferedImage bufferedImage = ImageUtils.mat2Image(m);
        BufferedImageLuminanceSource source = new BufferedImageLuminanceSource(bufferedImage);
        Binarizer binarizer = new HybridBinarizer(source);
        BinaryBitmap binaryBitmap = new BinaryBitmap(binarizer);
        // This hint tells ZXing to read byte-mode content as UTF-8.
        Map hints = new Hashtable();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        // With no format hint, MultiFormatReader tries every format it supports, while
        // scanningImage reads only QR codes.
        MultiFormatReader multiFormatReader = new MultiFormatReader();
        try {
            return multiFormatReader.decode(binaryBitmap, hints);
        } catch (NotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static Result scanningImage(int width, int height, int[] pixels) {  
        Map hints = new Hashtable();  
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");  
  
        // pixels must hold width*height packed ARGB values in row-major order.
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);  
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));  
          
        QRCodeReader reader = new QRCodeReader();  
        try {  
            // Not-found, format and checksum errors all print a trace and return null, so callers
            // cannot tell them apart.
            return reader.decode(bitmap, hints);  
        } catch (NotFoundException e) {  
            e.printStackTrace();  
        } catch (FormatException e) {  
            e.printStackTrace();  
        } catch (ChecksumException e) {  
            e.printStackTrace();  
        }  
          
        return null;  
    } 
}
