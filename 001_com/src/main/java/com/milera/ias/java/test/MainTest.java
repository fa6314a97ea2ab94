/*
 * A Swing test bench for answer-sheet recognition that loads an image into the window, changes it
 * with OpenCV and recognition steps chosen by button command, and shows each result in the image
 * pane. All commands go through actionPerformed and share the current image in imageMat, the file
 * in path and the card layout in cardCode. main must load the native OpenCV library before the
 * frame is built. An image must be loaded before commands that read imageMat. A card layout must
 * be fetched, by the draw or QR-scan command, before commands that read cardCode.
 */
package com.milera.ias.java.test;

import com.google.zxing.Result;
import com.squareup.okhttp.Response;
import com.milera.ias.java.JImagePane;
import com.milera.ias.java.http.HttpServer;
import com.milera.ias.java.util.ImageUtils;
import com.milera.iasnative.Config;
import com.milera.iasnative.entity.CardCode;
import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.Topic;
import com.milera.iasnative.digit.DigitRecognizer;
import com.milera.iasnative.net.HttpUtils2;
import com.milera.iasnative.impl.ImageProcessorImpl;
import com.milera.iasnative.impl.NativeLibLoader;
import com.milera.iasnative.recognition.ExamRecognizer;
import com.milera.iasnative.recognition.ImageUtils2;
import com.milera.iasnative.recognition.OmrRecognizer;
import com.milera.iasnative.recognition.SheetProcessor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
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
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

/**
 * The frame is its own listener, so every button press reaches actionPerformed, which picks a
 * branch by the command string.
 */
public class MainTest extends JFrame implements ActionListener {

    private static final long serialVersionUID = -7993721800179709451L;

    /**
     * Set only by createIdPane, so it stays null unless that method runs.
     */
    private JProgressBar progressBar;

    /**
     * Created with the progress bar in createIdPane; null until then.
     */
    private JLabel rateText;

    /**
     * Status line at the top of the window; commands write their success or failure messages here.
     */
    JLabel hintText;

    /**
     * Every showImage call and execute replace this pane's background image.
     */
    private JImagePane imagePane;

    /**
     * One processor is shared by this frame, the recognizer built in init and the ExamRecognizer
     * instances made on worker threads.
     */
    ImageProcessorImpl imageProcessor;


    /**
     * The working image. It is null until an image is loaded, and most commands either change it
     * in place or replace it with a new matrix.
     */
    Mat imageMat;


    /**
     * Card layout parsed from the card-info response. It stays null until the draw or QR-scan
     * command fetches it, and drawRect, saveChoice, testBlurry and the student-ID and choice
     * commands read it.
     */
    private CardCode cardCode;


    /**
     * Its overlayImage is what the student-ID and choice commands display after recognition.
     */
    private OmrRecognizer recognizer;

    /**
     * Static file path: the restore command reloads it, the recognize command reads it, and the
     * select command overwrites it.
     */
    static String path;

    /**
     * Credential appended to every card-info query and passed, together with host, to each
     * ExamRecognizer.
     */
    static String ssk = "YOUR_SSK";
    static String host = "http://exam-api.example";


    /**
     * Position in cardCode.choices for the next choice-recognition command; it advances by one per
     * command and wraps to 0.
     */
    private  int choiceIndex = 0 ;

    public MainTest() {
        init();
    }

    /**
     * The native library is loaded before the frame is created, so the OpenCV calls made by later
     * commands can find their native code.
     */
    public static void main(String[] args) {

        loadLibrary(Core.NATIVE_LIBRARY_NAME);
        MainTest main = new MainTest();
        main.setLocation(800, 0);
        main.setVisible(true);
        main.setDefaultCloseOperation(EXIT_ON_CLOSE);
        // Each assignment overwrites the one before it, so path ends up holding the last value.
        // That file is the one the restore and recognize commands use until the user selects
        // another.
        path = "/Users/mac/Documents/Coding/workspace/ias-java/tempFile/1484137067796-35-35-0.jpg";
        path = "/Users/mac/other/screenshot/14839335863133.jpg";
        path = "/Users/mac/other/screenshot/14839268667335.jpg";
        path = "/Users/mac/other/screenshot/14850892527566.jpg";
        path = "/Users/mac/other/screenshot/20170111190042.jpg";
        path = "/Users/mac/other/screenshot/14894814812669.jpg";
        path = "/Users/mac/other/screenshot/QQ20170313-112015@2x.png";
        path = "/Users/mac/other/screenshot/QQ20170315-150651@2x.png";
        path = "/Users/mac/other/screenshot/14896321489927.jpg";
        path = "/Users/mac/other/screenshot/14896321148507.jpg";
        path = "/Users/mac/Downloads/14897388512841.jpg";
        path = "/Users/mac/other/screenshot/QQ20170320-143855@2x.png";
        path = "/Users/mac/other/screenshot/QQ20170320-144928@2x.png";
        path = "/Users/mac/Downloads/00_QQ_FILE/IMG_20170320_153128.jpg";
        path = "/Users/mac/other/screenshot/QQ20170320-153736@2x.png";
        path = "/Users/mac/Downloads/00_QQ_FILE/IMG_20170321_105952.jpg";
        path = "/Users/mac/Downloads/00_QQ_FILE/IMG_20170321_163750.jpg";
        System.out.println("--" + FileSystemView.getFileSystemView().getDefaultDirectory().getPath());
    }

