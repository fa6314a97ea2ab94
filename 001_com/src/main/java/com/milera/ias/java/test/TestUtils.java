/*
 * Developer utilities for the exam-sheet recognition library: resizing an icon into many fixed
 * sizes with OpenCV, HTTP upload and download probes, digit-classifier accuracy checks, batch
 * card-recognition runs, an experimental pixel-filling pass over a binarized image, and a
 * run-length text form for 28x28 binary images. Most network and batch methods start a new thread
 * and return at once, and that thread prints results and failures to standard output. The batch
 * runners share getFiles for walking folders and recognizeCardImage for turning a loaded image
 * into a Result. testStrong drives getFMeanWhite, fillWhiteBlock, getMost and pix2Mat in that
 * order over a shared pixel grid. getPixString(Mat) feeds getPixString2, and getStringPix reverses
 * that encoding.
 */
package com.milera.ias.java.test;

import com.squareup.okhttp.Response;
import com.milera.ias.java.util.PictureUtils;
import com.milera.iasnative.Config;
import com.milera.iasnative.digit.DigitRecognizer;
import com.milera.iasnative.impl.ImageProcessorImpl;
import com.milera.iasnative.impl.NativeLibLoader;
import com.milera.iasnative.entity.Exam.ExerciseAnswer;
import com.milera.iasnative.entity.Exam.ItemAnswer;
import com.milera.iasnative.entity.Exam.SubjectiveAnswer;
import com.milera.iasnative.entity.Result;
import com.milera.iasnative.net.HttpUtils2;
import com.milera.iasnative.recognition.ExamRecognizer;
import com.milera.iasnative.recognition.ImageUtils2;
import com.milera.iasnative.recognition.OmrRecognizer;
import com.milera.iasnative.recognition.SheetProcessor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

/**
 * Has no fields of its own; the only state shared across calls lives in other classes, such as the
 * static OmrRecognizer.totalScore that testScore resets and reads.
 */
public class TestUtils {
	/**
	 * Writes square copies of the image at path into an "icon" folder next to it, using the
	 * Android density names first and then the iOS icon names, all resized with cubic
	 * interpolation.
	 */
	public static void createIcon(String path){
		File file = new File(path);
		String parent = file.getParent();
		String iconPath  =parent+"/icon";
		// The folder is created first because every saveImage call below writes into it.
		if(!new File(iconPath).exists()){
			new File(iconPath).mkdirs();
		}
		System.out.println(iconPath);
		ImageProcessorImpl processor = new ImageProcessorImpl();
		// Loads the image unchanged, keeping an alpha channel if present.
		Mat mat = Highgui.imread(path, Highgui.IMREAD_UNCHANGED);
		// One destination Mat is reused for every size: each resize overwrites it, so each save
		// must run before the next resize.
		Mat mat2 = new Mat();
		Imgproc.resize(mat, mat2,new Size(192,192), 0, 0, Imgproc.INTER_CUBIC);
		// Android sizes run from 192 down to 36 pixels.
		File saveFile = new File(iconPath,"drawable-xxxhdpi-icon.png");
		processor.saveImage(mat2, saveFile, 100);
		Imgproc.resize(mat, mat2,new Size(144,144), 0, 0, Imgproc.INTER_CUBIC);
		saveFile = new File(iconPath,"drawable-xxhdpi-icon.png");
		processor.saveImage(mat2, saveFile, 100);
		
		Imgproc.resize(mat, mat2,new Size(96,96), 0, 0, Imgproc.INTER_CUBIC);
		saveFile = new File(iconPath,"drawable-xhdpi-icon.png");
		processor.saveImage(mat2, saveFile, 100);
		
		Imgproc.resize(mat, mat2,new Size(72,72), 0, 0, Imgproc.INTER_CUBIC);
		saveFile = new File(iconPath,"drawable-hdpi-icon.png");
		processor.saveImage(mat2, saveFile, 100);
		
		Imgproc.resize(mat, mat2,new Size(48,48), 0, 0, Imgproc.INTER_CUBIC);
		saveFile = new File(iconPath,"drawable-mdpi-icon.png");
		processor.saveImage(mat2, saveFile, 100);
		
		Imgproc.resize(mat, mat2,new Size(36,36), 0, 0, Imgproc.INTER_CUBIC);
		saveFile = new File(iconPath,"drawable-ldpi-icon.png");
		processor.saveImage(mat2, saveFile, 100);
		
		//ios
		Imgproc.resize(mat, mat2,new Size(40,40), 0, 0, Imgproc.INTER_CUBIC);
		 saveFile = new File(iconPath,"icon-40.png");
		 processor.saveImage(mat2, saveFile, 100);
		
		Imgproc.resize(mat, mat2,new Size(80,80), 0, 0, Imgproc.INTER_CUBIC);
		saveFile = new File(iconPath,"icon-40@2x.png");
		 processor.saveImage(mat2, saveFile, 100);
		 
		Imgproc.resize(mat, mat2,new Size(50,50), 0, 0, Imgproc.INTER_CUBIC);
		saveFile = new File(iconPath,"icon-50.png");
		 processor.saveImage(mat2, saveFile, 100);
		
		Imgproc.resize(mat, mat2,new Size(100,100), 0, 0, Imgproc.INTER_CUBIC);
		saveFile = new File(iconPath,"icon-50@2x.png");
		 processor.saveImage(mat2, saveFile, 100);
		
		Imgproc.resize(mat, mat2,new Size(60,60), 0, 0, Imgproc.INTER_CUBIC);
		saveFile = new File(iconPath,"icon-60.png");
		 processor.saveImage(mat2, saveFile, 100);
		 
		Imgproc.resize(mat, mat2,new Size(120,120), 0, 0, Imgproc.INTER_CUBIC);
		saveFile = new File(iconPath,"icon-60@2x.png");
		 processor.saveImage(mat2, saveFile, 100);
		 
		Imgproc.resize(mat, mat2,new Size(180,180), 0, 0, Imgproc.INTER_CUBIC);
		saveFile = new File(iconPath,"icon-60@3x.png");
		 processor.saveImage(mat2, saveFile, 100);
		 
		Imgproc.resize(mat, mat2,new Size(72,72), 0, 0, Imgproc.INTER_CUBIC);
		saveFile = new File(iconPath,"icon-72.png");
		 processor.saveImage(mat2, saveFile, 100);
		 
		Imgproc.resize(mat, mat2,new Size(144,144), 0, 0, Imgproc.INTER_CUBIC);
		saveFile = new File(iconPath,"icon-72@2x.png");
		 processor.saveImage(mat2, saveFile, 100);
		 
		Imgproc.resize(mat, mat2,new Size(76,76), 0, 0, Imgproc.INTER_CUBIC);
		saveFile = new File(iconPath,"icon-76.png");
		 processor.saveImage(mat2, saveFile, 100);
		 
		Imgproc.resize(mat, mat2,new Size(152,152), 0, 0, Imgproc.INTER_CUBIC);
		saveFile = new File(iconPath,"icon-76@2x.png");
		 processor.saveImage(mat2, saveFile, 100);
		 
		Imgproc.resize(mat, mat2,new Size(29,29), 0, 0, Imgproc.INTER_CUBIC);
		saveFile = new File(iconPath,"icon-small.png");
		 processor.saveImage(mat2, saveFile, 100);
		 
		Imgproc.resize(mat, mat2,new Size(58,58), 0, 0, Imgproc.INTER_CUBIC);
		saveFile = new File(iconPath,"icon-small@2x.png");
		 processor.saveImage(mat2, saveFile, 100);
		 
		Imgproc.resize(mat, mat2,new Size(87,87), 0, 0, Imgproc.INTER_CUBIC);
		saveFile = new File(iconPath,"icon-small@3x.png");
		 processor.saveImage(mat2, saveFile, 100);
		 
		Imgproc.resize(mat, mat2,new Size(57,57), 0, 0, Imgproc.INTER_CUBIC);
		saveFile = new File(iconPath,"icon.png");
		 processor.saveImage(mat2, saveFile, 100);
		 
		Imgproc.resize(mat, mat2,new Size(114,114), 0, 0, Imgproc.INTER_CUBIC);
		saveFile = new File(iconPath,"icon@2x.png");
		 processor.saveImage(mat2, saveFile, 100);
		 
		// The 1024-pixel copy is the largest output, so the source is scaled up if it is smaller
		// than that.
		Imgproc.resize(mat, mat2,new Size(1024,1024), 0, 0, Imgproc.INTER_CUBIC);
		saveFile = new File(iconPath,"icon-1024.png");
		 processor.saveImage(mat2, saveFile, 100);
	
	}
	/**
	 * Uploads the file at path on a background thread, prints the raw reply and its parsed JSON,
	 * and then prints the elapsed milliseconds.
	 */
	public static void testUpload(final String path){
		 Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// The timer covers the upload and the reading of the reply body, not
						// thread start-up.
						long start = System.currentTimeMillis();
						JSONObject json = new JSONObject();
						String url = "http://upload1.example/upfile.php";
						Response response = HttpUtils2.uploadImageWithFrom(
								url, path, "ias");
						// OkHttp's string() reads the whole body and closes it, so the body cannot
						// be read a second time.
						String string = response.body().string();
						System.out.println(string);
						// org.json throws an unchecked JSONException on a reply that is not JSON;
						// the IOException catch does not take it, so it ends the thread.
						JSONObject jsonObject = new JSONObject(string);
						System.out.println(jsonObject);
						long end = System.currentTimeMillis();
						System.out.println("上传耗时:" + (end - start));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
	}
	/**
	 * Same steps as testUpload, aimed at the second upload endpoint on port 88.
	 */
	public static void testUpload5(final String path){
		 Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						long start = System.currentTimeMillis();
						JSONObject json = new JSONObject();
						String url = "http://upload2.example:88/upfile.php";
						Response response = HttpUtils2.uploadImageWithFrom(
								url, path, "ias");
						String string = response.body().string();
						System.out.println(string);
						JSONObject jsonObject = new JSONObject(string);
						System.out.println(jsonObject);
						long end = System.currentTimeMillis();
						System.out.println("上传耗时:" + (end - start));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
	}
	
