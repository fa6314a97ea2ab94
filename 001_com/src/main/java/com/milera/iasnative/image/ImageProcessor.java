package com.milera.iasnative.image;

import com.google.zxing.Result;

import java.io.File;

import org.opencv.core.Mat;

/**
 * Image loading, QR and barcode decoding, and pixel-matrix conversion over OpenCV Mats.
 */
public interface ImageProcessor {

	/**
	 * 从文件加载图片到内存
	 * @param srcFile 文件路径
	 * @param width 需要缩放到的宽度
	 * @param height 需要缩放到的高度
	 */
	Mat loadImage(String srcFile, int width, int height);

	/**
	 * 二维码识别
	 */
	Result decodeQrCode(Mat image);
	/**
	 * 条形码识别
	 */
	Result decodeBarcode(Mat image);

	/**
	 * 把图片转到像素矩阵
	 */
	int[][] toPixelMatrix(Mat m);

	boolean saveImage(Mat image, File saveTo, int quality);
}
