/*
 * Runs a Swing test window that loads one answer-sheet image into an OpenCV Mat held in imageMat,
 * shows it in a JImagePane, and applies one processing or recognition step per button press.
 * actionPerformed picks the step by the pressed button's label. Most steps change imageMat in
 * place and then call showImage, so their effects pile up in the order the buttons are pressed
 * until 复原 reloads the file named by the static path. The 二维码扫描 step fetches the card layout over
 * HTTP into cardCode, which the 绘制, 保存选, 学号, 识别选择题 and 模糊度 steps read, so it has to succeed before
 * those are pressed. Full-sheet recognition runs on new threads through ExamRecognizer, which
 * reads from the file or from a clone of the image.
 */
package com.milera.ias.java.test;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.squareup.okhttp.Response;
import com.milera.ias.java.JImagePane;
import com.milera.ias.java.http.HttpServer;
import com.milera.ias.java.util.ImageUtils;
import com.milera.iasnative.Config;
import com.milera.iasnative.digit.DigitRecognizer;
import com.milera.iasnative.entity.CardCode;
import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.Mark;
import com.milera.iasnative.entity.OptionTopic;
import com.milera.iasnative.entity.StudentIDInfo;
import com.milera.iasnative.entity.Topic;
import com.milera.iasnative.net.HttpUtils2;
import com.milera.iasnative.impl.ImageProcessorImpl;
import com.milera.iasnative.impl.NativeLibLoader;
import com.milera.iasnative.recognition.ChoiceRecognizer;
import com.milera.iasnative.recognition.ExamRecognizer;
import com.milera.iasnative.recognition.ImageUtils2;
import com.milera.iasnative.recognition.OmrRecognizer;
import com.milera.iasnative.recognition.SheetProcessor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

/**
 * 测试界面
 */
public class TestUI extends JFrame implements ActionListener{
	
	private static final long serialVersionUID = -7993721800179709451L;
	/**
	 * Only createIdPane assigns progressBar and rateText, building a labelled 0 to 100 progress
	 * row with a text label beside it.
	 */
	private JProgressBar progressBar;
	private JLabel rateText;
	/**
	 * The display surface; showImage replaces its background image with each result.
	 */
	private JImagePane imagePane;
	/**
	 * The one processor instance used for loading, saving, barcode decoding and pixel-matrix
	 * conversion, and the one handed to the OmrRecognizer and every ExamRecognizer built here.
	 */
	ImageProcessorImpl imageProcessor;
	private NativeLibLoader nativeLibLoader;
	/**
	 * The working image that most buttons modify in place, so their effects accumulate until 复原 or
	 * 选择 loads a file again.
	 */
	Mat imageMat;
	/**
	 * The card layout built from the getCardInfo response in the 二维码扫描 branch; it stays null until
	 * that branch succeeds, and the layout-dependent buttons dereference it directly.
	 */
	private CardCode cardCode;
	/**
	 * Used by the 学号 branch and the student-ID experiments; its overlayImage is what 学号 displays.
	 */
	private OmrRecognizer recognizer;
	/**
	 * The image file that 复原 reloads and 识别 recognizes; main sets it first and 选择 replaces it.
	 */
	static String path;
	/**
	 * Sent as the ssk query parameter in the card-info request and passed to each ExamRecognizer;
	 * the console copy of the URL masks it with ***.
	 */
	static String ssk = "YOUR_SSK";
	/**
	 * Base URL: the card-info request appends its query path to it, and ExamRecognizer receives it
	 * as well.
	 */
	static String host = "http://api.example";
	/**
	 * Cursor into cardCode.choices for 识别选择题: each press shows the next choice block, and it wraps
	 * to 0 once it reaches the list size.
	 */
	private int choiceIndex = 0;
	private int countSize = 210;
	
	public TestUI() {
		// init must run before any image work, since it creates imagePane and loads the OpenCV
		// native library that every Mat call needs.
		init();
	}
	
	public static void main(String[] args) {
		// The window is shown before the image loads, so the frame appears first and its pane
		// fills once loadImage returns.
		TestUI testui = new TestUI();
		testui.setLocation(800, 0);
		testui.setVisible(true);
		testui.setDefaultCloseOperation(EXIT_ON_CLOSE);
		// Each assignment replaces the previous one, so only the final value reaches loadImage and
		// later serves 复原 and 识别.
		path = "/Users/dev/Documents/Coding/workspace/ias-java/tempFile/1484137067796-35-35-0.jpg";
		path = "/Users/dev/other/screenshot/14822873362457.jpg";
		path = "/Users/dev/other/screenshot/14848941173130.jpg";
		path = "/Users/dev/other/screenshot/14851562498490.jpg";
		path = "/Users/dev/Documents/Coding/workspace/ias-java/tempFile/1486459490548-32-1-0.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20170412_174657.jpg";
		path = "/Users/dev/other/mnist/hasNum/card8/1498532437971hfOa.jpg";
		path = "/Users/dev/other/mnist/hasNum/20170809/1502245460343FZs-038.jpg"; 
		path = "/Users/dev/other/mnist/hasNum/num/1502431830078Fiz-160008.jpg";
		path = "/Users/dev/Downloads/num/1502435465174RYb-160026.jpg";
		path = "/Users/dev/Downloads/num/1502435482304bSX-160028.jpg";
		path = "/Users/dev/other/mnist/hasNum/2017-07-12/1499842597932xBA-005.jpg";
		path = "/Users/dev/Downloads/QQ20170824-165932@2x.png";
		path = "/Users/dev/Downloads/3B1935CFAD1B739B86F17D9A079B19C0.jpg";
		path = "/Users/dev/Downloads/QQ20170830-142658@2x.png";
		path = "/Users/dev/other/mnist/hasNum/2017-7-08-30/1504081886976Tg4-031.jpg";
		path = "/Users/dev/Downloads/WechatIMG5589.jpeg";
		path = "/Users/dev/Downloads/QQ20170831-175923@2x.png";
		path = "/Users/dev/other/mnist/hasNum/20170809/1502245041909nt9-001.jpg";
		path = "/Users/dev/other/mnist/hasNum/20170809/1502245250320BEV-014.jpg";
		path = "/Users/dev/other/mnist/hasNum/20170809/1502245436123ZTU-041.jpg";
		path = "/Users/dev/other/mnist/hasNum/20170726/1501049974442vUN-049.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20170907_161859.jpg";
		path = "/Users/dev/Documents/Coding/git/ias-java/tempFile/num/1504772483704IJp-001.jpg";
		
		path = "/Users/dev/Downloads/QQ20170908-140027@2x.png";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20170908_143510.jpg";
		path = "/Users/dev/other/screenshot/15049224675456WQtH.jpg";
		path = "/Users/dev/other/mnist/hasNum/20170908/1504859699812gvA-012.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20170914_150057.jpg";
		path = "/Users/dev/Downloads/QQ20170914-152134@2x.png";
		path = "/Users/dev/Downloads/QQ20170914-153300@2x.png";
		path = "/Users/dev/Downloads/QQ20170914-153714@2x.png";
		path = "/Users/dev/Downloads/QQ20170914-163839@2x.png";
		path = "/Users/dev/Downloads/QQ20170914-165338@2x.png";
		path = "/Users/dev/Downloads/QQ20170914-170443@2x.png";
		path = "/Users/dev/Downloads/QQ20170914-172839@2x.png";
		path = "/Users/dev/Downloads/QQ20170914-174801@2x.png";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20170915_113354.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20170915_114216.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20170915_114739.jpg";
		path = "/Users/dev/Downloads/QQ20170915-135155@2x.png";
		path = "/Users/dev/Downloads/QQ20170915-135815@2x.png";
		path = "/Users/dev/Downloads/QQ20170915-145725@2x.png";
		path = "/Users/dev/Downloads/QQ20170915-150441@2x.png";
		path = "/Users/dev/Downloads/QQ20170915-152648@2x.png";
		path = "/Users/dev/Downloads/QQ20170915-163547@2x.png";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20170920_084835.jpg";
		path = "/Users/dev/Downloads/QQ20170920-135656@2x.png";
		path = "/Users/dev/Downloads/QQ20170920-140000@2x.png";
		path = "/Users/dev/Downloads/QQ20170920-140419@2x.png";
		path = "/Users/dev/Downloads/QQ20170920-144424@2x.png";
		path = "/Users/dev/Downloads/WechatIMG6384.jpeg";
		path = "/Users/dev/Downloads/QQ20170921-092127@2x.png";
		path = "/Users/dev/Downloads/QQ20170921-095624@2x.png";
		path = "/Users/dev/Downloads/QQ20170921-100400@2x.png";
		path = "/Users/dev/Downloads/QQ20170921-100625@2x.png";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20170921_152459.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20170925_084432.jpg";
		path = "/Users/dev/Downloads/QQ20170925-142033@2x.png";
		path = "/Users/dev/Downloads/CAA52EC6B593BA8B0749890F3A9E822C.jpg";
		path = "/Users/dev/other/mnist/hasNum/20170908/1504859699812gvA-012.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/原图3份试卷2017.09.28/1506569022453K3Z-001.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20171009_100303.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20171011_094556.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20171017_102829.jpg";
		path = "/Users/dev/Documents/Coding/git/ias-java/tempFile/1508208258426.png";
		path = "/Users/dev/Downloads/QQ20171017-0.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20171020_090535.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20171020_141819.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20171020_142617.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20171020_143816.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/15084864447288eT-001.jpg";
		path = "/Users/dev/Downloads/15085013124362Qxcr.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/002.png";
		path = "/Users/dev/Downloads/00_QQ_FILE/019.png";
		path = "/Users/dev/other/mnist/hasNum/201710231/1508725889906ayY-161719.jpg";
		path = "/Users/dev/other/mnist/hasNum/201710231/1508725899897QmM-160112.jpg";
		path = "/Users/dev/other/mnist/hasNum/201710231/1508725909279CQc-160116.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/1482713.jpg";
		path = "/Users/dev/Downloads/917ADEBC437A465A1E21FFB72D6602AB.jpg";
		path = "/Users/dev/Documents/Coding/git/ias-java/tempFile/num/1508825027118-1.png";
		path = "/Users/dev/Downloads/00_QQ_FILE/15096980678080Dl-007.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/1509698143299zoy-009.jpg";
		path = "/Users/dev/Documents/Coding/git/ias-java/tempFile/1509931901471.png";
		path = "/Users/dev/Downloads/00_QQ_FILE/1509698080019DqG-001.jpg";
		
		path = "/Users/dev/Downloads/00_QQ_FILE/15099350452664gm-160001.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/15099369267041Xf-160001.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/98649449.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/98649459.jpg";
		
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20171108_115822.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20171110_143703.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20171110_145641.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20171110_150303.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20171110_151446.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20171110_153727.jpg";
		path = "/Users/dev/other/screenshot/15105742082651wHCI.jpg";
		path = "/Users/dev/other/screenshot/071113/74381/15102221258948aDop.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/识别有误答题卡/153009942680912Pjm.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/识别有误答题卡/15301006712416IahW.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20180629_103414.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20180629_135551.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20180706_104038.jpg";
		path = "/Users/dev/Downloads/15308487024051PrfR.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/答题卡识别有误/第4-6和68（6）-68（10）误识别答案上去了.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/答题卡识别有误/第21-30题多识别了.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/答题卡识别有误/第31题多识别了E.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/答题卡识别有误/第32和33题有漏选了.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/答题卡识别有误/第33题漏选了.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/答题卡识别有误/第52和66-67题误识别答案上去了.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/答题卡识别有误/第55题误识别答案上去了.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/答题卡识别有误/第61和62题有漏选.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/答题卡识别有误/第82题有漏选了.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/答题卡识别有误/第121和122题漏选了.jpg";
		path = "/Users/dev/Downloads/QQ20180810-152823@2x.png";
		path = "/Users/dev/Downloads/QQ20180820-093049@2x.png";
		path = "/Users/dev/Downloads/00_QQ_FILE/扫描识别有误的答题卡/6-19-49-52-漏选.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/扫描识别有误的答题卡/11-12-28-20-30-31-34-47-48-54-63-漏选.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/15351035289720oyq5.jpg";
		path = "/Users/dev/Downloads/51C006C5F43307176F768261B0709E66.jpg";
		path = "/Users/dev/Downloads/B4FC13DC01695998E4BD4E54C1BDDF8A.jpg";
		path = "/Users/dev/Downloads/00_QQ_FILE/IMG_20180906_170156.jpg";
		testui.loadImage(path);
		
		// getUsableSpace returns bytes, and the two divisions print whole mebibytes: 5,368,709,120
		// bytes prints 5120.
		File dir = new File(Config.tempDir);
		System.out.println(dir.getUsableSpace()/1024/1024);
	}
	