	/**
	 * Reads a fixed local folder rather than path and passes its entries, together with the number
	 * 101351, to HttpUtils2.uploadFiles at Config.serverUrl on a background thread.
	 */
	public static void testUploadFiles(String path){
		 Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						File file = new File("/Users/user/Downloads/00_QQ_FILE/uploadNum");
						System.out.println(file.exists());
						File[] listFiles = file.listFiles();
						Response response = HttpUtils2.uploadFiles(Config.serverUrl, listFiles, 101351);
						String string = response.body().string();
						System.out.println(string);
						JSONObject jsonObject = new JSONObject(string);
						System.out.println(jsonObject);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
	}
	/**
	 * Same upload as testUploadFiles, but hands the entries over as a List to
	 * HttpUtils2.uploadFileList.
	 */
	public static void testUploadFileList(String path){
		 Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						File file = new File("/Users/user/Downloads/00_QQ_FILE/uploadNum");
						System.out.println(file.exists());
						// A missing folder makes listFiles return null, so the loop throws. The
						// catch prints that and every other failure.
						File[] listFiles = file.listFiles();
						// The array is copied one by one into a List because uploadFileList takes
						// a List.
						List<File> files = new ArrayList<>();
						for (int i = 0; i < listFiles.length; i++) {
							files.add(listFiles[i]);
						}
						Response response = HttpUtils2.uploadFileList(Config.serverUrl, files, 101351);
						String string = response.body().string();
						System.out.println(string);
						JSONObject jsonObject = new JSONObject(string);
						System.out.println(jsonObject);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
	}
	/**
	 * Sends the file at path to the image endpoint on a background thread and prints the reply as
	 * text and as JSON.
	 */
	public static void testUploadImage(String path){
		 Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						JSONObject json = new JSONObject();
						String url = "http://upimage.example";
						Response response = HttpUtils2.uploadImage(url,path);
						String string = response.body().string();
						System.out.println(string);
						JSONObject jsonObject = new JSONObject(string);
						System.out.println(jsonObject);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
	}
	/**
	 * Runs one recognition of the image file at path on the calling thread, with a freshly built
	 * ExamRecognizer, and prints whether it worked.
	 */
	public static void testRecognizeCard(String path,String ssk,String host) {
		ExamRecognizer examRecognizer = new ExamRecognizer(new ImageProcessorImpl(),
				DigitRecognizer.getInstance(new NativeLibLoader()),ssk,host,1,new NativeLibLoader());
		Result result = examRecognizer.recognizeImage(path);
		// A status of 0 means success; any other status carries a message in result.msg.
		if(result.status == 0){
			System.out.println("识别成功");
		}else{
			System.out.println(result.msg+",识别失败");
		}
	}
	/**
	 * Creates the output folder if needed, then hands the sample folder, the two input data files
	 * and the output folder to PictureUtils.addImage2Byte.
	 */
	public static void addNum(){
		String path = "/Users/user/other/mnist/trainNum/num8";
		String outPath = "/Users/user/other/Test/train10";
		String imagePath = "/Users/user/other/Test/train9/train-images-idx3-ubyte";
		String valuePath = "/Users/user/other/Test/train9/train-labels-idx1-ubyte";
		File outfile  =new File(outPath);
		if(!outfile.exists()){
			outfile.mkdirs();
		}
		new PictureUtils().addImage2Byte(path, imagePath, valuePath, outPath);
		
	}
	
