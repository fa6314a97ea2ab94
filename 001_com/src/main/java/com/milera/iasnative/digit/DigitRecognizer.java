/*
 * Classifies one digit image with a TensorFlow graph. recognizeFile and recognize turn an image
 * into 28x28 = 784 integer pixels. predictDigit feeds those pixels to the graph's "input" node and
 * returns the index of the largest of ten "output" values. The session is built lazily once and
 * shared through a static field, using the backend of the singleton instance for the native
 * library and the model bytes.
 */
package com.milera.iasnative.digit;

import com.milera.iasnative.Config;
import com.milera.iasnative.api.NativeBackend;
import com.milera.iasnative.api.DigitClassifier;
import com.milera.iasnative.recognition.ImageUtils2;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.Arrays;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;
import org.tensorflow.Graph;
import org.tensorflow.Session;
import org.tensorflow.Tensor;

/**
 * 数字识别
 */
public class DigitRecognizer implements DigitClassifier{
	/**
	 * The field is volatile so the double-checked locking in predictDigit hands other threads a
	 * fully built session.
	 */
	private static volatile Session session;
	private static DigitRecognizer instance;

	private NativeBackend backend;
	private DigitRecognizer(NativeBackend backend){
		this.backend = backend;
	}

	/**
	 * Only the backend from the first call is kept; later arguments are ignored.
	 */
	public static synchronized DigitRecognizer getInstance(NativeBackend backend){
		if(instance == null){
			instance = new DigitRecognizer(backend);
		}else{
			return instance;
		}

		return instance;
	}



	/**
	 * 从灰度图的文件路径recognize.
	 * @param file 图片路径
	 * @return 识别的数字
	 */
	public int recognizeFile(String file){
		long begin = System.currentTimeMillis();
		Mat fileImg = Highgui.imread(file, Highgui.IMREAD_GRAYSCALE);
		if(fileImg.empty()){
			// A missing or unreadable file gives an empty Mat: no digit, -1 as in predictDigit.
			return -1;
		}
		if(!(fileImg.width() == 28 && fileImg.height() ==28)){
			Imgproc.resize(fileImg, fileImg, new Size(28,28));
		}

		// The image is converted to 32-bit integers so that get can copy it into an int array.
		fileImg.convertTo(fileImg, CvType.CV_32SC1);
		int[] pixels = new int[(int)fileImg.total()];
		fileImg.get(0, 0, pixels);
		fileImg.convertTo(fileImg, CvType.CV_8UC1);
		int digit = predictDigit(pixels);
		long end = System.currentTimeMillis();
		System.out.println("识别数字耗时:"+(end-begin));
		return digit;
	}

	@Override
	public int recognize(Mat digitImg){
		if(digitImg == null){
			return 0;
		}

		// The method works on a clone so that thresholding and resizing never change the caller's
		// Mat.
		Mat grayMat = digitImg.clone();
		if(grayMat.channels() != 1){
			ImageUtils2.convertChannels(grayMat, grayMat, 1);
		}
		// Each pixel at or below the mean of its 45x45 neighbourhood minus 8 becomes 255, and the
		// rest become 0.
		Imgproc.adaptiveThreshold(grayMat, grayMat, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV, 45, 8);

		if(!(grayMat.width() == 28 && grayMat.height() ==28)){
			Imgproc.resize(grayMat, grayMat, new Size(28,28));
		}

		long begin = System.currentTimeMillis();
		grayMat.convertTo(grayMat, CvType.CV_32SC1);
		int[] pixels = new int[(int)grayMat.total()];
		grayMat.get(0, 0, pixels);

		// Converting back to 8 bits lets imwrite save an ordinary grayscale PNG of the image that
		// was classified.
		grayMat.convertTo(grayMat, CvType.CV_8UC1);

		int digit = predictDigit(pixels);
		File numImgFolder = new File(Config.tempDir+"num/");
		if(!numImgFolder.exists()){
			numImgFolder.mkdirs();
		}
		String filePath = Config.tempDir+"num/"+ System.currentTimeMillis() + "-"+digit+".png";
		System.out.println(filePath);
		long end = System.currentTimeMillis();
		System.out.println("识别分数耗时:"+(end-begin));
		Highgui.imwrite(filePath, grayMat);
		return digit;
	}


	/**
	 * @param pixels 选定的图像
	 * @return 识别出来的结果
	 */
	public int predictDigit(int[] pixels) {
		if(session == null){
			synchronized (DigitRecognizer.class){
				if(session == null) {
					// run modes 2 and 3 need the native tensorflow library loaded first
					if(Config.runMode == 2||Config.runMode == 3){
						backend.loadNativeLibrary("tensorflow_jni");
					}
					byte[] model = backend.readModelBytes();

					Graph g = new Graph();
					g.importGraphDef(model);
					session = new Session(g);
				}
			}
		}

		// The pixels array may hold at most 784 values. Both callers resize to 28x28 first, so
		// total() is exactly 784.
		FloatBuffer inputBuff = FloatBuffer.allocate(28 * 28);
		for (int i : pixels) {
			inputBuff.put(i);
		}
		inputBuff.rewind();

		float[] l0Buf = new float[1024];
		Arrays.fill(l0Buf, 1f);
		Tensor input = Tensor.create(new long[]{784}, inputBuff );


		float[][] outputbuff = new float[1][10];
		Tensor result = session.runner().feed("input", input).fetch("output").run().get(0);
		result.copyTo(outputbuff);
		input.close();
		result.close();

		// The argmax starts at -1 with a threshold of 0, so all-zero or negative outputs give -1,
		// and ties keep the earlier index. For example, outputs [0.1, 0.7, 0.2, 0...] give 1.
		int res = -1;
		float maxP = 0;
		int n = 0;
		for(float item : outputbuff[0]){
			if(item > maxP){
				maxP = item;
				res = n;
			}
			n++;
		}

		return res;
	}

}