	public void clickTest() {
		// Measures and prints the milliseconds the icon creation takes.
		long start = System.currentTimeMillis();
		TestUtils.createIcon("/Users/dev/Documents/Coding/git/app/resources/client/icon.png");
		System.out.println("测试耗时:"+(System.currentTimeMillis() - start));
	}
	
	public void clickTest2() {
		// Only a multi-channel image is greyed and blurred; once imageMat is single-channel,
		// further presses change nothing.
		if(imageMat.channels() != 1) {
			Imgproc.cvtColor(imageMat, imageMat, Imgproc.COLOR_BGR2GRAY, 1);
			ImageUtils2.blur(imageMat, 2);
			showImage(imageMat);
		}
	}
	/**
	 * 加载dll
	 * 
	 * @param name
	 * 
	 */
	public static void loadLibrary(String name) {
		// The class resource URL starts with jar: only when the classes run from a jar, which
		// selects the packaged layout under user.dir/nativeLib rather than the build layout under
		// user.dir/build/nativeLib.
		String clsPath = HttpServer.class.getResource("HttpServer.class").toString();
		System.out.println("classPath=" + clsPath);
		String uDir = System.getProperty("user.dir");
		System.out.println("user.dir=" + uDir);
		String osName = System.getProperties().getProperty("os.name").toLowerCase();
		if (clsPath.startsWith("jar:")) {
			System.out.println("os=" + osName);
			String dllPath = null;
			// Adds a separator only when user.dir lacks one, so the joined path never doubles it.
			String baseDir = uDir.endsWith(File.separator) ? uDir : uDir + File.separator;
			// macOS takes lib<name>.dylib, Windows takes <name>.dll, and any other OS name is
			// treated as Linux with lib<name>.so; for name cv on macOS the file is
			// nativeLib/mac/libcv.dylib.
			if (osName.startsWith("mac")) {
				System.out.println("mac");
				dllPath = baseDir + "nativeLib/mac/lib" + name + ".dylib";
			} else if (osName.startsWith("win")) {
				String arch = System.getProperty("os.arch").toLowerCase();
				System.out.println("arch=" + arch);
				// Any arch containing 64, such as amd64, picks the x64 folder; anything else, such
				// as x86, picks x86.
				if (arch.contains("64")) {
					dllPath = baseDir + "nativeLib/win/x64/" + name + ".dll";
				} else {
					dllPath = baseDir + "nativeLib/win/x86/" + name + ".dll";
				}
			} else {
				dllPath = baseDir + "nativeLib/linux/lib" + name + ".so";
			}
			System.out.println(dllPath);
			// System.load takes an absolute path and throws UnsatisfiedLinkError when the file is
			// missing or cannot be linked.
			System.load(dllPath);
		} else {
			if (osName.startsWith("mac")) {
				// The build layout joins with forward slashes, which both Windows and Unix-like
				// systems accept.
				System.load(uDir+"/build/nativeLib/mac/lib"+name+".dylib");
			} else if(osName.startsWith("win")) {
				String arch = System.getProperty("os.arch").toLowerCase();
				System.out.println("arch=" + arch);
				String target = null;
				if (arch.contains("64")) {
					target = uDir+"/build/nativeLib/win/x64/"+name+".dll";
				} else {
					target = uDir+"/build/nativeLib/win/x86/"+name+".dll";
				}
				System.load(target);
			} else {
				System.load(uDir+"/build/nativeLib/linux/lib"+name+".so");
			}
		}
	}
	