	/**
	 * Measures digit-classifier accuracy over every png under path whose parent folder name ends
	 * in a digit, saving misclassified images to a fixed folder.
	 */
	public static void testPredict(String path) {
		DigitRecognizer recognizer = DigitRecognizer.getInstance(new NativeLibLoader());
		File file = new File(path);
		String picPath = "/Users/user/other/mnist/errorNum/";
		int i = 0;
		int k = 0;
		List<File> files = getFiles(file);
		for(int j=0;j<files.size();j++){
			File file2 = files.get(j);
			// The regex requires the parent name to end in a digit, so the parseInt of its last
			// character below cannot fail.
			if(files.get(j).getAbsolutePath().endsWith("png") && file2.getParent().matches(".*\\d")){
				Mat img = Highgui.imread(files.get(j).getAbsolutePath(), Highgui.IMREAD_GRAYSCALE);
				
// Converting to CV_32S lets the pixels be copied into an int[] in row-major order, the form
// predictDigit takes.
img.convertTo(img, CvType.CV_32S);
			int[] DigitIntArray = new int[(int) img.total()];
			img.get(0, 0, DigitIntArray);
// Converted back to 8-bit so imwrite below saves a normal grayscale image.
img.convertTo(img, CvType.CV_8UC1);
				int predictDigit = recognizer.predictDigit(DigitIntArray);
				i ++;
				
				// the expected digit is the last character of the parent folder name
				String parentPath = files.get(j).getParent();
				int pValue = Integer.parseInt(parentPath.substring(parentPath.length()-1));
				if(predictDigit!=pValue){
					System.out.println("识别错误:"+predictDigit);
					System.out.println(files.get(j).getAbsolutePath());
					// Each miss is named by the current milliseconds and the predicted digit, so
					// two misses in the same millisecond with the same prediction write to the
					// same file.
					Highgui.imwrite(picPath + System.currentTimeMillis()+'-'+predictDigit+".png", img);
				}else{
					k++;
				}
					
			}
		}
		System.out.println("数量:"+i); 
		System.out.println("成功:"+k); 
		// With no matching files i stays 0, and 0 * 1.0f / 0 prints NaN.
		System.out.println("准确率:"+ (k*1.0f/i)); 
	}
	/**
	 * Gathers every plain file under file recursively, depth first in listFiles order; a
	 * non-directory argument comes back as a one-element list.
	 */
	public static List<File> getFiles(File file){
		List<File> list = new ArrayList<File>();
				if(file.isDirectory()){
					File[] listFiles = file.listFiles();
					// A directory that cannot be listed makes listFiles return null, and this line
					// then throws.
					System.out.println(listFiles.length);
					for (File file2 : listFiles) {
						if(file2.isFile()){
							list.add(file2);
						}else{
							List<File> files = getFiles(file2);
							list.addAll(files);
						}
					}
				}else{
					list.add(file);
				}
		return list;
	}
	/**
	 * Fills the white cells of a binarized copy with nearby grayscale values, block by block, and
	 * writes the result back into mat in place.
	 */
	public static void testStrong(Mat mat) {
		Mat clone = mat.clone();
		// Only the clone is binarized, so pix keeps the original intensities while clonePix gives
		// each cell's class (0 black, 255 white).
		ImageUtils2.adaptiveBinarize(clone, clone, 55, 8);
		int[][] pix = ImageUtils2.toColumnGrid(mat);
		int[][] clonePix = ImageUtils2.toColumnGrid(clone);
		int height = clonePix.length;
		int width = clonePix[0].length;
		// IntArray collects the output; every cell the block walk reaches is written, either
		// replaced or copied.
		int[][] IntArray = new int[height][width];
		int whiteSum = 0;
		int whiteCount = 0;
		int d = 0;
		int f = 0;
		int blackSum = 0;
		int blackCount = 0;
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				if(clonePix[i][j]==0){
					blackSum += pix[i][j];
					blackCount++;
				}else{
					whiteSum += pix[i][j];
					whiteCount++;
				}
			}
		}
		whiteSum = (int) (whiteSum*1.0 / whiteCount);
		blackSum = (int) (blackSum*1.0 / blackCount);
		// walk the image in 3x3 blocks
		for (int i = 0; i < width; i+=2,i++) {
			// Together with the j += 2 below, each pass moves j by 3, matching the 3-cell step of
			// i.
			for (int j = 0; j < height; j++) {
				if(j <height && i < width){
					int fMeanWhite = getFMeanWhite(pix, clonePix,j, i);
				    // fillWhiteBlock writes each replacement back into pix, so later blocks read
				    // already-replaced values through getMost. Changing the walk order changes the
				    // output.
				    fillWhiteBlock(pix, clonePix, j, i,fMeanWhite,IntArray);
					j +=2;
				}
			}
		}
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
			}
		}
		// The caller's Mat is changed in place and ends up as CV_8UC1.
		pix2Mat(IntArray, mat);
		
	}
	/**
	 * Same 3x3 block walk as fillWhiteBlock, but a white cell is replaced only when its pixel is at or
	 * above threshold.
	 */
	private static void fillBrightWhiteBlock(int[][] pix, int[][] clonePix,int ti,int ki,int threshold,int[][]IntArray) {
		// As in fillWhiteBlock, each replacement is also written back into pix so that later
		// getMost calls see it.
		if(clonePix[ti][ki] == 255 && pix[ti][ki] >=threshold){
			IntArray[ti][ki] =getMost(pix, clonePix, ti, ki,threshold);
			pix[ti][ki] = IntArray[ti][ki];
		}else{
			IntArray[ti][ki] = pix[ti][ki];
		}
		int height = pix.length;
		int width = pix[0].length;
		if(ti+1<height){
			if(clonePix[ti+1][ki] == 255 && pix[ti+1][ki] >=threshold){
				IntArray[ti+1][ki] =getMost(pix, clonePix, ti+1, ki,threshold);
				pix[ti+1][ki] = IntArray[ti+1][ki];
			}else{
				IntArray[ti+1][ki] = pix[ti+1][ki];
			}
			if(ti+2<height){
				if(clonePix[ti+2][ki] == 255 && pix[ti+2][ki] >=threshold){
					IntArray[ti+2][ki] =getMost(pix, clonePix, ti+2, ki,threshold);
					pix[ti+2][ki] = IntArray[ti+2][ki];
				}else{
					IntArray[ti+2][ki] = pix[ti+2][ki];
				}
			}
		}
		if(ki+1<width){
			if(clonePix[ti][ki+1] == 255 && pix[ti][ki+1] >=threshold){
				IntArray[ti][ki+1] = getMost(pix, clonePix, ti, ki+1,threshold);
				pix[ti][ki+1] = IntArray[ti][ki+1];
			}else{
				IntArray[ti][ki+1] = pix[ti][ki+1];
			}
			if(ti+1<height){
				if(clonePix[ti+1][ki+1] == 255 && pix[ti+1][ki+1] >=threshold){
					IntArray[ti+1][ki+1] = getMost(pix, clonePix, ti+1, ki+1,threshold);
					pix[ti+1][ki+1] = IntArray[ti+1][ki+1];
				}else{
					IntArray[ti+1][ki+1] =  pix[ti+1][ki+1];
				}
			}
			if(ti+2<height){
				if(clonePix[ti+2][ki+1] == 255 && pix[ti+2][ki+1] >=threshold){
					IntArray[ti+2][ki+1] =getMost(pix, clonePix, ti+2, ki+1,threshold);
					pix[ti+2][ki+1] = IntArray[ti+2][ki+1];
				}else{
					IntArray[ti+2][ki+1] = pix[ti+2][ki+1];
				}
			}
		}
		if(ki+2<width){
			if(clonePix[ti][ki+2] == 255 && pix[ti][ki+2] >=threshold){
				IntArray[ti][ki+2] = getMost(pix, clonePix, ti, ki+2,threshold);
				pix[ti][ki+2] = IntArray[ti][ki+2];
			}else{
				IntArray[ti][ki+2] = pix[ti][ki+2];
			}
			if(ti+1<height){
				if(clonePix[ti+1][ki+2] == 255 && pix[ti+1][ki+2] >=threshold){
					IntArray[ti+1][ki+2] = getMost(pix, clonePix, ti+1, ki+2,threshold);
					pix[ti+1][ki+2] = IntArray[ti+1][ki+2];
				}else{
					IntArray[ti+1][ki+2] =pix[ti+1][ki+2];
				}
			}
			if(ti+2<height){
				if(clonePix[ti+2][ki+2] == 255 && pix[ti+2][ki+2] > threshold){
					IntArray[ti+2][ki+2] = getMost(pix, clonePix, ti+2, ki+2,threshold);
					pix[ti+2][ki+2]= IntArray[ti+2][ki+2];
				}else{
					IntArray[ti+2][ki+2] =pix[ti+2][ki+2];
				}
			}
		}
	    
	}
	/**
	 * Handles the 3x3 block whose first cell is (ti, ki), column ki first with rows ti to ti+2,
	 * then columns ki+1 and ki+2. A white cell gets getMost's value, which is stored in both
	 * IntArray and pix; a black cell is copied unchanged. The start cell is never bounds-checked,
	 * so the caller must pass it in range.
	 */
	private static void fillWhiteBlock(int[][] pix, int[][] clonePix,int ti,int ki,int threshold,int[][]IntArray) {
		if(clonePix[ti][ki] == 255 ){
			IntArray[ti][ki] =getMost(pix, clonePix, ti, ki,threshold);
			pix[ti][ki] = IntArray[ti][ki];
		}else{
			IntArray[ti][ki] = pix[ti][ki];
		}
		int height = pix.length;
		int width = pix[0].length;
		// Rows and columns past the edge are skipped, so blocks at the right or bottom border may
		// have fewer than nine cells.
		if(ti+1<height){
			if(clonePix[ti+1][ki] == 255 ){
				IntArray[ti+1][ki] =getMost(pix, clonePix, ti+1, ki,threshold);
				pix[ti+1][ki] = IntArray[ti+1][ki];
			}else{
				IntArray[ti+1][ki] = pix[ti+1][ki];
			}
			if(ti+2<height){
				if(clonePix[ti+2][ki] == 255){
					IntArray[ti+2][ki] =getMost(pix, clonePix, ti+2, ki,threshold);
					pix[ti+2][ki] = IntArray[ti+2][ki];
				}else{
					IntArray[ti+2][ki] = pix[ti+2][ki];
				}
			}
		}
		if(ki+1<width){
			if(clonePix[ti][ki+1] == 255){
				IntArray[ti][ki+1] = getMost(pix, clonePix, ti, ki+1,threshold);
				pix[ti][ki+1] = IntArray[ti][ki+1];
			}else{
				IntArray[ti][ki+1] = pix[ti][ki+1];
			}
			if(ti+1<height){
				if(clonePix[ti+1][ki+1] == 255 ){
					IntArray[ti+1][ki+1] = getMost(pix, clonePix, ti+1, ki+1,threshold);
					pix[ti+1][ki+1] = IntArray[ti+1][ki+1];
				}else{
					IntArray[ti+1][ki+1] =  pix[ti+1][ki+1];
				}
			}
			if(ti+2<height){
				if(clonePix[ti+2][ki+1] == 255){
					IntArray[ti+2][ki+1] =getMost(pix, clonePix, ti+2, ki+1,threshold);
					pix[ti+2][ki+1] = IntArray[ti+2][ki+1];
				}else{
					IntArray[ti+2][ki+1] = pix[ti+2][ki+1];
				}
			}
		}
		if(ki+2<width){
			if(clonePix[ti][ki+2] == 255){
				IntArray[ti][ki+2] = getMost(pix, clonePix, ti, ki+2,threshold);
				pix[ti][ki+2] = IntArray[ti][ki+2];
			}else{
				IntArray[ti][ki+2] = pix[ti][ki+2];
			}
			if(ti+1<height){
				if(clonePix[ti+1][ki+2] == 255 ){
					IntArray[ti+1][ki+2] = getMost(pix, clonePix, ti+1, ki+2,threshold);
					pix[ti+1][ki+2] = IntArray[ti+1][ki+2];
				}else{
					IntArray[ti+1][ki+2] =pix[ti+1][ki+2];
				}
			}
			if(ti+2<height){
				if(clonePix[ti+2][ki+2] == 255 ){
					IntArray[ti+2][ki+2] = getMost(pix, clonePix, ti+2, ki+2,threshold);
					pix[ti+2][ki+2]= IntArray[ti+2][ki+2];
				}else{
					IntArray[ti+2][ki+2] =pix[ti+2][ki+2];
				}
			}
		}
	    
	}
	/**
	 * Picks a value from the four direct neighbours of (i, j), aiming at threshold. A neighbour
	 * that is black in clonePix stands in as threshold itself; a white neighbour gives its pix
	 * value.
	 */
	private static int getMost(int[][] pix, int[][] clonePix,int i,int j,int threshold) {
		int[] array = new int[4];
		int dValue = -1;
		int l = 0;
		int height = pix.length;
		int width = pix[0].length;
		// Neighbours outside the grid leave their slot at 0, and a 0 slot is skipped below, so a
		// real pixel value of 0 is skipped as well.
		if(i-1 >=0){
			if(clonePix[i-1][j]==0){
				array[0] = threshold;
			}else{
				array[0]=pix[i-1][j];
			}
		}
		if(i+1 <height){
			if(clonePix[i+1][j]==0){
				array[1] = threshold;
			}else{
				array[1]=pix[i+1][j];
			}
		}
		if(j-1 >=0){
			if(clonePix[i][j-1]==0){
				array[2] = threshold;
			}else{
				array[2]=pix[i][j-1];
			}
		}
		if(j+1 <width){
			if(clonePix[i][j+1]==0){
				array[3] = threshold;
			}else{
				array[3]=pix[i][j+1];
			}
		}
		// The first non-zero slot is taken even if it is above threshold; later slots replace it
		// only when at or below threshold and strictly closer. Example with threshold 180 and
		// slots 200, 170, 150, 0: slot 0 gives distance 20, slot 1 (170, distance 10) replaces it,
		// and slot 2 (distance 30) does not, so 170 is returned. Any black neighbour gives
		// distance 0, so a non-zero threshold is returned whenever one exists.
		for (int m = 0; m < array.length; m++) {
			if(array[m]!=0){
				if(dValue == -1){
					dValue = Math.abs(array[m]-threshold);
					l=m;
				}
				if(array[m]<=threshold && Math.abs(array[m]-threshold)<dValue){
					l = m;
					dValue = Math.abs(array[m]-threshold);
				}
			}
		}
		// If every slot is 0, l stays 0 and 0 is returned.
		return array[l];
	}
	/**
	 * Mean of cell (k, l) plus the white cells of the 3x3 block starting there. The start cell is
	 * always counted whatever its class, so count is at least 1 and the division cannot be by zero.
	 * Example: start 200 with white cells 180 and 160 gives 540/3 = 180, truncated by integer
	 * division.
	 */
	private static int getFMeanWhite(int[][] pix,int[][] clonePix,int k,int l ){
		int sum = pix[k][l];
		
		int height =clonePix.length; 
		int width =clonePix[0].length; 
		int count = 1;
		
		if(k+1<height){
			if(clonePix[k+1][l] == 255){
				sum += pix[k+1][l];
				count++;
			}
			if(k+2<height){
				if(clonePix[k+2][l] == 255){
					sum += pix[k+2][l];
					count++;
				}
			}
		}
		
		if(l+1<width){
			if(clonePix[k][l+1] == 255){
				sum += pix[k][l+1];
				count++;
			}
			if(k+1<height){
				if(clonePix[k+1][l+1] == 255){
					sum += pix[k+1][l+1];
					count++;
				}
			}
			if(k+2<height){
				if(clonePix[k+2][l+1] == 255){
					sum += pix[k+2][l+1];
					count++;
				}
			}
		}
		if(l+2<width){
			if(clonePix[k][l+2] == 255){
				sum += pix[k][l+2];
				count++;
			}
			if(k+1<height){
				if(clonePix[k+1][l+2] == 255){
					sum += pix[k+1][l+2];
					count++;
				}
			}
			if(k+2<height){
				if(clonePix[k+2][l+2] == 255){
					sum += pix[k+2][l+2];
					count++;
				}
			}
		}	
		return sum/count;
	}
	/**
	 * Averages (i, j) with those of its eight neighbours that are black in clonePix; the centre is
	 * always counted, so c is at least 1.
	 */
	public static int getMeanBlack(int[][] pix,int[][] clonePix,int i,int j){
		int mean = pix[i][j];
		int c = 1;
		int height = clonePix.length;
		int width = clonePix[0].length;
		boolean isSub = false;
		// isSub is set only by a black direct neighbour (up, down, left, right); diagonal black
		// cells add to the mean but never set it.
		if(i-1 >=0){
			if(clonePix[i-1][j]==0){
				mean+=pix[i-1][j];
				c++;
				isSub = true;
			}
			if(j-1>=0){
				if(clonePix[i-1][j-1]==0){
					mean+=pix[i-1][j-1];
					c++;
				}
			}
			if(j+1<width){
				if(clonePix[i-1][j+1]==0){
					mean+=pix[i-1][j+1];
					c++;
				}
			}
		}
		if(i+1 <height){
			if(clonePix[i+1][j]==0){
				mean+=pix[i+1][j];
				c++;
				isSub = true;
			}
			if(j-1>=0){
				if(clonePix[i+1][j-1]==0){
					mean+=pix[i+1][j-1];
					c++;
				}
			}
			if(j+1<width){
				if(clonePix[i+1][j+1]==0){
					mean+=pix[i+1][j+1];
					c++;
				}
			}
		}
		if(j-1 >=0){
			if(clonePix[i][j-1]==0){
				mean+=pix[i][j-1];
				c++;
				isSub = true;
			}
		}
		if(j+1 <width){
			if(clonePix[i][j+1]==0){
				isSub = true;
				mean+=pix[i][j+1];
				c++;
			}
		}
		// Example: centre 40 with black neighbours 50 above and 30 to the left gives 120 / 3 = 40,
		// lowered to 38 because a direct neighbour is black.
		mean = mean/c;
		return isSub ? mean-2 : mean;
	}
	/**
	 * Averages (i, j) with every in-grid neighbour of its 3x3 window whatever its class, then
	 * lowers the mean by 20 if any direct neighbour is black in clonePix.
	 */
	public static int getMeanWhite(int[][] pix,int[][] clonePix,int i,int j){
		int mean = pix[i][j];
		int c = 1;
		int height = clonePix.length;
		int width = clonePix[0].length;
		boolean isSub = false;
		if(i-1 >=0){
			mean+=pix[i-1][j];
			c++;
			if(clonePix[i-1][j]==0){
			    isSub = true;
			}
			if(j-1>=0){
				mean+=pix[i-1][j-1];
				c++;
			}
			if(j+1<width){
				mean+=pix[i-1][j+1];
				c++;
			}
		}
		if(i+1 <height){
			if(clonePix[i+1][j]==0){
			    isSub = true;
			}
			mean+=pix[i+1][j];
			c++;
			if(j-1>=0){
				mean+=pix[i+1][j-1];
				c++;
			}
			if(j+1<width){
				mean+=pix[i+1][j+1];
				c++;
			}
		}
		if(j-1 >=0){
			if(clonePix[i][j-1]==0){
			    isSub = true;
			}
			mean+=pix[i][j-1];
			c++;
		}
		if(j+1 <width){
			if(clonePix[i][j+1]==0){
				isSub = true;
			}
			mean+=pix[i][j+1];
			c++;
		}
		mean = mean/c;
		// Example: an inner cell whose nine window values are all 200, with a black cell just
		// above, gives 1800 / 9 = 200 and returns 180.
		return isSub ? mean-20 : mean;
	}
	/**
	 * Copies pix into an existing Mat, which must already hold pix.length * pix[0].length
	 * elements.
	 */
	public static void pix2Mat(int[][] pix,Mat mat) {
		
		int aLen = pix.length;
		int bLen = pix[0].length;
		
		// The Mat is made CV_32S so that put accepts an int[]; the later conversion to CV_8UC1
		// clamps values into 0 to 255.
		mat.convertTo(mat, CvType.CV_32S);
		int[] values = new int[aLen*bLen];
		int c = 0;
		// pix[i][j] lands at flat index j * aLen + i, which is row j, column i of the Mat, so the
		// first index of pix is the column. Example: with aLen 2, pix[1][2] goes to index 5, row
		// 2, column 1.
		for (int j = 0; j < bLen; j++) {
			for(int i = 0; i < aLen; i++) {
				values[c] = pix[i][j];
				c++;
			}
		}
		mat.put(0, 0, values);
		mat.convertTo(mat, CvType.CV_8UC1);
	}
	/**
	 * Builds a new 8-bit Mat from pix, with the same column-first layout as the in-place overload.
	 */
	public static Mat pix2Mat(int[][] pix) {
		
		int aLen = pix.length;
		int bLen = pix[0].length;
		// OpenCV's Size takes width first, so the Mat is aLen columns wide and bLen rows high,
		// which matches the index order below.
		Mat mat = Mat.zeros(new Size(aLen,bLen), CvType.CV_32S);
		int[] values = new int[aLen*bLen];
		int c = 0;
		for (int j = 0; j < bLen; j++) {
			for(int i = 0; i < aLen; i++) {
				values[c] = pix[i][j];
				c++;
			}
		}
		mat.put(0, 0, values);
		mat.convertTo(mat, CvType.CV_8UC1);
		return mat;
	}
	
	public static void testPredict() {
		
	}
	/**
	 * Reduces mat to one channel in place, stretches its values to the range 0 to 210, and returns
	 * a sharpened copy.
	 */
	public static Mat lena(Mat mat) {
		ImageUtils2.convertChannels(mat, mat, 1);
		Core.normalize(mat, mat,0,400,Core.NORM_MINMAX);
		// The second min-max pass fixes the final range at 0 to 210 whatever the first pass
		// produced.
		Core.normalize(mat, mat, 0, 210, Core.NORM_MINMAX); 
		// The kernel has 5 at the centre and -1 at the four direct neighbours, so it sums to 1 and
		// flat areas keep their brightness while edges are boosted.
		Mat kernel = Mat.zeros(new Size(3,3), CvType.CV_32S);
		kernel.put(0, 0, new int[]{0,-1,0,-1,5,-1,0,-1,0});
		kernel.convertTo(kernel, CvType.CV_32F);
		Mat dst = new Mat();
		Imgproc.filter2D(mat, dst, mat.depth(), kernel);
		return dst;
	}
	/**
	 * Turns an image into a 0/1 string, 1 for any non-zero pixel in row-major order, and returns
	 * it in getPixString2's run-length form.
	 */
	public static String getPixString(Mat mat) {
		if(mat.channels()!=1){
			ImageUtils2.convertChannels(mat, mat, 1);
		}
		// The caller's Mat is converted in place and stays CV_32S afterwards.
		mat.convertTo(mat, CvType.CV_32S);
		int total = (int)mat.total();
		int[] values = new int[total];
		mat.get(0, 0, values);
		int height = mat.height();
		int width = mat.width();
		String pixStr = "";
		for (int i = 0; i < total; i++) {
			if(values[i] == 0){
				pixStr+="0";
			}else{
				pixStr+="1";
			}
		}
		System.out.println("length"+pixStr.length());
		pixStr = getPixString2(pixStr);
		System.out.println("length"+pixStr.length());
		return pixStr;
	}
	
	
	
	/**
	 * Earlier run-length form that writes a run of three or more as its character followed by its
	 * length minus one, with runs capped at 10. Example: "0000011" first has its five 0s found
	 * through indexOf("1", 1) = 5 and becomes "0411". The string shrinks as runs are replaced, so
	 * i and oldIndex then point into the shortened text.
	 */
	public static String getPixString(String pixStr) {
		
		String keyStrUp = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String keyStrDown = "abcdefghijklmnopqrstuvwxyz";
		Map<Integer,String>keyUpMap = new HashMap<Integer, String>();
		Map<Integer,String>keyDownMap = new HashMap<Integer, String>();
		int len = keyStrUp.length();
		for (int i = 0; i < len; i++) {
		}
		System.out.println(pixStr);
		int oldIndex = 0;
		for (int i = 0; i < pixStr.length();i++) {
			if (i<pixStr.length()-2) {
				System.out.println("i="+i);
				char char1 = pixStr.charAt(i);
				int newIndex = 0;
				if(char1 == '0'){
					newIndex = pixStr.indexOf("1", oldIndex+1);
				}else{
					newIndex = pixStr.indexOf("0", oldIndex+1);
				}
				if(newIndex > 0){
					int len2 = newIndex-oldIndex;
					if(len2 > 2){
						if(len2>10)len2 = 10;
						String str = "";
						for (int j = 0; j < len2; j++) {
							str +=char1;
						}
						pixStr = pixStr.replaceFirst(str, ""+char1+(len2-1)+"");
						i++;
						
					}else{
						i+=(len2-1);
					}
					oldIndex = i+1;
				}else{
					if(oldIndex < pixStr.length()){
						int k = pixStr.length()-oldIndex;
						if(k>10)k = 10;
						String str = "";
						for (int j = 0; j < k; j++) {
							str +=char1;
						}
							pixStr = pixStr.replaceFirst(str, ""+char1+(k-1)+"");
							i++;
					}
					oldIndex = i+1;
				}
			}
		}
		System.out.println(pixStr);
		return pixStr;
	}
	
	// run-length encodes a 0/1 string: runs of 0 become lowercase letters, runs of 1 uppercase letters
	public static String getPixString2(String pixStr) {
		String keyStrUp = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String keyStrDown = "abcdefghijklmnopqrstuvwxyz";
		Map<Integer,String>keyUpMap = new HashMap<Integer, String>();
		Map<Integer,String>keyDownMap = new HashMap<Integer, String>();
		// Both maps send the run lengths 1 to 26 to a letter: lowercase letters for runs of 0 and
		// uppercase letters for runs of 1.
		int len = keyStrUp.length();
		for (int i = 0; i < len; i++) {
			keyUpMap.put(i+1, String.valueOf(keyStrUp.charAt(i)));
			keyDownMap.put(i+1, String.valueOf(keyStrDown.charAt(i)));
		}
		System.out.println(pixStr);
		int oldIndex = 0;
		// Runs are replaced from the left, so every character before i is already a letter;
		// replaceFirst therefore matches the run that starts at i, and oldIndex = i + 1 starts the
		// next search just past the new letter.
		for (int i = 0; i < pixStr.length();i++) {
		    char char1 = pixStr.charAt(i);
				int newIndex = 0;
				if(char1 == '0'){
					newIndex = pixStr.indexOf("1", oldIndex+1);
				}else{
					newIndex = pixStr.indexOf("0", oldIndex+1);
				}
				if(newIndex > 0){
					int len2 = newIndex-oldIndex;
					if(len2 > len){
						len2 = len;
					}
					String str = "";
					for (int j = 0; j < len2; j++) {
						str +=char1;
					}
					String value = ""; 
					if(char1 == '0'){
						value = keyDownMap.get(len2);
					}else{
						value = keyUpMap.get(len2);
					}
					// Example: "0001100" becomes "c1100", then "cBb00"... more exactly "cB00", and
					// the final 00 falls into the else branch because no 1 follows, giving "cBb".
					// A run longer than 26 has only its first 26 characters replaced; the
					// remainder is encoded on the next pass.
					pixStr = pixStr.replaceFirst(str, value);
					oldIndex = i+1;
				}else{
					if(oldIndex < pixStr.length()){
						int k = pixStr.length()-oldIndex;
						if(k>len){
							k = len;
						}
						String str = "";
						for (int j = 0; j < k; j++) {
							str +=char1;
						}
						String value = ""; 
						if(char1 == '0'){
							value = keyDownMap.get(k);
						}else{
							value = keyUpMap.get(k);
						}
						pixStr = pixStr.replaceFirst(str, value);
					}
					oldIndex = i+1;
				}
		}
		
		System.out.println(pixStr);
		return pixStr;
	}
	
	// decodes a string from getPixString2 back into a 28x28 image
	public static Mat getStringPix(String pixStr) {
		String keyStrUp = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String keyStrDown = "abcdefghijklmnopqrstuvwxyz";
		Map<String,Integer>keyUpMap = new HashMap<String,Integer>();
		Map<String,Integer>keyDownMap = new HashMap<String,Integer>();
		int len = keyStrUp.length();
		for (int i = 0; i < len; i++) {
			keyUpMap.put(String.valueOf(keyStrUp.charAt(i)),i+1);
			keyDownMap.put(String.valueOf(keyStrDown.charAt(i)),i+1);
		}
		int len1 = pixStr.length();
		// 784 cells are 28 x 28; cells not reached by the runs stay 0.
		int[] pix = new int[784];
		int c = 0 ;
		for (int i = 0; i < len1; i++) {
			Integer runLength = keyUpMap.get(String.valueOf(pixStr.charAt(i)));
			int value = 255;
			// A character that is in neither alphabet leaves runLength null, and unboxing it in
			// the loop below throws NullPointerException.
			if(runLength == null){
				runLength = keyDownMap.get(String.valueOf(pixStr.charAt(i)));
				value = 0;
			}
			// Runs that add up to more than 784 cells overflow pix and throw
			// ArrayIndexOutOfBoundsException.
			for (int j = 0; j < runLength; j++) {
				pix[c]= value;
				c++;
			}
		}
		// The flat array fills the 28x28 Mat row by row, the same order getPixString reads it in.
		Mat mat = Mat.zeros(new Size(28,28),CvType.CV_32S);
		mat.put(0, 0,pix);
		mat.convertTo(mat, CvType.CV_8UC1);
		return mat;
	}
	/**
	 * Unlike the other runners this needs an instance. It recognizes every jpg under path, one
	 * after another on a background thread, pausing 100 ms between files.
	 */
	public void testR(final String path,final String ssk,final String host) {
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				List<File> files = getFiles(new File(path));
				for(int j=0;j<files.size();j++){
					String absolutePath = files.get(j).getAbsolutePath();
					if(absolutePath.endsWith("jpg")){
				ImageProcessorImpl imageProcessor = new ImageProcessorImpl();
				// 1920 and 2560 are passed to loadImage as given, and the batch runners all use
				// the same pair.
				Mat image= imageProcessor.loadImage(absolutePath, 1920, 2560);
				recognizeCardImage(image,ssk,host);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
					}
				}
			}
		});
		thread.start();
	}
	/**
	 * Repeats recognition of the one image at path 500 times, reloading it each time, with a 500
	 * ms pause between runs.
	 */
	public static void testRecognize(final String path,final String ssk,final String host) {
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				for (int i = 0; i < 500; i++) {
				ImageProcessorImpl imageProcessor = new ImageProcessorImpl();
				Mat image= imageProcessor.loadImage(path, 1920, 2560);
				Result result = recognizeCardImage(image,ssk,host);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		thread.start();
	}
	public static void testRecognizeThread(final String path, final String ssk,
			final String host) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				for (int i = 0; i < 1000; i++) {
					ExamRecognizer examRecognizer = new ExamRecognizer(
							new ImageProcessorImpl(), DigitRecognizer
									.getInstance(new NativeLibLoader()), ssk,
							host, 1, new NativeLibLoader());
					Result result = examRecognizer.recognizeFile(path);
					if (result.status == 0) {
						List<ExerciseAnswer> exercises = result.exam.exercises;
						for (int j = 0; j < exercises.size(); j++) {
							List<ItemAnswer> items = exercises.get(j).items;
							for (int j2 = 0; j2 < items.size(); j2++) {
								ItemAnswer itemAnswer = items.get(j2);
								if (itemAnswer.type == 2
										|| itemAnswer.type == 3
										|| itemAnswer.type == 4) {
									List<SubjectiveAnswer> answers = itemAnswer.answers;
									for (int k = 0; k < answers.size(); k++) {
										SubjectiveAnswer subjectiveAnswer = answers
												.get(k);
										String answer = subjectiveAnswer.answer;
										if (answer.startsWith("file://")) {
											String filePath = answer
													.substring(7);
											boolean exists = new File(
													filePath).exists();
											if (!exists) {
												System.out.println(filePath);
												System.out.println("文件丢失了");
												// A single missing file prints its path and returns,
												// which ends the whole remaining loop, not just this
												// item.
												return;
											}
										}
									}
								}
							}

						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		thread.start();
	}
	/**
	 * Recognizes one card image with a freshly built ExamRecognizer and prints the outcome. The
	 * same, possibly rotated, Mat goes to both the SheetProcessor and recognizeCard.
	 */
	public static Result recognizeCardImage(Mat mat,String ssk ,String host) {
		ExamRecognizer examRecognizer = new ExamRecognizer(new ImageProcessorImpl(),
				DigitRecognizer.getInstance(new NativeLibLoader()),ssk,host,1,new NativeLibLoader());
		Mat rotateMat = mat;
		// An image wider than it is tall is rotated by 90 degrees first; square and portrait
		// images pass through unchanged.
		if(mat.width() > mat.height()){
			rotateMat = ImageUtils2.rotate(mat, 90);
		}

		SheetProcessor sheetProcessor = new SheetProcessor(rotateMat, new ImageProcessorImpl(),1);
		Result result = examRecognizer.recognizeCard(rotateMat, sheetProcessor);
		if(result.status == 0){
			System.out.println("识别成功");
		}else{
			System.out.println(result.msg+",识别失败");
		}
		return result;
	}
	/**
	 * Recognizes every jpg under path and, after all have run, prints the cardPath of each success
	 * that has a type-1 item with more than one option.
	 */
	public static void testOption(final String path,final String ssk,final String host){
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				List<String>list = new ArrayList<String>();
				List<File> files = getFiles(new File(path));
				for(int j=0;j<files.size();j++){
					String absolutePath = files.get(j).getAbsolutePath();
					if(absolutePath.endsWith("jpg")){
				ImageProcessorImpl imageProcessor = new ImageProcessorImpl();
				Mat image= imageProcessor.loadImage(absolutePath, 1920, 2560);
				Result result = recognizeCardImage(image,ssk,host);
				if(result.status==0){
					List<ExerciseAnswer> exercises = result.exam.exercises;
					for (int j2 = 0; j2 < exercises.size(); j2++) {
						List<ItemAnswer> items = exercises.get(j2).items;
						for (int k = 0; k < items.size(); k++) {
							ItemAnswer itemAnswer = items.get(k);
							// The path is added once per matching item, so one card can appear
							// several times in the list.
							if(itemAnswer.type == 1 && itemAnswer.option.size()>1){
								list.add(result.resultJson.getString("cardPath"));
							}
						}
					}
				}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					}
				}
				
				for (int i = 0; i < list.size(); i++) {
					System.out.println(list.get(i));
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Recognizes every jpg under path and lists those whose OmrRecognizer.totalScore after a
	 * successful recognition differs from score.
	 */
	public static void testScore(final String path,final int score,final String ssk ,final String host){
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				List<String>list = new ArrayList<String>();
				List<File> files = getFiles(new File(path));
				for(int j=0;j<files.size();j++){
					String absolutePath = files.get(j).getAbsolutePath();
					if(absolutePath.endsWith("jpg")){
				ImageProcessorImpl imageProcessor = new ImageProcessorImpl();
				Mat image= imageProcessor.loadImage(absolutePath, 1920, 2560);
				// totalScore is a shared static, so it is reset before each image so that the
				// value read afterwards belongs to that image alone.
				OmrRecognizer.totalScore = 0;
				Result result = recognizeCardImage(image,ssk,host);
				if(result.status==0){
					System.out.println(OmrRecognizer.totalScore);
					if(OmrRecognizer.totalScore != score){
						list.add(absolutePath);
					}
				}
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					}
				}
				
				for (int i = 0; i < list.size(); i++) {
					System.out.println(list.get(i));
				}
			}
		});
		thread.start();
	}
	/**
	 * Asks the portal for card images of one exam and school, then downloads each one into a
	 * folder named after examID.
	 */
	public static void getFeedbackImg(int schoolID,int examID){
		
		StringBuilder builder = new StringBuilder("http://portal.example/index.php?r=dsapi/system/getCardImage&ssk=&ua=android&mac=tester&app=YOUR_APP_ID&len=1500&start=0");
		builder.append("&examID=").append(examID);
		builder.append("&schoolID=").append(schoolID);
		String savePath = "/Users/user/other/screenshot/071115/"+examID;
	     try {
	    	 Response response = HttpUtils2.get(builder.toString());
	         if (response.isSuccessful()) {
	        	 JSONObject jsonObject = new JSONObject(response.body().string());
	        	 JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("list");
	        	 int length = jsonArray.length();
	        	 System.out.println("总数量:"+length);
	        	 for (int i = 0; i < length; i++) {
	        		 String imageUrl = jsonArray.getJSONObject(i).getString("imageUrl");
					 // Keeps the text from the first "http" through the end of the first ".jpg"
					 // (+4 covers those four characters), dropping any prefix or trailing query.
					 // If either marker is missing, indexOf gives -1, substring throws, and the
					 // outer catch ends the whole loop.
					 String substring = imageUrl.substring(imageUrl.indexOf("http"),imageUrl.indexOf(".jpg")+4);
					 System.out.println(i+"="+substring);
					 HttpUtils2.downloadFileTo(substring,savePath);
				}
	         } else {
	        	 // A failed reply is not read, but its body is closed so that the connection is
	        	 // released.
	        	 response.body().close();
	         }
	     } catch (Exception e) {
	         e.printStackTrace();
	     }
	}
}