    /**
     * Chooses a packaged or a development layout by checking whether this class's resource URL
     * starts with "jar:". For example, running from a jar on 64-bit Windows loads user.dir +
     * nativeLib/win/x64/<name>.dll.
     */
    public static void loadLibrary(String libraryName) {
        String classPath = HttpServer.class.getResource("HttpServer.class").toString();
        System.out.println("classPath=" + classPath);

        String baseDir = System.getProperty("user.dir");
        System.out.println("user.dir=" + baseDir);
        // Lower-casing lets the prefix checks match names such as "Mac OS X" (as "mac os x") or
        // "Windows 10".
        String os = System.getProperties().getProperty("os.name").toLowerCase();
        if (classPath.startsWith("jar:")) {
            System.out.println("os=" + os);
            // A trailing separator is added so the relative nativeLib path joins onto the
            // directory correctly.
            baseDir = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
            String oPath = baseDir;
            if (os.startsWith("mac")) {
                System.out.println("mac");
                oPath = oPath + "nativeLib/mac/lib" + libraryName + ".dylib";
            } else if (os.startsWith("win")) {
                String arch = System.getProperty("os.arch").toLowerCase();
                System.out.println("arch=" + arch);
                // Any architecture string containing "64", such as "amd64", selects the x64
                // folder; others such as "x86" select x86.
                if (arch.contains("64")) {
                    oPath = oPath + "nativeLib/win/x64/" + libraryName + ".dll";
                } else {
                    oPath = oPath + "nativeLib/win/x86/" + libraryName + ".dll";
                }
            } else {
                // Every OS that is neither mac nor win is treated as Linux and loads a .so file.
                oPath = oPath + "nativeLib/linux/lib" + libraryName + ".so";
            }
            System.out.println(oPath);
            // System.load needs an absolute file name and throws UnsatisfiedLinkError if the file
            // is missing or cannot be loaded.
            System.load(oPath);
        } else {
            // When running outside a jar, the libraries are looked up under build/nativeLib,
            // joined with "/" rather than File.separator.
            if (os.startsWith("mac")) {
                System.load(baseDir + "/build/nativeLib/mac/lib" + libraryName + ".dylib");
            } else if (os.startsWith("win")) {
                String arch = System.getProperty("os.arch").toLowerCase();
                System.out.println("arch=" + arch);
                if (arch.contains("64")) {
                    System.load(baseDir + "/build/nativeLib/win/x64/" + libraryName + ".dll");
                } else {
                    System.load(baseDir + "/build/nativeLib/win/x86/" + libraryName + ".dll");
                }
            } else {
                System.load(baseDir + "/build/nativeLib/linux/lib" + libraryName + ".so");
            }
        }
    }


    /**
     * Builds the window first and the image processing objects second; the UI itself does not
     * touch OpenCV until a command runs.
     */
    private void init() {
        setTitle("智能阅卷");
        setContentPane(createContentPane());
        setSize(900, 900);
        imageProcessor = new ImageProcessorImpl();
        // The recognizer shares imageProcessor with this frame.
        recognizer = new OmrRecognizer(imageProcessor, DigitRecognizer.getInstance(new NativeLibLoader()), Executors.newCachedThreadPool());
        System.out.println("init");
    }

    /**
     * Places the status label above the image pane and the button row below it.
     */
    private JPanel createContentPane() {
        System.out.println("createContentPane");
        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.setBorder(new EmptyBorder(8, 8, 8, 8));
        hintText = new JLabel("阅卷", JLabel.CENTER);
        // init calls this before setSize, so getWidth() returns the frame's width at that moment.
        // The NORTH slot of BorderLayout stretches the label across the full width anyway and
        // keeps only its preferred height of 50.
        hintText.setPreferredSize(new Dimension(getWidth(), 50));
        System.out.println(hintText.getText());
        contentPane.add(BorderLayout.NORTH, hintText);
        contentPane.add(BorderLayout.CENTER, createImagePane());
        contentPane.add(BorderLayout.SOUTH, createBtnPane());
        return contentPane;
    }

    /**
     * Builds a label, progress bar and rate label row, assigning progressBar and rateText as it
     * goes.
     */
    public JPanel createIdPane() {
        JPanel idPane = new JPanel(new BorderLayout());
        JLabel label = new JLabel("进度:");
        idPane.add(BorderLayout.WEST, label);
        progressBar = new JProgressBar(0, 100);
        progressBar.setSize(5, 100);
        progressBar.setStringPainted(true);
        rateText = new JLabel();
        rateText.setText("-------------");
        idPane.add(BorderLayout.CENTER, progressBar);
        idPane.add(BorderLayout.EAST, rateText);
        return idPane;
    }

    private JPanel createImagePane() {
        imagePane = new JImagePane();
        imagePane.setImageDisplayMode("Centre");
        return imagePane;
    }


