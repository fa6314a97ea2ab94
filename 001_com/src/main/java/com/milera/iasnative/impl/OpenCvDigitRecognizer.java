/*
 * Classifies digit images through a native library loaded with JNA, held in a lazily created
 * singleton. recognize binarizes a copy of the input, writes it to a temporary PNG and asks the
 * native predict for a number. It replaces 8 with 1 when ImageUtils2.isContinuous holds for the
 * original image, deletes the temp file and keeps a labeled copy under tempDir/num.
 * getNativeLibPath resolves the library file much as NativeLibLoader does.
 */
package com.milera.iasnative.impl;

import com.sun.jna.Native;
import com.milera.ias.java.OpenCvDll;
import com.milera.iasnative.Config;
import com.milera.iasnative.api.DigitClassifier;
import com.milera.iasnative.recognition.ImageUtils2;

import java.io.File;

import org.opencv.core.Mat;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

public class OpenCvDigitRecognizer implements DigitClassifier {
    private OpenCvDll dll;
    private static OpenCvDigitRecognizer instance;

	/**
	 * Loads the library and opens the session with the two ./data/model files; the returned state
	 * is only printed, not checked.
	 */
	private OpenCvDigitRecognizer() {
		String nativeLibPath = getNativeLibPath("opencv_dll");
        dll = Native.loadLibrary(nativeLibPath, OpenCvDll.class);
        int state = dll.initSession("./data/model/lenet.prototxt", "./data/model/lenet.caffemodel");
        System.out.println("initSession=" + state);
	}

    /**
     * Synchronized so that concurrent first calls create one instance and load the library once.
     */
    public static synchronized OpenCvDigitRecognizer getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new OpenCvDigitRecognizer();
        return instance;
    }

    @Override
    public int recognize(Mat src) {
        // Null input gives 0, the same value as a predicted zero.
        if (src == null) {
            return 0;
        }
        // Works on a clone so the caller's Mat is left unchanged.
        Mat mat = src.clone();
        if (mat.channels() != 1) {
            ImageUtils2.convertChannels(mat, mat, 1);
        }
        // Pixels at or below the 45x45 local mean minus 8 become 255 and the rest become 0, giving
        // light strokes on black; the block size must be odd.
        Imgproc.adaptiveThreshold(mat, mat, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV, 45, 8);
        // Config.tempDir is used as a plain prefix, so it must end with a separator.
        String path = Config.tempDir + System.currentTimeMillis() + ".png";
        Highgui.imwrite(path, mat);
        int num = dll.predict(path);
        if (num == 8) {
            // The check runs on the original src, not on the thresholded copy.
            if (ImageUtils2.isContinuous(src)) {
                System.out.println(" ...............isOne................");
                num = 1;
            }
        }
        // The temp file has been read by predict, so it is removed at once.
        new File(path).delete();

        // imwrite does not create directories, so num/ is made first. The kept file is named from
        // the time in milliseconds and the label, e.g. <millis>_3.png.
        File dir = new File(Config.tempDir + "num/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String keptPath = Config.tempDir + "num/" + System.currentTimeMillis() + "_" + num + ".png";
        System.out.println(keptPath);
        Highgui.imwrite(keptPath, mat);
        return num;
    }

    /**
     * Passes the path straight to the native predictor, with none of the preprocessing that
     * recognize applies.
     */
    public int predictFile(String filePath) {
        return dll.predict(filePath);
    }

    /**
     * Returns the full platform-specific library file path: under user.dir/nativeLib inside a jar,
     * under user.dir/build/nativeLib outside one (as NativeLibLoader loads them).
     */
    public static String getNativeLibPath(String defLibName) {
        // Inside a jar the base is user.dir; otherwise build is appended, e.g. a Linux run outside
        // a jar gives user.dir/build/nativeLib/linux/lib<name>.so.
        String classPath = Config.class.getResource("Config.class").toString();
        System.out.println("classPath=" + classPath);
        String userDir = System.getProperty("user.dir");
        System.out.println("user.dir=" + userDir);
        if (!classPath.startsWith("jar:")) {
            userDir += File.separator + "build";
        }
        String os = System.getProperties().getProperty("os.name").toLowerCase();
        System.out.println("os=" + os);
        if (!userDir.endsWith(File.separator)) {
            userDir += File.separator;
        }
        String libPath;
        if (os.startsWith("mac")) {
            libPath = userDir + "nativeLib/mac/lib" + defLibName + ".dylib";
        } else if (os.startsWith("win")) {
            String arch = System.getProperty("os.arch").toLowerCase();
            System.out.println("arch=" + arch);
            libPath = userDir + "nativeLib/win/" + defLibName + ".dll";
            if (!new File(libPath).exists()) {
                if (arch.contains("64")) {
                    libPath = userDir + "nativeLib/win/x64/" + defLibName + ".dll";
                } else {
                    libPath = userDir + "nativeLib/win/x86/" + defLibName + ".dll";
                }
            }
        } else {
            libPath = userDir + "nativeLib/linux/lib" + defLibName + ".so";
        }
        System.out.println(libPath);
        return libPath;
    }
}
