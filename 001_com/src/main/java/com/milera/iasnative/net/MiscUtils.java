/*
 * Small helpers: a yyyyMMdd string for the current day, random lowercase letters and digits, and a
 * Base64 round trip between an OpenCV Mat's bytes and an int pixel array.
 */
package com.milera.iasnative.net;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Random;

import org.opencv.core.Mat;

public class MiscUtils {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random random = new Random();

    /** 当天日期, 用作目录名, 如 20240131 */
    public static String currentDate() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /** length 个随机的小写字母或数字 */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 36 entries of CHARS; length 0 gives an
            // empty string.
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /** 8位图片(28x28的数字)的像素按行排列, Base64编码成文本; 与textToPixels互逆 */
    public static String encodeMat(Mat mat) {
        // total() times channels() sizes the buffer: a 28x28 single-channel Mat needs 784 bytes,
        // read row by row from (0,0).
        byte[] data = new byte[(int) (mat.total() * mat.channels())];
        mat.get(0, 0, data);
        return Base64.getEncoder().encodeToString(data);
    }

    /** encodeMat的逆: 文本还原为像素值(0-255), 28x28的图片为784个 */
    public static int[] textToPixels(String text) {
        byte[] data = Base64.getDecoder().decode(text);
        int[] pixels = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            // & 0xff undoes Java's signed bytes, so a byte of -1 becomes 255 instead of -1.
            pixels[i] = data[i] & 0xff;
        }
        return pixels;
    }
}