    /**
     * Converts the matrix to a BufferedImage with ImageUtils.mat2Image and makes it the pane's
     * background; a null matrix leaves the pane unchanged.
     */
    public void showImage(Mat source) {
        if (source == null) {
            return;
        }
        MatOfByte mb = new MatOfByte();
        Highgui.imencode(".jpg", source, mb);
        BufferedImage image = null;
        try {
            image = ImageUtils.mat2Image(source);
            ImageIcon icon = new ImageIcon(image);
            imagePane.setBackgroundImage(icon.getImage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes size limits of 1920 by 2560 to the processor, replaces imageMat with the result,
     * prints the load time and displays the image.
     */
    public void loadImage(String path) {
        long startTime = System.currentTimeMillis();
        int maxWidth = 1920;
        int maxHeight = 2560;
        imageMat = imageProcessor.loadImage(path, maxWidth, maxHeight);
        System.out.println("loadImage " + imageMat.width() + "," + imageMat.height());
        System.out.println("加载耗时:" + (System.currentTimeMillis() - startTime));
        showImage(imageMat);
    }


    /**
     * Opens a chooser starting in the home directory and returns the chosen file's path, or null
     * when the dialog is cancelled.
     */
    private String selectImage() {
        String path = null;
        int flag;
        JFileChooser fileChooser = new JFileChooser();
        FileSystemView filesys = FileSystemView.getFileSystemView();
        System.out.println(filesys.getHomeDirectory());
        fileChooser.setCurrentDirectory(filesys.getHomeDirectory());
        // 配置文件选择器，仅文件可选
        fileChooser.setDialogTitle("选择文件路径");
        fileChooser.setApproveButtonText("确定");
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The filter lists only files ending in png or jpg.
        fileChooser.setFileFilter(new FileNameExtensionFilter("Image", "png", "jpg"));
        flag = fileChooser.showOpenDialog(this);
        if (JFileChooser.APPROVE_OPTION == flag) {
            path = fileChooser.getSelectedFile().getPath();
            System.out.println("path: " + path);
        }
        // An empty path is turned into null, so callers only need to check for null.
        if (path == null || path.equals("")) {
            path = null;
        }
        return path;
    }


    /**
     * A JButton's action command defaults to its label, so these four labels (restore, select,
     * recognize, draw) are the only commands this pane sends to actionPerformed.
     */
    private JPanel createBtnPane() {
        JPanel btnPane = new JPanel(new FlowLayout(FlowLayout.LEFT));
        btnPane.setPreferredSize(new Dimension(getWidth(), 70));
        String[] buttons = {"复原", "选择", "识别", "绘制"};
        for (int i = 0; i < buttons.length; i++) {
            JButton btn = new JButton(buttons[i]);
            btn.addActionListener(this);
            btnPane.add(btn);
        }
        return btnPane;
    }


    /**
     * Takes the mixed first derivative (dx=1, dy=1) and prints the mean of its squared values.
     * Because avg stays 0, sigma is a plain sum of squares; for example, pixels 0, 0, 10 and 20
     * give (0+0+100+400)/4 = 125. Larger values mean stronger edges.
     */
    public void isBlurry(Mat mat) {
        // The Sobel result overwrites the caller's matrix; CV_8U keeps it 8-bit unsigned, so
        // negative derivatives saturate to 0.
        Imgproc.Sobel(mat, mat, CvType.CV_8U, 1, 1);
        // After conversion to CV_32S, get can fill an int array. The i * width + j indexing below
        // assumes a single channel.
        mat.convertTo(mat, CvType.CV_32S);
        int[] array = new int[(int) mat.total()];
        mat.get(0, 0, array);
        int height = mat.height();
        int width = mat.width();
        double avg = 0;
        double sigma = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int v = array[i * width + j];
                sigma = sigma + (v - avg) * (v - avg);
            }
        }
        double avgGray = sigma / (height * width);
        System.out.println("清晰度=" + avgGray);
    }

    /**
     * Within 20-pixel strips along the four borders, every pixel of 60 or more is counted, added
     * to a running sum and set to 255, and the mean of those pixels is printed. For example, strip
     * values 50, 70 and 90 give 160 / 2 = 80, and 70 and 90 become 255. The top and side strips
     * overlap in the corners, so a corner pixel already set to 255 by one strip is counted again,
     * as 255, by the next.
     */
    public void CheckBlurry(Mat image) {

        int sourceType = image.type();
        image.convertTo(image, CvType.CV_32S);
        int height = image.height();
        int width = image.width();
        int size = 20;
        Mat[] masks = new Mat[4];
        // The four views share memory with image, so the put calls below write the strips back
        // into it. They are taken after the conversion to CV_32S, so they view the converted data.
        // Both sides must be at least 20 pixels for the rectangles to fit.
        masks[0] = new Mat(image, new Rect(0, 0, size, height));
        masks[1] = new Mat(image, new Rect(0, 0, width, size));
        masks[2] = new Mat(image, new Rect(width - size, 0, size, height));
        masks[3] = new Mat(image, new Rect(0, (height - size), width, size));
        int total = 0;
        int count = 0;
        for (int i = 0; i < masks.length; i++) {
            Mat mask = masks[i];
            int[] array = new int[(int) mask.total()];
            mask.get(0, 0, array);
            for (int j = 0; j < array.length; j++) {
                int value = array[j];
                if (value >= 60) {
                    total += array[j];
                    array[j] = 255;
                    count++;
                }
            }
            mask.put(0, 0, array);
        }
        // Converts the data back to its original type so the caller's image keeps its format; 255
        // fits every 8-bit type.
        image.convertTo(image, sourceType);
        // This is integer division of the summed values of 60 or more by their count; if no strip
        // pixel reaches 60, count is 0 and this throws ArithmeticException.
        System.out.println("清晰度:" + (total / count));
    }

    /**
     * Turns a landscape image to portrait, then crops the top quarter when the width is exactly
     * 800, or otherwise the right quarter of the upper half. For example, 1000x1400 gives
     * Rect(750, 0, 250, 700). Only the returned crop carries the result.
     */
    public Mat testBlurry(Mat mat) {
        if (mat.width() > mat.height()) {
            mat = ImageUtils2.rotate(mat, 90);
        }
        Rect rect;
        if (mat.width() == 800) {
            System.out.println("A4");
            rect = new Rect(0, 0, mat.width(), (int) (mat.height() * 0.25));
        } else {
            System.out.println("A3");
            rect = new Rect((int) (mat.width() * 0.75), 0, (int) (mat.width() * 0.25), (int) (mat.height() * 0.5));
        }
        return ImageUtils2.cropToRect(mat, rect);
    }

    /**
     * Builds a 256-entry lookup table with exponent 1/0.7 ≈ 1.43, which darkens mid-tones and
     * keeps both ends fixed: 0 maps to 0, 255 to 255, and 128 to about 95. The table is applied in
     * place, and LUT needs 8-bit input.
     */
    private void testGamma(Mat bgrFrame) {
        double inverse = 1.0 / 0.7;
        Mat mLUT = new Mat(1, 256, CvType.CV_8UC1);
        mLUT.setTo(new Scalar(0.0));
        for (int i = 0; i < 256; i++) {
            mLUT.put(0, i, new double[]{Math.pow(i * 1.0 / 255, inverse) * 255.0});
        }
        Core.LUT(bgrFrame, mLUT, bgrFrame);
    }

    /**
     * The file name is tempDir plus the current milliseconds plus ".png", joined without a
     * separator, so tempDir must end with one.
     */
    private void saveImage(Mat mat) {
        String path = Config.tempDir;
        File file = new File(path + System.currentTimeMillis() + ".png");
        System.out.println(file.getAbsolutePath());
        imageProcessor.saveImage(mat, file, 100);
    }


    /**
     * 直方图均衡
     *
     * @param matSrc 源图像(灰度图)
     * @param matDst 目标图像(灰度图)
     */
    public void imgStrong(Mat matSrc, Mat matDst) {
        //原图像各灰度级个数占总的图像的比率
        double rateHist[] = new double[256];
        //每一个灰度级之前占总的图像的比率
        double rateAcuHist[] = new double[256];
        //图像各灰度级个数，通过统计计算获得
        double hist[] = new double[256];

        // The product rows * cols becomes the denominator that turns counts into fractions.
        int rows = matSrc.rows();
        int cols = matSrc.cols();
        int total = rows * cols;
        //图像指定像素级的个数
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // Using the pixel value as an index assumes a single-channel 8-bit source with
                // values from 0 to 255.
                hist[(int) matSrc.get(i, j)[0]]++;
            }
        }