	private void init() {
		this.setTitle("智能阅卷");
		// The content pane is built before the processors, so imagePane exists by the time main
		// first calls showImage.
		this.setContentPane(this.createContentPane());
		this.setSize(1000, 900);
		this.imageProcessor = new ImageProcessorImpl();
		this.nativeLibLoader = new NativeLibLoader();
		
		// The recognizer gets its own digit recognizer and a cached thread pool, which creates
		// worker threads on demand and reuses idle ones.
		recognizer = new OmrRecognizer(imageProcessor, DigitRecognizer.getInstance(new NativeLibLoader()), Executors.newCachedThreadPool());
		// Loads the OpenCV core library through the loader; every later Mat operation, starting
		// with loadImage in main, depends on it.
		this.nativeLibLoader.loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	private JPanel createContentPane() {
		// Image pane in the centre and the button row along the bottom, inside an 8-pixel empty
		// border.
		JPanel jp = new JPanel(new BorderLayout());
		jp.setBorder(new EmptyBorder(8, 8, 8, 8));
		jp.add(BorderLayout.CENTER, this.createImagePane());
		jp.add(BorderLayout.SOUTH, this.createBtnPane());
		return jp;
	}


	/**
	 * 进度
	 * 
	 * @return
	 */
	public JPanel createIdPane() {
		JPanel jp = new JPanel(new BorderLayout());
		jp.add(BorderLayout.WEST, new JLabel("进度:"));
		// The bar spans 0 to 100, and setStringPainted draws the current percentage on it.
		this.progressBar = new JProgressBar(0, 100);
		this.progressBar.setSize(5, 100);
		this.progressBar.setStringPainted(true);
		this.rateText = new JLabel();
		this.rateText.setText("-------------");
		jp.add(BorderLayout.CENTER, this.progressBar);
		jp.add(BorderLayout.EAST, this.rateText);
		return jp;
	}

	private JPanel createImagePane() {
		this.imagePane = new JImagePane();
		// Passes the mode name to JImagePane, which decides how the background image is placed.
		this.imagePane.setImageDisplayMode("Centre");
		return this.imagePane;
	}
	public void showImage(Mat image) {
		// A null image returns at once, so callers can pass results such as
		// recognizer.overlayImage without checking them first.
		if (image == null) {
			return;
		}
		MatOfByte bytemat = new MatOfByte();
		Highgui.imencode(".jpg", image, bytemat);
		BufferedImage bf = null;
		try {
			// Converts the Mat to a BufferedImage for Swing; if the conversion throws, the stack
			// trace is printed and the pane keeps its previous image.
			bf = ImageUtils.mat2Image(image);
			ImageIcon imageIcon = new ImageIcon(bf);
			this.imagePane.setBackgroundImage(imageIcon.getImage());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void loadImage(String path) {
		long ts = System.currentTimeMillis();
		// The processor loads the file with the limits 1920 and 2560, and the result replaces
		// imageMat, dropping every earlier edit.
		this.imageMat = this.imageProcessor.loadImage(path, 1920, 2560);
		
		// Prints the loaded size and the load time in milliseconds before displaying the image.
		System.out.println("loadImage "+imageMat.width()+","+imageMat.height());
		System.out.println("加载耗时:"+(System.currentTimeMillis() - ts));
		this.showImage(this.imageMat);
	}
	
	/**
	 * 选择图片
	 * 
	 * @return
	 */
	private String selectImage() {
		String selectedPath = null;
		// The dialog opens in the user's home folder and accepts only files whose extension is png
		// or jpg.
		JFileChooser chooser = new JFileChooser();
		FileSystemView fsv = FileSystemView.getFileSystemView();
		System.out.println(fsv.getHomeDirectory());
		chooser.setCurrentDirectory(fsv.getHomeDirectory());
		chooser.setDialogTitle("选择文件路径");
		chooser.setApproveButtonText("确定");
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter(new FileNameExtensionFilter("Image", "png", "jpg"));
		// Passing this frame as parent makes the dialog modal over the test window.
		int result = chooser.showOpenDialog(TestUI.this);
		if (JFileChooser.APPROVE_OPTION == result) {
			selectedPath = chooser.getSelectedFile().getPath();
		}
		if (selectedPath != null) {
			System.out.println("path: " + selectedPath);
		}
		// Cancel and an empty path both yield null, which the 选择 branch treats as no selection.
		return selectedPath == null || selectedPath.equals("") ? null : selectedPath;
	}

	private JPanel createBtnPane() {
		// Every button shares this frame as its listener and actionPerformed compares the label
		// text, so a label changed here must also be changed there.
		JPanel jp = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// BorderLayout stretches a SOUTH panel to the frame width, so only the 70-pixel preferred
		// height has an effect.
		jp.setPreferredSize(new Dimension(this.getWidth(), 70));
		String[] btn = new String[] { "复原","选择","保存","二值化", "平滑","校正","开闭","学号","二维码扫描", "识别", 
				"识别卡", "裁剪", "识别二维码", "识别选择题", "增强对比", "模糊度","伽马", "去锯齿", "测试","测试2", "绘制", "保存选"};
		JButton button;
		for (int i = 0; i < btn.length; i++) {
			button = new JButton(btn[i]);
			button.addActionListener(this);
			jp.add(button);
		}
		return jp;
	}
	
	/**
	 * 检测图片是否模糊
	 * @param image
	 */
	
	public void isBlurry(Mat image) {
		
		// Sobel with dx = 1 and dy = 1 writes into the caller's Mat, so the image passed in is
		// replaced by its gradient response.
		Imgproc.Sobel(image, image, CvType.CV_8U, 1, 1);
		// Mat.get into an int[] needs a 32-bit signed depth, hence the conversion before copying
		// the pixels out.
		image.convertTo(image, CvType.CV_32SC1);
		int[] data = new int[(int)image.total()];
		image.get(0, 0, data);
		int height = image.height();
        int width = image.width();
        double mean = 0.0;
        double varperIndexValue = 0.0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
            	int index = i * width + j;
            	int indexValue = data[index];
            	// With mean held at 0.0 the sum is of squared responses: pixels 2 and 4 give (4 +
            	// 16) / 2 = 10 as the printed value.
            	varperIndexValue += (indexValue - mean) * (indexValue - mean);
            }
        }
        System.out.println("清晰度="+varperIndexValue / (width * height));
	}
	
	/**
	 * 检测图片是否模糊
	 * @param image
	 */
	public void CheckBlurry(Mat image) {
		// The original type is kept so the Mat can be converted back once the int pass has
		// finished.
		int type = image.type();
		image.convertTo(image, CvType.CV_32SC1);
		int height = image.height();
		int width = image.width();
		// The left, right, top and bottom bands are each 20 pixels deep.
		// The image must be at least 20 pixels in each direction. The sub-Mats share memory with
		// image, so put() writes back into it, and corners are counted twice.
		Mat left = new Mat(image, new Rect(0, 0, 20, height));
		Mat right = new Mat(image, new Rect(width - 20, 0, 20, height));
		Mat top = new Mat(image, new Rect(0, 0, width, 20));
		Mat bottom = new Mat(image, new Rect(0, height - 20, width, 20));
		Mat bands[] = {left, top, right, bottom};
		int count = 0;
		int total = 0;
		for(int index=0;index < bands.length;++index) {
			int[] data = new int[(int)bands[index].total()];
			bands[index].get(0, 0, data);
			for (int j = 0; j < data.length; j++) {
				int indexValue = data[j];
	            // Only band pixels of 60 or more are counted and whitened: values 50, 70 and 90
	            // give total 160 and count 2, so 80 is printed, and 70 and 90 become 255.
	            if (indexValue >= 60) {
	            	total += indexValue;
	            	data[j] = 255;
	            	count ++;
				}
			}
			bands[index].put(0, 0, data);
		}
		// Restores the original type; values above 255 saturate when it is 8-bit.
		image.convertTo(image, type);
		System.out.println("清晰度:" + (total / count));
	}

	/**
	 * 测试统计边角到答题点模糊度
	 * @param image
	 */
	public Mat testBlurry(Mat image) {
		// A landscape image is turned upright first, so the width tested below is the short side.
		if (image.width() > image.height()) {
			image = ImageUtils2.rotate(image, 90.0);
		}
		Rect rt;
		// A width of exactly 800 counts as A4 and keeps the top quarter at full width. Any other
		// width counts as A3 and keeps the top half of the right-hand quarter: 1600 × 2200 gives
		// Rect(1200, 0, 400, 1100).
		if (image.width() == 800) {
			System.out.println("A4");
			double rate = 0.25;
			rt = new Rect(0, 0, image.width(), (int) (image.height() * rate));
		} else {
			System.out.println("A3");
			double rate = 0.5;
			rt = new Rect((int) (image.width() * 0.75), 0, (int) (image.width() * 0.25), (int) (image.height() * rate));
		}
		Mat crop = ImageUtils2.cropToRect(image, rt);
		crop.cols();
		crop.rows();
		return crop;
	}
	/**
	 * Gamma变换
	 * @param image
	 */
	private void testGamma(Mat image) {
		// The lookup maps i to 255 · (i / 255)^(1 / 0.7), an exponent near 1.43 that darkens
		// midtones: 128 maps to about 95.2, stored as 95, while 0 and 255 stay fixed.
		double gamma = 0.7;
    	Mat lut = new Mat(1, 256, CvType.CV_8UC1);
		lut.setTo(new Scalar(0));  
        for(int i=0;i<256;++i){   
        	 lut.put(0, i, Math.pow(i * 1.0 / 255, 1 / gamma) * 255);      
        }

        // LUT works on 8-bit input, and a single-channel table is applied to every channel; the
        // result overwrites the image in place.
        Core.LUT(image, lut, image);
	}
	
	/**
	 * 保存图片
	 * @param image
	 */
	private void saveImage(Mat image) {
		String dir = Config.tempDir;
		// The millisecond timestamp is appended to Config.tempDir without a separator, so that
		// value needs its trailing separator for the file to land inside the directory.
		File destFile = new File(dir+System.currentTimeMillis()+".jpg");
		System.out.println(destFile.getAbsolutePath());
		// Saves with the quality setting 100.
		imageProcessor.saveImage(image, destFile, 100);
	}
	
	/**
	 * 直方图均衡化-图像增强
	 * @param src
	 * @param dst
	 */
	public void imgStrong(Mat src, Mat dst) {
		// Histogram equalisation. src must be single-channel with values 0 to 255, since each
		// value indexes the 256-entry arrays, and dst must already have src's size. For pixels {0,
		// 0, 128, 255}: rateAcuHist[0] = 0.5 writes 128.0 and rateAcuHist[128] = 0.75 writes 191.75.
		double[] hist = new double[256];
		double[] rateHist = new double[256];
		double[] rateAcuHist = new double[256];
		int rows = src.rows();
		int cols = src.cols();
		int len = rows * cols;
		for (int i = 0; i < rows; ++i) { // 求出每个像素值出现的概率  
			for (int j = 0; j < cols; ++j) {
				int idx = (int) src.get(i, j)[0];
				++hist[idx]; 
			}
		}
		// len counts every pixel, so the rates sum to 1 and rateAcuHist[255] reaches 1, sending
		// the brightest value present to 255.
		for (int i = 0; i < 256; ++i) {
			rateHist[i] = hist[i] / (len);
		}    
		// Each cumulative entry is recomputed from scratch, 256 · 257 / 2 additions in all; cost
		// is fixed and does not grow with image size.
		for (int i = 0; i < 256; ++i) {
			for (int j = 0; j <= i; ++j) {
				rateAcuHist[i] += rateHist[j];
			}
		}    
		for (int i = 0; i < rows; ++i) {
			for (int j = 0; j < cols; ++j) {  
				// The + 0.5 rounds the scaled value when dst has an integer depth, since put
				// saturates and truncates to that depth.
				dst.put(i, j, rateAcuHist[(int) src.get(i, j)[0]] * 255 + 0.5);          
			}  
		}
	}
	
	/**
	 * 绘制矩形
	 * @param image
	 */
	public void drawRect(Mat image) {
		System.out.println("drawRect-----");
		// The image is converted to BGRA below, so this scalar in BGR order draws blue frames.
		Scalar ss = new Scalar(255, 0, 0);
		if (image.channels() != 1) {
			// Greying first makes the GRAY2BGRA step valid for colour input as well; the image
			// keeps four channels afterwards.
			Imgproc.cvtColor(image, image, Imgproc.COLOR_BGR2GRAY, 1);
		}
		Imgproc.cvtColor(image, image, Imgproc.COLOR_GRAY2BGRA, 4);
		// studentIDInfo may be null, but cardCode itself must be set by 二维码扫描, or this throws.
		if (cardCode.studentIDInfo != null) {
			Rect rect = cardCode.studentIDInfo.rect;
			Core.rectangle(image, rect.tl(), rect.br(), ss, 2);
			if (cardCode.studentIDInfo.type == 0) {
				// blockPiecesRect is relative to the ID rect, so it is shifted by rect.x and
				// rect.y: rect at (100, 200) with pieces (10, 20, 30, 40) is drawn from (110, 220)
				// to (140, 260).
				Rect rectx = cardCode.studentIDInfo.blockPiecesRect;
				Core.rectangle(image, new Point(rect.x + rectx.x, rect.y + rectx.y),
						new Point(rect.x + rectx.br().x, rect.y + rectx.br().y), ss, 2);
			}
		}
		for (int index = 0; index < cardCode.choices.size(); ++index) {
			Choice choice = cardCode.choices.get(index);
			Rect rect = choice.rect;
			Core.rectangle(image, rect.tl(), rect.br(), ss, 2);
			
			Rect rectx = choice.blockPiecesRect;
			Core.rectangle(image, new Point(rect.x + rectx.x, rect.y + rectx.y), new Point(rect.x + rectx.br().x, rect.y + rectx.br().y), ss, 2);
		}
		for (int i = 0; i < cardCode.topics.size(); ++i) {
			Topic topic = cardCode.topics.get(i);
			for (int j = 0; j < topic.exercise.size(); ++j) {
				List<Item> items = topic.exercise.get(j).item;
				for (int k = 0; k < items.size(); ++k) {
					Item item = items.get(k);
					List<Rect> rects = item.rects;
					for (int r = 0; r < rects.size(); ++r) {
						Rect rect = rects.get(r).clone();
						if (item.type == 1 || item.type == 6 || item.type == 7 || item.type == 9) {
							// These adjustments widen a copy, so the rects stored in cardCode stay as
							// they are: (100, 100, 30, 20) is drawn as (92, 92, 50, 42) on every press.
							rect.y -= 8;
							rect.height += 22;
							rect.x -= 8;
							rect.width += 20;
						}
						Core.rectangle(image, rect.tl(), rect.br(), ss, 2);
					}
					
					Rect rect2 = item.rect;
					if (rect2 != null) {
						Core.rectangle(image, rect2.tl(), rect2.br(), ss, 2);
					}
					Mark mark = item.mark;
					if (mark != null) {
						// The mark is cropped and saved before its own frame is drawn, so the
						// saved PNG lacks that frame but may hold frames drawn earlier in this
						// pass.
						Mat save = ImageUtils2.cropToRect(image, mark.rect);
						File file = new File(Config.tempDir+System.currentTimeMillis()+".png");
						imageProcessor.saveImage(save, file, 100);
						Core.rectangle(image, mark.rect.tl(), mark.rect.br(), ss, 2);
					}
				}
			}
		}
		for (int i = 0; i < cardCode.optionTopics.size(); ++i) {
			OptionTopic optionTopic = cardCode.optionTopics.get(i);
			Mark mark = optionTopic.mark;
			if (mark != null) {
				Mat save = ImageUtils2.cropToRect(image, mark.rect);
				File file = new File(Config.tempDir+System.currentTimeMillis()+".png");
				imageProcessor.saveImage(save, file, 100);
				Core.rectangle(image, mark.rect.tl(), mark.rect.br(), ss, 2);
			}
			
			List<Rect> rects = optionTopic.rects;
			for (int r = 0; r < rects.size(); ++r) {
				Rect rect = rects.get(r);
				Core.rectangle(image, rect.tl(), rect.br(), ss, 2);
			}
			List<Rect> optionRects = optionTopic.optionRects;
			for (int r=0;r < optionRects.size();++r) {
				Rect rect = optionRects.get(r);
				// Option rectangles use a 1-pixel line, so they stay visible inside the 2-pixel
				// topic frames.
				Core.rectangle(image, rect.tl(), rect.br(), ss, 1);
			}
		}
	}
	
	/**
	 * 保存选择题
	 * @param image
	 */
	public void saveChoice(Mat image) {
		String dir = Config.tempDir;
		File file = new File(dir);
		// Creates Config.tempDir and any missing parents on first use, before any crop is written
		// there.
		if(!file.exists()) {
			file.mkdirs();
		}
			for (int i = 0; i < cardCode.topics.size(); ++i) {
				Topic topic = cardCode.topics.get(i);
				for (int j = 0; j < topic.exercise.size(); ++j) {
					List<Item> items = topic.exercise.get(j).item;
					for (int k = 0; k < items.size(); ++k) {
						Item item = items.get(k);
						// Item types 1, 6, 7 and 9 save widened crops of each rect plus item.rect;
						// every other type saves only its mark crop.
						if (item.type == 1 || item.type == 6 || item.type == 7 || item.type == 9) {
						List<Rect> rects = item.rects;
						for (int r = 0; r < rects.size(); ++r) {
							Rect rect = rects.get(r).clone();
							rect.y -= 8;
							rect.height += 22;
							rect.x -= 8;
							rect.width += 20;
							Mat save = ImageUtils2.cropToRect(image, rect);
							// Names carry the exercise and item numbers: exercise 3, item 2 gives
							// <millis>-3-2.png.
							String fileName = System.currentTimeMillis() + "-" + topic.exercise.get(j).num + "-" + item.num + ".png";
							File f = new File(dir + fileName);
							imageProcessor.saveImage(save, f, 100);
							System.out.println(f.getAbsolutePath());
						}
						
						Rect rect2 = item.rect;
						if (rect2 != null) {
							Mat save = ImageUtils2.cropToRect(image, rect2);
							String fileName = System.currentTimeMillis() + ".png";
							File f = new File(dir + fileName);
							imageProcessor.saveImage(save, f, 100);
						}
						} else {
							Mark mark = item.mark;
							if (mark != null) {
								Mat save = ImageUtils2.cropToRect(image, mark.rect);
								File f = new File(Config.tempDir+System.currentTimeMillis()+".png");
								imageProcessor.saveImage(save, f, 100);
							}
						}
					}
				}
			}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The action command defaults to the button's label, so each branch below matches the text
		// set in createBtnPane.
		String btn = e.getActionCommand();
		if (btn.equals("校正")) {
			// detectSheet runs on a fresh processor, and the corrected sheet it produces replaces
			// imageMat.
			SheetProcessor sp = new SheetProcessor(imageMat, new ImageProcessorImpl(), 1);
			sp.detectSheet();
			this.imageMat = sp.getImage();
			this.showImage(this.imageMat);
		} else if (btn.equals("复原")) {
			// Reloads from the static path, discarding every change made to imageMat since the
			// last load.
			loadImage(path);
		} else if (btn.equals("绘制")) {
				// Frames are drawn onto imageMat itself and it becomes four-channel, so later
				// steps work on the annotated image.
				drawRect(imageMat);
				showImage(imageMat);
		} else if (btn.equals("保存")) {
			this.saveImage(imageMat);
		} else if (btn.equals("模糊度")) {
			long start = System.currentTimeMillis();
			// The no-argument testBlurry shows its crop, but the showImage call that follows
			// replaces the view with imageMat again.
			testBlurry();
			System.out.println("模糊度耗时:"+(System.currentTimeMillis() - start));
			this.showImage(this.imageMat);
		} else if (btn.equals("伽马")) {
			long start = System.currentTimeMillis();
			testGamma(imageMat);
			System.out.println("伽马耗时:"+(System.currentTimeMillis() - start));
			showImage(imageMat);
		} else if (btn.equals("去锯齿")) {
			long start = System.currentTimeMillis();
			// The second pass shifts the 2x2 grid one column right, so pairs split across block
			// borders by the first pass are also checked; test leaves imageMat single-channel
			// 8-bit.
			test(imageMat, 0,0);
			test(imageMat, 0,1);
			System.out.println("去锯齿耗时:"+(System.currentTimeMillis() - start));
			showImage(imageMat);
		} else if (btn.equals("选择")) {
			String path = selectImage();
			if (path != null) {
				// The local path hides the field, so the class-qualified assignment is what makes
				// 复原 and 识别 use the new file.
				TestUI.path = path;
				loadImage(path);
			}
		} else if (btn.equals("保存选")) {
			saveChoice(imageMat);
		} else if (btn.equals("平滑")) {
			boxBlur();
			showImage(imageMat);
		} else if (btn.equals("学号")) {
			long start = System.currentTimeMillis();
			Rect blocks = null;
			try {
				// Each press shifts a copy of blockPiecesRect: up 20 when total is 3, otherwise
				// left 22 and wider by 5. The card's own rect is put back below, so presses do
				// not accumulate.
				blocks = cardCode.studentIDInfo.blockPiecesRect;
				cardCode.studentIDInfo.blockPiecesRect = blocks.clone();
				if (cardCode.studentIDInfo.total == 3) {
					cardCode.studentIDInfo.blockPiecesRect.y -= 20;
					// Three-digit IDs go through V1; all others go through V2 with 0 as the third
					// argument.
					recognizer.recognizeStudentIdV1(this.imageMat, cardCode.studentIDInfo);
				} else {
					cardCode.studentIDInfo.blockPiecesRect.width += 5;
					cardCode.studentIDInfo.blockPiecesRect.x -= 22;
					recognizer.recognizeStudentIdV2(this.imageMat, cardCode.studentIDInfo, 0);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// The catch does not rethrow, so the stored rect is restored even when recognition
			// fails.
			if (blocks != null) {
				cardCode.studentIDInfo.blockPiecesRect = blocks;
			}
			System.out.println("识别学号耗时:"+(System.currentTimeMillis() - start));
			// Shows the recognizer's overlay; a null overlay leaves the pane unchanged.
			this.showImage(recognizer.overlayImage);
		} else if (btn.equals("识别")) {
			new Thread(new Runnable() {
				public void run() {
					// Runs the whole pipeline from the file on disk, reading the static path when
					// the thread starts, so edits to imageMat are ignored.
					ExamRecognizer er = new ExamRecognizer(imageProcessor, DigitRecognizer.getInstance(new NativeLibLoader()), ssk, host, 1, new NativeLibLoader());
					com.milera.iasnative.entity.Result result = er.recognizeFile(path);
					// A status of 0 means success and prints resultJson; any other status prints
					// the message.
					if (result.status == 0) {
						System.out.println(result.resultJson);
						System.out.println("识别成功");
					} else {
						System.out.println(result.msg+",识别失败");
					}
				}
			}).start();
		} else if (btn.equals("识别卡")) {
			// A landscape image is turned upright before recognition, and the rotated image is
			// shown.
			if (imageMat.width() > imageMat.height()) {
				imageMat = ImageUtils2.rotate(imageMat, 90.0);
				showImage(imageMat);
			}
			// The thread works on a copy of this press's image, which recognition sizes and
			// releases; imageMat and the pane change on the event thread only.
			final Mat card = imageMat.clone();
			new Thread(new Runnable() {
				public void run() {
					ExamRecognizer er = new ExamRecognizer(imageProcessor, DigitRecognizer.getInstance(new NativeLibLoader()), ssk, host, 1, new NativeLibLoader());
					SheetProcessor sp = new SheetProcessor(card, new ImageProcessorImpl(), 1);
					com.milera.iasnative.entity.Result result = er.recognizeCard(card, sp);
					if (result.status == 0) {
						System.out.println("识别成功");
						System.out.println(result.resultJson);
					} else {
						System.out.println(result.msg+",识别失败");
					}
				}
			}).start();
		} else if (btn.equals("开闭")){
			// The kernel side is 2% of the image height: 2560 rows give a 51 × 51 square.
			int size = (int)(imageMat.height() * 0.02);
			System.out.println("kSize="+size);
			Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(size, size) );
			// Erosion followed by dilation with the same kernel is a morphological opening, which
			// removes bright details smaller than the kernel and keeps larger shapes.
			Imgproc.erode(imageMat, imageMat, element);
			Imgproc.dilate(imageMat, imageMat, element);
			showImage(imageMat);
		} else if (btn.equals("二值化")) {
			long start=System.currentTimeMillis();
			// Adaptive binarisation in place with block size 35 and offset 9.0, timed in
			// milliseconds.
			ImageUtils2.adaptiveBinarize(imageMat, imageMat, 35, 9.0);
			System.out.println("二值化耗时:"+(System.currentTimeMillis() - start));
			this.showImage(imageMat);
		} else if (btn.equals("二维码扫描")) {
			// Landscape input is turned upright before decoding, and the rotated image stays in
			// imageMat for the resize below.
			if (imageMat.width() > imageMat.height()) {
				this.imageMat = ImageUtils2.rotate(imageMat, 90.0);
			}
			SheetProcessor sp = new SheetProcessor(imageMat, new ImageProcessorImpl(), 1);
			Result result = sp.decode();
			if (result == null) {
				System.out.println("未扫到二维码");
				// Without a decoded code there is no layout to request, so the branch stops and
				// cardCode keeps its previous value.
				return;
			}
			System.out.println("二维码:"+result.getText());
			System.out.println(result.getText());
			ResultPoint[] points = result.getResultPoints();
			for(int i=0;i < points.length;++i) {
				System.out.println(points[i]);
			}
			// Prints a sharpness figure for the region next to the code before the layout request.
			testBlurry4(result);
			// 获取二维码信息
			// 发送请求
			String code = result.getText();
			String url = host + "/index.php?r=esapi/exam/getCardInfo";
			StringBuilder sb = new StringBuilder(url);
			sb.append("&").append("app=").append("scanexam");
			sb.append("&").append("ssk=").append(ssk);
			// Text starting with [ is parsed as a JSON array whose first element is the card
			// number: [1024,5] sends cardnum=1024. Any other text goes as shortcode.
			if (code.startsWith("[")) {
				JSONArray jsonArray = new JSONArray(result.getText());
				int cardnum = jsonArray.getInt(0);
				sb.append("&").append("cardnum=").append(cardnum);
			} else {
				sb.append("&").append("shortcode=").append(code);
			}
			try {
				// 输出时隐藏ssk
				System.out.println(sb.toString().replace(ssk, "***"));
				// Only a successful response is parsed; body().string() reads the whole body and
				// closes it, and the else branch closes the body it never reads.
				Response response = HttpUtils2.get(sb.toString());
				if(response.isSuccessful()) {
					JSONObject backMsg = new JSONObject(response.body().string());
					// The layout sits under the data key; a missing key throws, and the catch
					// below prints it.
					backMsg = backMsg.getJSONObject("data");
					// 解析答题卡信息
					this.cardCode = new CardCode(backMsg);
					System.out.println("构建答题卡信息成功");
					// A layout with width 1700 rotates the sheet by 270 degrees; every other
					// layout resizes it to SheetProcessor.A4_SIZE.
					if (cardCode.cardInfo.getInt("width") == 1700) {
						imageMat = ImageUtils2.rotate(imageMat, 270.0);
					} else {
						// 图片resize
						Imgproc.resize(imageMat, imageMat, SheetProcessor.A4_SIZE);
					}
					showImage(imageMat);
				} else {
					response.body().close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		} else if (btn.equals("裁剪")) {
			if (imageMat.width() > imageMat.height()) {
				imageMat = ImageUtils2.rotate(imageMat, 90.0);
			}
			
			// Keeps the right 28% of the width, less 20 pixels, from 10 pixels down to a fifth of
			// the height: 1000 × 1400 gives Rect(720, 10, 260, 280), which is then rotated by 270
			// degrees.
			Rect r = new Rect((int) (imageMat.width() * 0.72), 10, (int) (imageMat.width() * 0.28) - 20, (int) (imageMat.height() * 0.2));
			imageMat = ImageUtils2.cropToRect(imageMat, r);
			imageMat = ImageUtils2.rotate(imageMat, 270.0);
			System.out.println(imageMat.width()+","+imageMat.height());
			this.showImage(imageMat);
		} else if (btn.equals("识别二维码")) {
			long start = System.currentTimeMillis();
			// Tries the processor's barcode decoder on the current image as it stands and prints
			// the text or a miss with the elapsed time.
			Result result = this.imageProcessor.decodeAnyBarcode(imageMat);
			if (result != null) {
				System.out.println("二维码:"+result.getText());
			}else {
				System.out.println("未扫到二维码");
			}
			System.out.println("识别二维码耗时:"+(System.currentTimeMillis() - start));
		} else if (btn.equals("识别选择题")) {
			// Wraps the cursor once it passes the list; the check that follows is false only when
			// choices is empty.
			if (choiceIndex >= cardCode.choices.size()) {
				choiceIndex = 0;
			}
			if (choiceIndex < cardCode.choices.size()) {
				try {
					Choice choice = cardCode.choices.get(choiceIndex);
					ChoiceRecognizer cr = new ChoiceRecognizer();
					cr.recognize(imageMat, choice);
					showImage(cr.resultImage);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// The cursor advances even after an exception, so a block that fails is skipped on
				// the next press.
				choiceIndex ++;
			}
		} else if (btn.equals("增强对比")) {
			long start = System.currentTimeMillis();
			// Calls suppressDarkPixels on imageMat in place with 50 and prints the time taken.
			ImageUtils2.suppressDarkPixels(imageMat, 50);
			System.out.println("增强对比耗时:"+(System.currentTimeMillis() - start));
			showImage(imageMat);
		} else if (btn.equals("测试")) {
			clickTest();
		} else if (btn.equals("测试2")) {
			clickTest2();
		}
	}
	
	/**
	 * Scans non-overlapping 2x2 blocks starting at (startRow, startCol) with step 2. A block with exactly three
	 * black (0) pixels is filled black: 0,0,0,255 becomes all 0, while 0,0,255,255 is left as is.
	 * Blocks cut off by the right or bottom edge are skipped. Expects a binary single-channel
	 * image.
	 */
	public void test(Mat image, int startRow, int startCol) {
		
		// The int[] copy needs 32-bit signed depth; the Mat is converted in place and back to
		// 8-bit at the end.
		image.convertTo(image, CvType.CV_32SC1);
		System.out.println(image.total());
		int[] data = new int[(int)image.total()];
		image.get(0, 0, data);
		int height = image.height();
        int width = image.width();
        int w = 2;
        int h = 2;
        int row = startRow;
        int[] block = new int[4];
        // data holds pixels row by row, so (row, col) sits at row * width + col: with width 5,
        // pixel (2, 3) is index 13.
        for (; row < height; ) {
        	int col = startCol;
            while (col < width ) {
            	if (col > width || row > height) {
            		continue;
				}
            	int blackCount = 0;
            	block[0] = data[row * width + col];
            	if (block[0] == 0) { // 黑
            		++blackCount;
				}
            	// 行检测
            	if (col + 1 < width) {
            		block[1] = data[row * width + col + 1];
            		if (block[1] == 0) {
                		++blackCount;
            		}
            		// 列检测
            		if (row + 1 < height) {
            			block[2] = data[(row + 1) * width + col];
            			block[3] = data[(row + 1) * width + col + 1];
            			if (block[2] == 0) {
            				++blackCount;
            			}
            			if (block[3] == 0) {
            				++blackCount;
            			}
                    	if (blackCount == 3) {
                    		data[row * width + col] = 0;
                    		data[row * width + col + 1] = 0;
                    		data[(row + 1) * width + col] = 0;
                    		data[(row + 1) * width + col + 1] = 0;
                    	}
            		}
            	}
                col += w;
            }
            row += h;
        }
        image.put(0, 0, data);
        // The result is always CV_8UC1, whatever depth the image had before.
        image.convertTo(image, CvType.CV_8UC1);
	}
	
	public void testBlurry() {
		// For total 9 a copy of the stored rect grows by 10 on every side, the same on every
		// 模糊度 press.
		Rect rect = cardCode.studentIDInfo.rect.clone();
		if (cardCode.studentIDInfo.total == 9) {
			rect.x -= 10;
			rect.y -= 10;
			rect.width += 20;
			rect.height += 20;
		}
		Mat mat = ImageUtils2.cropToRect(this.imageMat, rect);
		// isBlurry runs Sobel in place, so the crop shown next is its gradient image.
		isBlurry(mat);
		this.showImage(mat);
	}
	
	public void boxBlur() {
		// A 2 × 2 mean filter applied in place to imageMat.
		Imgproc.blur(imageMat, imageMat, new Size(2, 2));
	}
	
	public void testBlur() {
		// Size(1, 2) is one pixel wide and two high, so this blur averages vertically only.
		Imgproc.blur(imageMat, imageMat, new Size(1, 2));
		int type = imageMat.type();
		testGamma(imageMat);
		Mat mask = imageMat.clone();
		// The mask is binarised from a clone, so imageMat keeps its grey values for the class
		// means.
		ImageUtils2.adaptiveBinarize(mask, mask, 45, 14.0);
		imageMat.convertTo(imageMat, CvType.CV_32SC1);
		mask.convertTo(mask, CvType.CV_32SC1);
		System.out.println(imageMat.total());
		int[] data = new int[(int)imageMat.total()];
		int[] dataTh = new int[(int)mask.total()];
		imageMat.get(0, 0, data);
		mask.get(0, 0, dataTh);
		int whiteTotal = 0;
		int whiteCount = 0;
		int blackTotal = 0;
		int blackCount = 0;
		for (int i = 0; i < data.length; i++) {
			if (dataTh[i] == 255) {
				whiteTotal += data[i];
				whiteCount ++;
			}
			if (dataTh[i] == 0) {
				blackTotal += data[i];
				blackCount ++;
			}
		}
		System.out.println("blackTotal="+blackTotal);
		// Mean grey level of the pixels the mask marks white, and below it of those marked black.
		int whiteAvg = (int) (whiteTotal * 1.0 / whiteCount);
		int blackAvg = (int) (blackTotal * 1.0 / blackCount);
		int n = 50;
		System.out.println("meanWhite="+whiteAvg);
		System.out.println("meanBlack="+blackAvg);
		for(int i=0;i < data.length;++i) {
			if (dataTh[i] == 255) {
				// White pixels move toward whiteAvg by |v - avg| / avg · 50: with whiteAvg 200,
				// 220 becomes 215 and 180 becomes 185.
				int increase = (int) (Math.abs(data[i] - whiteAvg) * 1.0 / whiteAvg * n);
				if (data[i] > whiteAvg) {
					data[i] -= increase;
				} else {
					  int j = data[i] + increase;
					  data[i] = j > 255 ? 255 : j;
				}
			} 
			int blackN = 30;
			if (dataTh[i] == 0) {
				// Black pixels drop by v / blackAvg · 30, floored at 0: with blackAvg 40, 60
				// becomes 15 and 40 becomes 10.
				int increase = (int) (data[i] * 1.0 / blackAvg * blackN);
				int j = data[i] - increase;
				  data[i] = j < 0 ? 0 : j;
			}
		}
		imageMat.put(0, 0, data);
		// Converts the working ints back to the type recorded before the int pass.
		imageMat.convertTo(this.imageMat, type);
	}
	
	private void testf() {
		ImageUtils2.binarize(imageMat, imageMat);
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hierarchy = new Mat();
		// A clone is searched because findContours in this OpenCV generation modifies its source
		// image.
		Imgproc.findContours(imageMat.clone(), contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
		System.out.println(contours.size());
		for(int i=0;i < contours.size();++i) {
			System.out.println("面积:"+Imgproc.contourArea(contours.get(i)));
			contours.get(i).toArray();
			// RETR_LIST returns every contour without nesting, and each one with area 10 or less
			// is filled white in imageMat.
			if (Imgproc.contourArea(contours.get(i)) <= 10) {
				Imgproc.drawContours(imageMat, contours, i, new Scalar(255), Core.FILLED);
			}
		}
	}
	
	private void testr() {
		DigitRecognizer dr = DigitRecognizer.getInstance(new NativeLibLoader());
		// Feeds the whole current image to the digit recognizer and prints the single number it
		// returns.
		int num = dr.recognize(imageMat);
		System.out.println("num="+num);
	}
	
	private void removeSmallRegions() {
		if (imageMat.channels() != 1) {
			// The contour search needs a single-channel image, so colour input is reduced first.
			ImageUtils2.convertChannels(imageMat, imageMat, 1);
		}
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hierarchy = new Mat();
		Imgproc.findContours(imageMat.clone(), contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
		System.out.println(contours.size());
		for(int i=0;i < contours.size();++i) {
			System.out.println("面积:"+Imgproc.contourArea(contours.get(i)));
			contours.get(i).toArray();
			// Contours with area of 500 or less are filled black, clearing small bright regions
			// from the working image.
			if (Imgproc.contourArea(contours.get(i)) <= 500) {
				Imgproc.drawContours(imageMat, contours, i, new Scalar(0), Core.FILLED);
			}
		}
	}

	/**
	 * 测试黑色点数
	 */
	private void testBlurry2() {
		Rect rect = cardCode.studentIDInfo.rect;
		Mat mat = ImageUtils2.cropToRect(this.imageMat, rect);
		StudentIDInfo studentIDInfo = cardCode.studentIDInfo;
		if (mat.channels() != 1) {
			Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGRA2GRAY, 1);
		}
		
		// Binarises the ID region through the recognizer with the given parameters into a pixel
		// grid that the centre search and region growth read.
		int points[][] = recognizer.binarizeRegionWithOptions(mat, null, 0, 45, 140, 8.0, false);
		
		List<Point> centers= null;
		// Three-digit IDs search for block centres along x; all others search along y.
		if (cardCode.studentIDInfo.total == 3) {
			centers = recognizer.findBlockCentersX(points, studentIDInfo.blockPiecesRect, studentIDInfo.optionWidth, studentIDInfo.optionHeight, 10);
		} else {
			centers = recognizer.findBlockCentersY(points, studentIDInfo.blockPiecesRect, studentIDInfo.optionWidth, studentIDInfo.optionHeight, 10);
		}
		int optionW = studentIDInfo.optionWidth;
		int optionH = studentIDInfo.optionHeight;
		int sumw = 0;
		int sumh = 0;
		int blackCount = 0;
		System.out.println("size="+centers.size());
		int size = centers.size();
		List<Rect> rects = new ArrayList<Rect>();
		for(int i=0;i < centers.size();++i) {
			Point point = centers.get(i);
			int tempw = optionW / 2;
			int temph = optionH / 2;
			// Each probe is half an option in size, centred on the block: with option 20 × 14,
			// centre (50, 30) gives Rect(45, 27, 10, 7).
			Point temp = new Point(point.x - tempw / 2, point.y - temph / 2);
			Rect rectf = new Rect(temp, new Size(tempw,temph));
			// Collects points of value 0 grown from the probe, bounded by the option size plus 6
			// in each direction.
			List<Point> blackPoints = ImageUtils2.growRegion(points, 0, rectf, optionW + 6, optionH + 6, 1);
			blackCount += blackPoints.size();
			sumw += rectf.width;
			sumh += rectf.height;
		}
		Size size2 = new Size(sumw * 1.0 / size, sumh * 1.0 / size);
		System.out.println("totalWidth="+sumw);
		System.out.println("Width="+size2.width);
		System.out.println("totalHeight="+sumh);
		System.out.println("Height="+size2.height);
		System.out.println("blackCount="+blackCount);
		// There is no guard for zero centres here, so blackCount / size throws ArithmeticException when
		// none are found.
		System.out.println("black="+(blackCount / size));
		// Divides the per-block black count by the mean probe area to give black pixels per probe
		// pixel.
		System.out.println("black2="+(blackCount / size / size2.width / size2.height));
	}
	
	private void testBlurry3() {
		Rect rect = cardCode.studentIDInfo.rect;
			Mat mat = ImageUtils2.cropToRect(this.imageMat, rect);
			StudentIDInfo studentIDInfo = cardCode.studentIDInfo;
			if (mat.channels() != 1) {
				Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGRA2GRAY, 1);
			}
			Mat matf = mat.clone();
			// Sobel算子
			Imgproc.Sobel(mat, matf, CvType.CV_8U, 1, 1);
			int tol = (int)matf.total();
			
			int[] data = new int[tol];
			matf.convertTo(matf, CvType.CV_32SC1);
			matf.get(0, 0, data);
			
			int otherWhiteTotal = 0;
			int otherWhiteCount = 0;
			
			for (int i = 0; i < data.length; i++) {
				// Averages only the responses above 30.
				if (data[i] > 30) {
					otherWhiteTotal += data[i];
					otherWhiteCount ++;
				}
			}
			int otherWhiteAvg = otherWhiteTotal / otherWhiteCount;
			System.out.println("meanWhite="+otherWhiteAvg);
			int downT = 40;
			int tempDownT = otherWhiteAvg - downT;
			int blockDown = tempDownT > 20 ? tempDownT : 20;
			// 强化白色
			for (int i = 0; i < data.length; i++) {
				int avg = 20;
				// Every response above 20 becomes 255, so the edge image is turned into a
				// white-on-dark edge mask.
				if (data[i] > avg) {
					data[i] = 255;
				}
			}
			matf.put(0, 0, data);
			matf.convertTo(matf, CvType.CV_8UC1);
			// The edge mask as a pixel matrix, which the white-point growth below reads.
			int[][] bytes = imageProcessor.toPixelMatrix(matf);
			int points[][] = recognizer.binarizeRegionWithOptions(mat, null, 0, 55, 140, 4.0, false);
			
			List<Point> centers= null;
			if (cardCode.studentIDInfo.total == 3) {
				centers = recognizer.findBlockCentersX(points, studentIDInfo.blockPiecesRect, studentIDInfo.optionWidth, studentIDInfo.optionHeight, 10);
			} else {
				centers = recognizer.findBlockCentersY(points, studentIDInfo.blockPiecesRect, studentIDInfo.optionWidth, studentIDInfo.optionHeight, 10);
			}
			int optionW = studentIDInfo.optionWidth;
			int optionH = studentIDInfo.optionHeight;
			int sumw = 0;
			int sumh = 0;
			int blackCount = 0;
			int lWhiteCount = 0;
			Size size2 = new Size();
			int minY = 0;
			int maxY = 0;
			int minX = 0;
			int maxX = 0;
			int size = centers.size();
			for(int i=0;i < centers.size();++i) {
				Point point = centers.get(i);
				int tempw = optionW / 2;
				int temph = optionH / 2;
				Point temp = new Point(point.x - tempw / 2, point.y - temph / 2);
				Rect rectf = new Rect(temp, new Size(tempw,temph));
				List<Point> blackPoints = ImageUtils2.growRegion(points, 0, rectf, optionW + 6, optionH + 6, 1);
				blackCount += blackPoints.size();
				sumw += rectf.width;
				sumh += rectf.height;
				// Counts white edge points inside each probe, bounded by the probe's own size.
				List<Point> whitePoints = ImageUtils2.growRegion(bytes, 255, rectf, rectf.width, rectf.height, 1);
				lWhiteCount += whitePoints.size();
				if (minY == 0 || minY > rectf.y) {
					minY = rectf.y;
				}
				if (maxY < rectf.y + rectf.height) {
					maxY = rectf.y + rectf.height;
				}
				if (minX == 0 || minX > rectf.x) {
					minX = rectf.x;
				}
				if (maxX < rectf.x) {
					maxX = rectf.x + rectf.width;
				}
			}
			if (size > 0) {
				size2 = new Size(sumw * 1.0 / size, sumh * 1.0 / size);
				System.out.println("totalWidth="+sumw);
				System.out.println("Width="+size2.width);
				System.out.println("totalHeight="+sumh);
				System.out.println("Height="+size2.height);
				System.out.println("blackCount="+blackCount);
				System.out.println("black="+(blackCount / size));
				System.out.println("lWhiteCount="+lWhiteCount);
			}
			// The edge mask becomes the working image, so the rectangle drawn next and the later
			// display show edges.
			imageMat = matf;
			Rect r = studentIDInfo.blockPiecesRect.clone();
			if (cardCode.studentIDInfo.total == 3) {
				// For three-digit IDs r spans the probes vertically with 10 pixels above and 5
				// below: minY 40 and maxY 120 give y 30 and height 95.
				r.y = minY - 10;
				r.height = maxY - r.y + 5;
				
			} else {
				// Other IDs take the x extent instead, starting 5 pixels left of the first probe.
				r.x = minX - 5;
				r.width = maxX + 5;
			}
			getDistance3(matf, r);
			Core.rectangle(imageMat, r.tl(), r.br(), new Scalar(255, 0, 0), 1);
	}
	
	private void getDistance(Mat mat, Rect r) {
		mat = ImageUtils2.cropToRect(mat, r);
		// The grid's first index runs over width and the second over height, as read from
		// bytes.length and bytes[0].length below.
		int[][] bytes = ImageUtils2.toColumnGrid(mat);
		int width = bytes.length;
		int height = bytes[0].length;
		int sum = 0;
		int count = 0;
		int lastY = -1;
		// 按列遍历
		for(int j=0;j < height;++j) {
			for(int i=0;i < width;++i) {
				if(bytes[i][j] == 255) {
					if (lastY != -1) {
						int dstY = i - lastY;
						if (dstY > 1) {
							sum += dstY;
							count ++;
						}
					}
					lastY = i;
				}
			}
			// Resetting lastY makes every line start fresh, so no gap spans two lines.
			lastY = -1;
		}
		// count is the number of gaps over 1, so the printed value is their mean length.
		System.out.println("平均间隔="+(sum * 1.0 / count));
	}
	
	private void getDistance3(Mat mat, Rect r) {
		int[][] bytes = ImageUtils2.toColumnGrid(mat);
		int width = bytes.length;
		int height = bytes[0].length;
		int total = 0;
		int sigleCount = 0;
		// 按列遍历，统计孤立的白点
		for(int j=0;j < height;++j) {
			for(int i=0;i < width;++i) {
				if(bytes[i][j] == 255) {
					if (isSingle(bytes, i, j, 255)) {
						sigleCount ++;
					}
					total ++;
				}
			}
		}
		System.out.println("漏单:"+sigleCount);
		System.out.println("总数:"+total);
		System.out.println("平均间隔="+(sigleCount * 1.0 / total));
	}
	
	private void getDistance2(Mat mat, Rect r) {
		mat = ImageUtils2.cropToRect(mat, r);
		int[][] bytes = ImageUtils2.toColumnGrid(mat);
		int width = bytes.length;
		int height = bytes[0].length;
		int sigleCount = 0;
		int dragSum = 0;
		int total = 0;
		// 按列遍历
		for(int j=0;j < height;++j) {
			for(int i=0;i < width;++i) {
				// Same isolated-point count as getDistance3, but limited to the crop of r.
				if(bytes[i][j] == 255) {
					total ++;
					if (isSingle(bytes, i, j, 255)) {
						sigleCount ++;
					}
				} 
			}
		}
		
		System.out.println("相连数="+sigleCount);
		System.out.println("平均相连数="+(sigleCount * 1.0 / total));
		System.out.println("平均间隔="+(dragSum * 1.0 / sigleCount));
	}
	
	/**
	 * Returns false as soon as one of the four direct neighbours inside the grid has sourceColor;
	 * diagonal neighbours are never checked.
	 */
	private boolean isSingle(int[][] grid, int x, int y, int sourceColor) {
		
		int width = grid.length;
		int height = grid[0].length;
		if (x - 1 > 0) {
			if (grid[x - 1][y] == sourceColor) {
				return false;
			}
		}
		if (y - 1 > 0) {
			if (grid[x][y - 1] == sourceColor) {
				return false;
			}
		}
		if (x + 1 < width) {
			if (grid[x + 1][y] == sourceColor) {
				return false;
			}
		}
		if (y + 1 < height) {
			if (grid[x][y + 1] == sourceColor) {
				return false;
			}
		}
		return true;
	}
	
	
	public void testR() {
		// A background thread walks the folder tree and recognizes each file whose path ends in
		// jpg, pausing 100 ms between files.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				List<File> files = getFiles(new File("/Users/dev/other/screenshot/hasNum/card"));
				for(int i=0;i < files.size();++i) {
					File file = files.get(i);
					String fileName = file.getAbsolutePath();
					if (fileName.endsWith("jpg")) {
						Mat mat = imageProcessor.loadImage(fileName, 1920, 2560);
						recognizeCardImage(mat);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}
	
	public void recognizeCardImage(Mat image) {
		ExamRecognizer er = new ExamRecognizer(imageProcessor, DigitRecognizer.getInstance(new NativeLibLoader()), ssk, host, 1, new NativeLibLoader());
		// A landscape image is turned upright and shown before recognition.
		if (image.width() > image.height()) {
			image = ImageUtils2.rotate(image, 90.0);
			showImage(image);
		}
		SheetProcessor sp = new SheetProcessor(image, new ImageProcessorImpl(), 1);
		com.milera.iasnative.entity.Result result = er.recognizeCard(image, sp);
		if (result.status == 0) {
			System.out.println("识别成功");
		} else {
			System.out.println(result.msg+",识别失败");
		}
	}
	
	public List<File> getFiles(File file) {
		List<File> result = new ArrayList<File>();
		// Recurses into subfolders and returns only files; a path that is not a directory is
		// returned as a one-element list.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			System.out.println(files.length);
			for(File f : files) {
				if (f.isFile()) {
					result.add(f);
				} else {
					result.addAll(getFiles(f));
				}
			}
		} else {
			result.add(file);
		}
		return result;
	}
	
	private Mat pixels2Mat(int[][] pixels) {
		int width = pixels.length;
		int height = pixels[0].length;
		int[] data = new int[width * height];
		int x = 0;
		// The grid is indexed [column][row] and the Mat is filled row by row: a 2-column, 3-row
		// grid gives a 3 × 2 Mat starting pixels[0][0], pixels[1][0].
		for (int i=0;i < height;++i) {
			for (int j=0;j < width;++j) {
				data[x++] = pixels[j][i];
			}
		}
		Mat mat = Mat.zeros(new Size(width, height), CvType.CV_32SC1);
		mat.put(0, 0, data);
		// Converting to 8-bit saturates values, so 300 becomes 255 and -5 becomes 0.
		mat.convertTo(mat, CvType.CV_8UC1);
		return mat;
	}
	
	/**
	 * 显示列网格
	 * @param pixels
	 * @return
	 */
	private Mat pixels2Mat2(int[][] pixels) {
		int width = pixels.length;
		int height = pixels[0].length;
		System.out.println(width);
		System.out.println(height);
		int[] data = new int[width * height];
		int x = 0;
		// Here the first index becomes the Mat row, so the grid is shown transposed: 2 columns of
		// 3 become a 2-row, 3-column image.
		for (int i=0;i < width;++i) {
			for (int j=0;j < height;++j) {
				data[x++] = pixels[i][j];
			}
		}
		Mat mat = Mat.zeros(new Size(height, width), CvType.CV_32SC1);
		mat.put(0, 0, data);
		mat.convertTo(mat, CvType.CV_8UC1);
		return mat;
	}
	
	public static List<Point> findFourCorners(Mat thresholdImage) {
		
		double time = System.currentTimeMillis();

		List<MatOfPoint> curves = new ArrayList<MatOfPoint>();
		List<Point> result = new ArrayList<Point>();
		Mat hierarchy = new Mat();
		int mArea = thresholdImage.rows() * thresholdImage.cols(); // 矩形区域总面积
	    // findContours runs directly on thresholdImage, so the caller's image is modified.
	    Imgproc.findContours(thresholdImage, curves, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
	    // Keeps contours whose area lies between 20% and 95% of the image: 1000 × 1000 keeps areas
	    // from 200,000 to 950,000.
	    List<MatOfPoint2f> mPseudoQuarList = ImageUtils2.filterContoursByArea(curves, (int) (mArea * 0.20), (int) (mArea * 0.95));
	    System.out.println("curves "+mPseudoQuarList.size());
	    
	    // At least two candidates are needed, since the pairing step below compares neighbours.
	    if(mPseudoQuarList.size() < 2) {
	    	return result;
	    }
	    
	    for(MatOfPoint2f point2f : mPseudoQuarList) {
	    	// The tolerance of 20% of the image width keeps only the coarsest outline, so a page
	    	// border reduces to few vertices.
	    	Imgproc.approxPolyDP(point2f, point2f, thresholdImage.cols() * 0.2, true);
	    }
	    // curves is reused from here on to hold only the four-vertex outlines.
	    curves.clear();
	    for(MatOfPoint2f point2f : mPseudoQuarList) {
	    	Point[] points = point2f.toArray();
	    	System.out.println(points.length+"边形");
	    	System.out.println(points[0]);
	    	System.out.println(points[1]);
	    	System.out.println(points[0].x - points[1].x);
	    	System.out.println(points[0].y - points[1].y);
	    	
	    	Rect r = Imgproc.boundingRect(new MatOfPoint(points));
	    	System.out.println("面积="+r.width * r.height);
	    	System.out.println("boundingRect:"+r.tl());
	    	System.out.println("boundingRect:"+r.br());
	    	if (points.length == 4) {
				curves.add(new MatOfPoint(points));
			}
	    }
	    System.out.println("四边形数量:"+curves.size());
	    // 按面积从大到小排序
	    Collections.sort(curves, new Comparator<MatOfPoint>() {

			@Override
			public int compare(MatOfPoint o1, MatOfPoint o2) {
				int s1 = (int) Imgproc.contourArea(o1);
				int s2 = (int) Imgproc.contourArea(o2);
				
				// Subtracting the truncated areas sorts largest first.
				return s2-s1;
			}
		});
	    // 筛选
	    MatOfPoint first = null;
	    for (int i=0;i < curves.size();++i) {
	    	MatOfPoint curve = curves.get(i);
	    	// The last entry has no successor to compare with, so the scan ends there.
	    	if (i == curves.size() - 1) {
	    		break;
	    	}
			MatOfPoint curve2 = curves.get(i + 1);
			int s1 = (int) Imgproc.contourArea(curve);
			int s2 = (int) Imgproc.contourArea(curve2);
			float x = s2 * 1.0f / s1;
			// Returns the larger of the first adjacent pair whose areas are within 5%: 500,000 and
			// 480,000 give 0.96, so the larger one's corners are returned; with no such pair the
			// list stays empty.
			if (x >= 0.95) {
				first = curve;
				break;
			}
		}
	    if (first != null) {
	    	result = first.toList();
		}
	    
	    
	return result;
	}
	
	// 灰度化、模糊后自适应二值化
	public static Mat correctionByLines(Mat mat) {
		
		Mat midImage = new Mat();
		Mat lines = new Mat();
		Scalar color = new Scalar(255, 0, 0);
		
		// Greying, blurring and thresholding all write into the caller's Mat, which is also the
		// returned object.
		Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGRA2GRAY, 1);
		ImageUtils2.blur(mat, 3);
		
		// Mean-based adaptive threshold with block 35 and offset 12, giving a 0/255 image.
		Imgproc.adaptiveThreshold(mat, mat, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 35, 12);

		System.out.println("线条数:"+lines.cols());
		return mat;
	}

	public static Mat correctLines(Mat image) {
		Imgproc.cvtColor(image, image, Imgproc.COLOR_BGRA2GRAY, 1);
		ImageUtils2.blur(image, 3);
		ImageUtils2.adaptiveBinarize(image, image, 35, 12.0);
		int[][] src = ImageUtils2.toColumnGrid(image);
		// The 5-pixel margin keeps src[x + 2] inside the grid: with 100 columns x stops at 94 and
		// reads up to 96.
		int margin = 5;
		int startX = margin;
		int startY = margin;
		int endX = src.length - margin;
		int endY = src[0].length - margin;
		for(int x=startX;x < endX;++x) {
			for(int y=startY;y < endY;++y) {
				if (src[x][y] == 0 && src[x + 1][y] == 0 && src[x + 2][y] == 0) {
				}
			}
		}
		return ImageUtils2.gridToMat(src);
	}
	
	/**
	 * 测试清晰度
	 * @param result
	 */
	public void testBlurry4(Result result) {
		ResultPoint[] points = result.getResultPoints();
		int index = 0;
		int index2 = 0;
		double maxX = 0;
		List<ResultPoint> mPoints = new ArrayList<ResultPoint>();
		// A point with x above the running maximum goes to the end and any other goes to the
		// front: x values 10, 50, 30 give the order 30, 10, 50.
		for (int i=0;i < points.length;++i) {
			if (points[i].getX() > maxX) {
				maxX = points[i].getX();
				mPoints.add(points[i]);
			} else {
				mPoints.add(0, points[i]);
			}
		}
		// 二维码最大边长
		int border = (int) Math.abs(mPoints.get(0).getY() - mPoints.get(1).getY());
		ResultPoint mPoint = mPoints.get(0).getY() < mPoints.get(1).getY() ? mPoints.get(0) : mPoints.get(1);
		Rect mRect = new Rect();
		// The square is twice border wide, starting half a border up and left of the higher point:
		// border 100 at (200, 300) gives Rect(150, 250, 200, 200).
		mRect.x = (int) (mPoint.getX() - border / 2);
		mRect.y = (int) (mPoint.getY() - border / 2);
		mRect.width = border * 2;
		mRect.height = border * 2;
		Mat save = ImageUtils2.cropToRect(imageMat, mRect);
		ImageUtils2.convertChannels(save, save, 1);
		// Measures the Sobel variance of the single-channel crop and prints it as the sharpness
		// figure.
		int vari = ImageUtils2.sobelVariance(save);
		
		System.out.println("清晰度="+vari);
	}
	
	public void testBlurry5() {
		// A fixed window, so the image must be at least 410 pixels wide and 285 high for the crop
		// to fit.
		Rect mRect = new Rect();
		mRect.x = 30;
		mRect.y = 160;
		mRect.width = 380;
		mRect.height = 125;
		Mat save = ImageUtils2.cropToRect(imageMat, mRect);
		ImageUtils2.convertChannels(save, save, 1);
		int vari = ImageUtils2.sobelVariance(save);
		System.out.println("清晰度=="+vari);
		showImage(save);
	}
}