        //直方图均衡
        //计算原图像各个灰度级个数占整个图像的比率,先通过图像计算的值，在除以整个图像点的数目，获取某个灰度级之前总的百分比;
        for (int i = 0; i < 256; i++) {
            rateHist[i] = hist[i] / total;
        }
        //计算规定化后图像各灰度级个数占整个图像的总的比率
        //计算某个灰度级总的百分比占整个图像的百分比,通过累加一级的分比的值
        for (int i = 0; i < 256; i++) {
            // Sums every fraction up to and including level i, giving the cumulative share, which
            // reaches 1.0 at level 255. For pixels 0, 0, 1 and 3, the fractions are .5, .25, 0 and
            // .25 and the cumulative values are .5, .75, .75 and 1.0.
            for (int j = 0; j <= i; j++) {
                rateAcuHist[i] += rateHist[j];
            }
        }

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                //新图像灰度值的获取，原图像中的灰度级，通过rate的数组转化为新的灰度级,0.5为四舍五入的作用
                double[] newVal = {rateAcuHist[(int) matSrc.get(i, j)[0]] * 255 + 0.5};
                // Following the example above, level 0 is written as 128.0 and level 1 as 191.75;
                // the destination's type decides the value stored.
                matDst.put(i, j, newVal);
            }
        }
    }


    /**
     * Draws the card's layout boxes in place onto the given image and leaves it as 4-channel RGBA,
     * so repeated calls add more boxes. The inner block rectangles are relative to their outer
     * rect. For example, rect (100, 200) with block (10, 5, 50, 20) is drawn from (110, 205) to
     * (160, 225).
     */
    public void drawRect(Mat mat) {

        System.out.println("drawRect-----");
        Scalar color = new Scalar(255, 0, 0);
        if (mat.channels() != 1) {
            // Going through grayscale first means GRAY2RGBA always receives one channel, whatever
            // the input was.
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY, 1);
        }
        // In RGBA order, Scalar(255, 0, 0) is red.
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_GRAY2RGBA, 4);
        if (cardCode.studentIDInfo != null) {
            Rect current = cardCode.studentIDInfo.rect;
            Core.rectangle(mat, current.tl(), current.br(), color, 2);
            Rect blockPiecesRect = cardCode.studentIDInfo.blockPiecesRect;
            Core.rectangle(mat, new Point(current.x + blockPiecesRect.x, current.y + blockPiecesRect.y),
                    new Point(current.x + blockPiecesRect.br().x, current.y + blockPiecesRect.br().y), color, 2);
        }

        for (int t = 0; t < cardCode.choices.size(); t++) {
            Choice choice = cardCode.choices.get(t);
            Rect rect = choice.rect;
            Core.rectangle(mat, rect.tl(), rect.br(), color, 2);
            Rect blockPiecesRect = choice.blockPiecesRect;
            Core.rectangle(mat, new Point(rect.x + blockPiecesRect.x, rect.y + blockPiecesRect.y),
                    new Point(rect.x + blockPiecesRect.br().x, rect.y + blockPiecesRect.br().y), color, 2);
        }

        for (int i = 0; i < cardCode.topics.size(); i++) {
            Topic topic = cardCode.topics.get(i);
            for (int j = 0; j < topic.exercise.size(); j++) {
                List<Item> items = topic.exercise.get(j).item;
                for (int x = 0; x < items.size(); x++) {
                    Item item = items.get(x);
                    List<Rect> rects = item.rects;
                    for (int y = 0; y < rects.size(); y++) {
                        Rect current = rects.get(y);
                        if (item.type == 1) {
                        }
                        Core.rectangle(mat, current.tl(), current.br(), color, 2);
                    }
                    Rect rect = item.rect;
                    if (rect != null) {
                        Core.rectangle(mat, rect.tl(), rect.br(), color, 2);
                    }
                }
            }
        }
    }

    /**
     * For each item of type 1, crops every answer rect and its outer rect from the image and saves
     * each crop as a PNG in tempDir.
     */
    public void saveChoice(Mat mat) {
        String path = Config.tempDir;
        File dirFile = new File(path);
        // The directory is created, including any parents, before the first crop is written.
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        for (int i = 0; i < cardCode.topics.size(); i++) {
            Topic topic = cardCode.topics.get(i);
            for (int j = 0; j < topic.exercise.size(); j++) {
                List<Item> items = topic.exercise.get(j).item;
                for (int x = 0; x < items.size(); x++) {
                    Item item = items.get(x);
                    if (item.type == 1) {
                        List<Rect> rects = item.rects;
                        for (int y = 0; y < rects.size(); y++) {
                            Rect current = rects.get(y).clone();
                            // These adjustments widen a copy, so the card's own rects stay as they
                            // are; Rect(100, 200, 50, 30) is cropped as Rect(96, 192, 58, 53).
                            current.y = current.y - 8;
                            current.height = current.height + 23;
                            current.x = current.x - 4;
                            current.width = current.width + 8;
                            Mat store = ImageUtils2.cropToRect(mat, current);
                            String fileName = System.currentTimeMillis() + ".png";
                            File file = new File(path + fileName);
                            imageProcessor.saveImage(store, file, 100);
                            System.out.println(file.getAbsolutePath());
                        }
                        Rect rect = item.rect;
                        if (rect != null) {
                            Mat store = ImageUtils2.cropToRect(mat, rect);
                            String fileName = System.currentTimeMillis() + ".png";
                            File file = new File(path + fileName);
                            imageProcessor.saveImage(store, file, 100);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        // Replaces imageMat with the image produced by SheetProcessor.detectSheet.
        if (cmd.equals("校正")) {
            SheetProcessor scanner = new SheetProcessor(imageMat, new ImageProcessorImpl(), 1);
            scanner.detectSheet();
            imageMat = scanner.getImage();
            showImage(imageMat);
        } else if (cmd.equals("复原")) {
            // Reloads the file from disk, discarding every in-place change made to imageMat.
            loadImage(path);
        } else if (cmd.equals("绘制")) {
            // With a card layout already known, only the boxes are drawn. Otherwise the steps are:
            // detect the sheet, decode its QR code, fetch the layout, orient or resize the image,
            // then draw. Each failure sets the hint and stops.
            if (cardCode != null) {
                drawRect(imageMat);
                showImage(imageMat);
            } else {
                SheetProcessor scanner = new SheetProcessor(imageMat, new ImageProcessorImpl(), 1);
                if (!scanner.detectSheet()) {
                    hintText.setText("无法校正");
                    return;
                }
                imageMat = scanner.getImage();
                Result result = scanner.decode();
                if (result == null) {
                    System.out.println("未扫到二维码");
                    hintText.setText("无法识别二维码");
                    return;
                }
                System.out.println("二维码:" + result.getText());
                String shortCode = result.getText();
                StringBuilder params = new StringBuilder("http://exam-api.example/index.php?r=esapi/exam/getCardInfo");
                params.append("&").append("app=").append("scanexam");
                params.append("&").append("ssk=").append(ssk);
                // QR text that starts with "[" is parsed as a JSON array whose first element is
                // the card number, so "[123]" becomes cardnum=123. Any other text is appended as
                // is as the shortcode.
                if (shortCode.startsWith("[")) {
                    int cardnum = new JSONArray(result.getText()).getInt(0);
                    params.append("&").append("cardnum=").append(cardnum);
                } else {
                    params.append("&").append("shortcode=").append(shortCode);
                }
                try {
                    System.out.println(params.toString());
                    Response response = HttpUtils2.get(params.toString());
                    if (response.isSuccessful()) {
                        // getJSONObject throws if there is no "data" object; the catch below
                        // handles that case.
                        JSONObject data = new JSONObject(response.body().string()).getJSONObject("data");
                        cardCode = new CardCode(data);
                        System.out.println("构建答题卡信息成功");
                        // A card width of 1700 rotates the image by 270 degrees; any other width
                        // resizes it to SheetProcessor.A4_SIZE.
                        if (cardCode.cardInfo.getInt("width") == 1700) {
                            imageMat = ImageUtils2.rotate(imageMat, 270);
                        } else {
                            Imgproc.resize(imageMat, imageMat, SheetProcessor.A4_SIZE);
                        }
                        drawRect(imageMat);
                        showImage(imageMat);
                    } else {
                        // On a failed status the body is closed explicitly; on success,
                        // body().string() reads and closes it.
                        response.body().close();
                        hintText.setText("答题卡信息获取失败");
                    }

                } catch (Exception e1) {
                    hintText.setText("答题卡信息出错了");
                    e1.printStackTrace();
                }
            }
        } else if (cmd.equals("保存")) {
            saveImage(imageMat);
        } else if (cmd.equals("模糊度")) {
            long startTime = System.currentTimeMillis();
            testBlurry();
            System.out.println("模糊度耗时:" + (System.currentTimeMillis() - startTime));
            showImage(imageMat);
        } else if (cmd.equals("伽马")) {
            long startTime = System.currentTimeMillis();
            testGamma(imageMat);
            System.out.println("伽马耗时:" + (System.currentTimeMillis() - startTime));
            showImage(imageMat);
        } else if (cmd.equals("去锯齿")) {
            long startTime = System.currentTimeMillis();
            test(imageMat, 0, 0);
            test(imageMat, 0, 1);

            System.out.println("去锯齿耗时:" + (System.currentTimeMillis() - startTime));
            showImage(imageMat);
        } else if (cmd.equals("选择")) {
            String path = selectImage();
            // If the dialog is cancelled, path and the image stay as they were.
            if (path != null) {
                this.path = path;
                loadImage(path);
            }
        } else if (cmd.equals("保存选")) {
            saveChoice(imageMat);
        } else if (cmd.equals("平滑")) {
            bilateralBlur();
            showImage(imageMat);
        } else if (cmd.equals("学号")) {
            long startTime = System.currentTimeMillis();
            try {
                //识别学号
                if (cardCode.studentIDInfo.total == 3) {
                    recognizer.recognizeStudentIdV1(imageMat, cardCode.studentIDInfo);
                } else {
                    recognizer.recognizeStudentIdV2(imageMat, cardCode.studentIDInfo, 0);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            System.out.println("识别学号耗时:" + (System.currentTimeMillis() - startTime));
            showImage(recognizer.overlayImage);
        } else if (cmd.equals("识别")) {
            // Recognition runs off the event thread and works on the file at path, not on the
            // edited imageMat.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    com.milera.iasnative.entity.Result result = new ExamRecognizer(imageProcessor,
                            DigitRecognizer.getInstance(new NativeLibLoader()), ssk, host, 1, new NativeLibLoader()).recognizeFile(path);
                    if (result.status == 0) {
                        System.out.println("识别成功");
                        hintText.setText("识别成功");
                    } else {
                        System.out.println(result.msg + ",识别失败");
                        hintText.setText(result.msg + ",识别失败");
                    }
                }
            }).start();
        } else if (cmd.equals("识别卡")) {
            // A landscape image is turned to portrait before it is copied for recognition.
            if (imageMat.width() > imageMat.height()) {
                imageMat = ImageUtils2.rotate(imageMat, 90);
                showImage(imageMat);
            }
            // The thread works on a copy of this command's image, which recognition sizes and
            // releases; imageMat and the pane change on the event thread only.
            final Mat card = imageMat.clone();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ExamRecognizer examRecognizer = new ExamRecognizer(imageProcessor,
                            DigitRecognizer.getInstance(new NativeLibLoader()), ssk, host, 1, new NativeLibLoader());
                    SheetProcessor scanner = new SheetProcessor(card, new ImageProcessorImpl(), 1);
                    com.milera.iasnative.entity.Result result = examRecognizer.recognizeCard(card, scanner);
                    if (result.status == 0) {
                        System.out.println("识别成功");
                    } else {
                        System.out.println(result.msg + ",识别失败");
                    }
                }
            }).start();
        } else if (cmd.equals("开闭")) {
            // Erosion followed by dilation with a 2x2 rectangle is a morphological opening, which
            // removes bright specks smaller than the kernel.
            int erosion_size = 2;
            Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT,
                    new Size(erosion_size, erosion_size));
            Imgproc.erode(imageMat, imageMat, element);
            Imgproc.dilate(imageMat, imageMat, element);
            showImage(imageMat);
        } else if (cmd.equals("二值化")) {
            ImageUtils2.adaptiveBinarize(imageMat, imageMat, 33, 14);
            showImage(imageMat);
        } else if (cmd.equals("二维码扫描")) {
            if (imageMat.width() > imageMat.height()) {
                imageMat = ImageUtils2.rotate(imageMat, 90);
            }
            SheetProcessor scanner = new SheetProcessor(imageMat, new ImageProcessorImpl(), 1);
            Result result = scanner.decode();
            if (result == null) {
                System.out.println("未扫到二维码");
                return;
            }
            System.out.println("二维码:" + result.getText());
            String shortCode = result.getText();
            StringBuilder params = new StringBuilder("http://exam-api.example/index.php?r=esapi/exam/getCardInfo");
            params.append("&").append("app=").append("scanexam");
            params.append("&").append("ssk=").append(ssk);
            if (shortCode.startsWith("[")) {
                int cardnum = new JSONArray(result.getText()).getInt(0);
                params.append("&").append("cardnum=").append(cardnum);
            } else {
                params.append("&").append("shortcode=").append(shortCode);
            }
            try {
                System.out.println(params.toString());
                Response response = HttpUtils2.get(params.toString());
                if (response.isSuccessful()) {
                    JSONObject data = new JSONObject(response.body().string()).getJSONObject("data");
                    cardCode = new CardCode(data);
                    System.out.println("构建答题卡信息成功");
                    if (cardCode.cardInfo.getInt("width") == 1700) {
                        imageMat = ImageUtils2.rotate(imageMat, 270);
                    } else {
                        Imgproc.resize(imageMat, imageMat, SheetProcessor.A4_SIZE);
                    }
                    showImage(imageMat);
                } else {
                    response.body().close();
                }

            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } else if (cmd.equals("裁剪")) {
            if (imageMat.width() > imageMat.height()) {
                imageMat = ImageUtils2.rotate(imageMat, 90);
            }
            // Takes the upper-right region: for a 1000x1400 image this is Rect(800, 140, 195,
            // 252), which is then rotated by 270 degrees.
            Rect rect = new Rect((int) (imageMat.width() * 0.8), (int) (imageMat.height() * 0.1),
                    (int) (imageMat.width() * 0.2) - 5, (int) (imageMat.height() * 0.18));
            imageMat = ImageUtils2.cropToRect(imageMat, rect);
            imageMat = ImageUtils2.rotate(imageMat, 270);

            System.out.println(imageMat.width() + "," + imageMat.height());

            showImage(imageMat);
        } else if (cmd.equals("识别二维码")) {
            long startTime = System.currentTimeMillis();
            // Only prints the decoded text and the time taken; imageMat is not changed.
            Result result = imageProcessor.decodeQrCode(imageMat);
            if (result != null) {
                
                System.out.println("二维码:" + result.getText());
            } else {
                System.out.println("未扫到二维码");
            }
            System.out.println("识别二维码耗时:" + (System.currentTimeMillis() - startTime));
        } else if (cmd.equals("识别选择题")) {
            // Wraps to the first choice after the last; with 3 choices the order is 0, 1, 2, 0.
            // With an empty list the index is reset to 0 and the second check skips recognition.
            if (choiceIndex >= cardCode.choices.size()) {
                choiceIndex = 0;
            }
            if (choiceIndex < cardCode.choices.size()) {
                try {
                    Choice choice = cardCode.choices.get(choiceIndex);
                    recognizer.recognizeChoice(imageMat, choice);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                choiceIndex++;
                showImage(recognizer.overlayImage);
            }
        } else if (cmd.equals("增强对比")) {
            long startTime = System.currentTimeMillis();
            ImageUtils2.suppressDarkPixels(imageMat, 50);
            System.out.println("增强对比耗时:" + (System.currentTimeMillis() - startTime));
            showImage(imageMat);
        } else if (cmd.equals("测试")) {
            long startTime = System.currentTimeMillis();
            System.out.println("测试耗时:" + (System.currentTimeMillis() - startTime));

            // Min-max normalization maps the darkest value to 0 and the brightest to 200; for
            // values from 10 to 110, a 60 becomes 100.
            Core.normalize(imageMat, imageMat, 0, 200, Core.NORM_MINMAX);
            showImage(imageMat);
        }
    }
    public void blud() {

    }
    /**
     * Steps over 2x2 blocks starting at (startRow, startCol). Where exactly three of the four
     * pixels are 0, the whole block is set to 0; for example, 0, 0, 0, 255 becomes all 0. Blocks
     * cut off at the right or bottom edge are left unchanged.
     */
    public void test(Mat image, int startRow, int startCol) {
        image.convertTo(image, CvType.CV_32S);
        System.out.println(image.total());
        int[] array = new int[(int) image.total()];
        image.get(0, 0, array);
        // Pixel (i, j) sits at i * width + j.
        int height = image.height();
        int width = image.width();
        int[] pixels = new int[4];
        // Stepping by 2 keeps the blocks from overlapping, so setting a block to 0 cannot change
        // the count for another block in the same pass.
        for (int i = startRow; i < height; i += 2) {
            for (int j = startCol; j < width; j += 2) {
                int count = 0;
                if (j <= width && i <= height) {
                    pixels[0] = array[i * width + j];
                    if (pixels[0] == 0) {
                        count++;
                    }
                    if ((j + 1) < width) {
                        pixels[1] = array[i * width + j + 1];
                        if (pixels[1] == 0) {
                            count++;
                        }
                        if ((i + 1) < height) {
                            pixels[2] = array[(i + 1) * width + j];
                            pixels[3] = array[(i + 1) * width + j + 1];
                            if (pixels[2] == 0) {
                                count++;
                            }
                            if (pixels[3] == 0) {
                                count++;
                            }
                            if (count == 3) {
                                array[i * width + j] = 0;
                                array[i * width + j + 1] = 0;
                                array[(i + 1) * width + j] = 0;
                                array[(i + 1) * width + j + 1] = 0;
                            }
                        }
                    }
                }
            }
        }
        image.put(0, 0, array);
        // Converts back to 8-bit; values stay between 0 and 255, so nothing saturates.
        image.convertTo(image, CvType.CV_8U);
    }

    /**
     * Crops the student-ID region, widened when total is 9, from the current image, then prints
     * its sharpness and displays the crop.
     */
    public void testBlurry() {
        Rect rect = cardCode.studentIDInfo.rect.clone();
        if (cardCode.studentIDInfo.total == 9) {
            // A copy of the card's rect is widened by 10 pixels per side, the same on each call;
            // Rect(100, 100, 200, 50) becomes Rect(90, 90, 220, 70).
            rect.x = rect.x - 10;
            rect.y = rect.y - 10;
            rect.width = rect.width + 20;
            rect.height = rect.height + 20;
        }
        // isBlurry overwrites the crop with its Sobel result, so the image shown is the derivative
        // image.
        Mat dst = ImageUtils2.cropToRect(imageMat, rect);
        isBlurry(dst);
        showImage(dst);

    }

    /**
     * The bilateral filter has diameter 3 and both sigmas at 35. It cannot write into its own
     * source, so the result goes into the clone, which then replaces imageMat.
     */
    public void bilateralBlur() {
        int size = 3;
        Mat clone = imageMat.clone();
        Imgproc.bilateralFilter(imageMat, clone, size, 35, 35);
        imageMat = clone;
    }


    /**
     * Blurs with a 1-wide, 2-tall kernel and applies gamma, then splits the pixels with an
     * adaptive-binarized copy used as a mask. White-mask pixels are pulled toward their mean, and
     * dark-mask pixels are darkened in proportion to their value.
     */
    public void testBlur() {
        Imgproc.blur(imageMat, imageMat, new Size(1, 2));
        // The type is read after the blur so the final conversion restores the same format.
        int sourceType = imageMat.type();
        testGamma(imageMat);
        Mat mask = imageMat.clone();
        ImageUtils2.adaptiveBinarize(mask, mask, 45, 14);
        imageMat.convertTo(imageMat, CvType.CV_32S);
        mask.convertTo(mask, CvType.CV_32S);
        System.out.println(imageMat.total());
        int[] imageArray = new int[(int) imageMat.total()];
        int[] maskArray = new int[(int) mask.total()];
        imageMat.get(0, 0, imageArray);
        mask.get(0, 0, maskArray);
        int whiteTotal = 0;
        int whiteCount = 0;
        int darkTotal = 0;
        int darkCount = 0;
        for (int j = 0; j < imageArray.length; j++) {
            int value = maskArray[j];
            if (value == 255) {
                whiteTotal += imageArray[j];
                whiteCount++;
            }
            if (value == 0) {
                darkTotal += imageArray[j];
                darkCount++;
            }
        }
        System.out.println("blackTotal=" + darkTotal);
        // If the mask has no white pixels, 0.0/0 is NaN and casts to 0. The white branch below
        // then never runs, so there is no division by meanWhite.
        int meanWhite = (int) (whiteTotal * 1.0 / whiteCount);
        int meanBlack = (int) (darkTotal * 1.0 / darkCount);
        int weight = 50;
        int weight2 = 30;
        System.out.println("meanWhite=" + meanWhite);
        System.out.println("meanBlack=" + meanBlack);
        for (int j = 0; j < imageArray.length; j++) {
            int value = maskArray[j];
            if (value == 255) {
                // With meanWhite 200, pixel 220 gives a diff of 20/200*50 = 5 and becomes 215, and
                // pixel 180 becomes 185.
                int diff = (int) (Math.abs(imageArray[j] - meanWhite) * 1.0 / meanWhite * weight);
                if (imageArray[j] > meanWhite) {
                    imageArray[j] = imageArray[j] - diff;
                } else {
                    imageArray[j] = (imageArray[j] + diff) > 255 ? 255 : (imageArray[j] + diff);
                }
            }
            if (value == 0) {
                // With meanBlack 40, pixel 40 gives a diff of 30 and becomes 10. When meanBlack is
                // below 30, the diff exceeds the pixel and the clamp gives 0.
                int diff = (int) (imageArray[j] * 1.0 / meanBlack * weight2);
                imageArray[j] = (imageArray[j] - diff) < 0 ? 0 : (imageArray[j] - diff);
            }
        }
        imageMat.put(0, 0, imageArray);
        imageMat.convertTo(imageMat, sourceType);
    }

    /**
     * Paints a fixed two-column grid of text onto a light 800x400 canvas and shows it in the pane;
     * imageMat is not touched.
     */
    public void execute() {
        int width = 800;
        int height = 400;
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = (Graphics2D) bi.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        //填充画布背景
        g2d.setColor(new Color(250, 250, 250));
        g2d.fillRect(0, 0, width, height);


        //绘制文字
        g2d.setFont(new Font("宋体", Font.BOLD, 70));
        g2d.setColor(new Color(0, 0, 0));
        g2d.drawString("中国", 10, 40);
        g2d.drawString("中国", 210, 40);
        g2d.drawString("山东", 10, 100);
        g2d.drawString("山东", 210, 100);
        g2d.drawString("济南", 10, 160);
        g2d.drawString("济南", 210, 160);
        g2d.drawString("洪楼", 10, 220);
        g2d.drawString("洪楼", 210, 220);
        g2d.drawString("花园", 10, 280);
        g2d.drawString("花园", 210, 280);
        // Disposing releases the graphics context only; the drawn pixels stay in bi.
        g2d.dispose();
        ImageIcon icon = new ImageIcon(bi);
        imagePane.setBackgroundImage(icon.getImage());
    }


}
