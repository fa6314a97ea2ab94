/*
 * Locates an answer sheet in a photo, straightens it, and reads its QR code. detectSheet calls
 * correctPerspective, which shrinks and binarizes a copy of image and finds the sheet outline with
 * findFourCorners, retrying after erode and dilate. It then sizes the paper with detectPaperSize
 * and warps the original to A3_SIZE or A4_SIZE. detectSheet stores the warped sheet's corner
 * blackness in cornerValues, accepts the sheet only if a corner is dark enough, and turns it
 * upright. decode reads whatever image holds, and setSheetType must precede detectSheet to affect
 * the erosion kernel.
 */
package com.milera.iasnative.recognition;

import com.google.zxing.Result;
import com.milera.iasnative.Config;
import com.milera.iasnative.image.ImageProcessor;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 答题卡处理类
 */
public class SheetProcessor {

    /**
     * Used only by the decode paths, through decodeQrCode.
     */
    private ImageProcessor reader;  //二维码读取
    /**
     * Starts as the constructor's Mat and is replaced by the corrected, upright sheet after a
     * successful detectSheet.
     */
    private Mat image;                        //图片
    /**
     * Output sizes for warpQuadrilateral; A3 is the default, and A4 is used only when
     * detectPaperSize returns 2.
     */
    public static final Size A3_SIZE =new Size(1200,1700);
    public static final Size A4_SIZE =new Size(800,1200);

    /**
     * 1 tries the header QR first and then the bottom one; any other value reverses that order.
     */
    private int scanOrder;             //扫描顺序标识，上面还是下面先扫,1- 上面优先
    /**
     * Only the value 3 changes behaviour: it raises the erosion kernel from 1% to 1.2% of the
     * longer side.
     */
    private int sheetType=1;          //答题卡类型

    /**
     * Holds the blackness of the top-left, top-right, bottom-right and bottom-left corners, in
     * that order; it is empty until detectSheet succeeds in correction.
     */
    private List<Integer> cornerValues = new ArrayList<>();   //四个角的黑度值

    /**
     * 构造方法
     *
     * @param   img  原始图片
     */
    public SheetProcessor(Mat img,ImageProcessor reader,int scanOrder){
        this.reader=reader;
        this.image=img;
        this.scanOrder=scanOrder;
    }

    /**
     * Returns false when correction fails or no corner value exceeds 315. image is replaced only
     * on success, but cornerValues changes whenever correction succeeds.
     */
    public boolean detectSheet() {
       boolean isRec =false;
       Mat temp= correctPerspective(); //透视校正
        if (temp==null)
            return isRec;
        // Samples 30-pixel squares at the warped image's own corners, before any rotation.
        cornerValues=cornerDarkness(temp,30);    //计算角点黑色总值

        if (!anyCornerAbove(315))
           isRec=false;
        else {
            isRec=true;
            // Rotation is decided from cornerValues of the unrotated temp.
            image =rotateIfUpsideDown(temp);    //处理上下颠倒问题
        }
           return isRec;
    }

    public Mat getImage() {
        return image;
    }

    public void setSheetType(int sheetType) {
        this.sheetType = sheetType;
    }

    /**
     * 透视校正并获取答题卡内容
     * @return 校正后的图片，未找到四个角时为null
     */
    public Mat correctPerspective(){
        long st = System.currentTimeMillis();
        // Images of 500 pixels or less on either side are rejected with null, the same result as
        // finding no corners.
        if (image == null || image.width() <= 500 || image.height() <= 500) {
            return null;
        }

        Mat image2 = new Mat();            //用于检测的图片
        double expectMinSize=900;           //期望短边长度
        if(Config.runMode==2||Config.runMode==3)
            expectMinSize=1000;

        // k maps the short side to about expectMinSize, e.g. 900/3000 = 0.3. Images whose short
        // side is already 900 or less are processed at full size with k = 1, so detection never
        // upscales.
        double k=roundScale(expectMinSize);
        if (k<1){
            ImageUtils2.resize(image,image2,k);
        }else {
            // Cloned so the gray, blur and binarize steps below never touch image, which is warped
            // later.
            image2 = image.clone();
            k=1;
        }

        Mat mask = new Mat();//二值化结果
        if (image2.channels()!= 1){
            Imgproc.cvtColor(image2, image2, Imgproc.COLOR_BGRA2GRAY, 1);
        }
        ImageUtils2.blur(image2,3);

        ImageUtils2.adaptiveBinarize(image2, mask, 45, 12);//二值化
        System.out.println(image2.width()+","+image2.height()+" 预处理耗时:" + (System.currentTimeMillis() - st));


        int pillarTypePunchCard=3;      //立柱式答题卡

      // A clone is passed because findContours alters its input, and mask is still needed intact
      // for the erode retry.
      List<Point> four_corners = findFourCorners(mask.clone());
        System.out.println("findFourCorners:" + (System.currentTimeMillis() - st));

        if (four_corners.size() != 4) {
            // Example: for a 900x1200 detection image the kernel is 12, or 14 for sheetType 3.
            // Erosion followed by dilation removes nonzero regions narrower than the kernel while
            // roughly restoring larger ones.
            int picMaxSize=Math.max(image2.width(),image2.height());
            int k_size = 0;//erode膨胀参数
            if(sheetType==pillarTypePunchCard)
                k_size = (int)(picMaxSize*0.012);
            else
                k_size = (int)(picMaxSize*0.01);
            System.out.println("kSize="+k_size);
            Mat elementE = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(k_size, k_size));
            Imgproc.erode(mask,mask,elementE);//腐蚀、膨胀恢复，去干扰
            Imgproc.dilate(mask, mask, elementE);
            four_corners = findFourCorners(mask);
            System.out.println("findFourCorners2:" + (System.currentTimeMillis() - st));
        }


        if (four_corners.size() == 4) {
            //角点排序
            List<Point> order_four_corners = ImageUtils2.orderCorners(four_corners);
            // 根据点检查答题卡类型
            Size paperSize=A3_SIZE;
            // Runs on the downscaled gray image with unscaled corners; the corners must not be
            // rescaled first, or they would fall outside image2.
            if (detectPaperSize(image2,order_four_corners)==2)paperSize=A4_SIZE;
            //调整回原图坐标
            for (int i = 0; i < order_four_corners.size(); i++) {
                // Corners are rescaled in place back to original coordinates, e.g. 300 / 0.3 =
                // 1000, rounded to whole pixels.
                order_four_corners.get(i).x=Math.round(order_four_corners.get(i).x/k);
                order_four_corners.get(i).y=Math.round(order_four_corners.get(i).y/k);
            }

            // Warps the untouched original, so the result keeps image's channels, not the
            // grayscale used for detection.
            Mat warped =ImageUtils2.warpQuadrilateral(image,order_four_corners,paperSize);
            System.out.println("校正耗时:" + (System.currentTimeMillis() - st));
            return warped;
        } else {
            return null;
        }
    }



    /**查找四边形的角
     */
    public static
    List<Point> findFourCorners(Mat mask) {
        long st = System.currentTimeMillis();
            System.out.println("findFourCorners");
            System.out.println(mask.width());
            System.out.println(mask.height());
        List<Point> four_corners = new ArrayList<Point>();
        List<MatOfPoint> contours = new ArrayList<>();
        Mat h = new Mat();
        int picArea = mask.rows() * mask.cols();

        Imgproc.findContours(mask, contours, h, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);//findContours函数会改变输入的参数
        //过滤面积过小或过大的轮廓
        List<MatOfPoint2f> curves = ImageUtils2.filterContoursByArea(contours, (int) (picArea * 0.3), (int) (picArea * 0.95));
        System.out.println("curves " + curves.size());

        // Both quadrilateral pickers compare neighbouring contours, so fewer than two means no
        // result.
        if (curves.size() < 2) {
            return four_corners;
        }
        for (MatOfPoint2f curve : curves) {
            // Epsilon is 20% of the width (180 pixels at width 900), which collapses each contour
            // to a coarse polygon; curves are overwritten in place.
            Imgproc.approxPolyDP(curve, curve, 0.2 * mask.cols(), true);
        }
        //需要满足一个相邻的四边形面积百之九十五以上
        MatOfPoint quad = pickQuadrilateral(curves);
        if (quad == null) {
            System.out.println("再找一次边框");
            quad =pickFallbackQuadrilateral(curves);
        }

        if (quad != null) {
            System.out.println("角" + quad.toArray().length);
            // Points come in contour order; the caller sorts them with orderCorners.
            four_corners = quad.toList();
        }
        return four_corners;

    }

    /**
     * 获取　四边形
     */

    public static
    MatOfPoint pickQuadrilateral(List<MatOfPoint2f> curves) {
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        MatOfPoint approx = null;
        for (MatOfPoint2f curve : curves) {
            Point[] points = curve.toArray();
            // Only polygons with exactly four vertices are considered.
            if (points.length == 4) {
                contours.add(new MatOfPoint(points));
            }
        }
        System.out.println("四边形数量:" + contours.size());
        if (contours.size() < 2) {
            return approx;
        }
        // Each contour is compared with the next smaller one; the larger of the first pair whose
        // ratio is at least 0.95 wins. Example: 500,000 and 480,000 give 0.96, so the first is
        // chosen.
        Collections.sort(contours, new DescendingAreaComparator());
        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint c1 = contours.get(i);
            // The smallest contour has no successor to compare with.
            if (i == contours.size() - 1) {
                break;
            }
            MatOfPoint c2 = contours.get(i + 1);
            int area1 = (int) Imgproc.contourArea(c1);
            int area2 = (int) Imgproc.contourArea(c2);

            if (area2 * 1f / area1 >= 0.95) {
                approx = c1;
                break;
            }
        }
        return approx;
    }

    /**
     * 获取　四边形
     * 备选：按长宽比和相邻轮廓外接矩形面积比选择四边形
     */

    public static
    MatOfPoint pickFallbackQuadrilateral(List<MatOfPoint2f> curves) {
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        MatOfPoint approx = null;
        for (MatOfPoint2f curve : curves) {
            Point[] points = curve.toArray();
            // Unlike pickQuadrilateral, every polygon is kept, so c2 below may have any vertex
            // count.
            contours.add(new MatOfPoint(points));
            System.out.println(points.length+"边形");
        }
        System.out.println("四边形数量:" + contours.size());
        Collections.sort(contours, new ContourAreaComparator2());
        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint c1 = contours.get(i);
            if (i == contours.size() - 1) {
                break;
            }
            // Only four-sided contours can be chosen, but they may be compared against any shape.
            if (c1.toArray().length!=4)continue;

            Size sz = ImageUtils2.estimateSize(c1.toList());
            double rz;
            if (sz.width>sz.height)
               rz= (sz.height/ sz.width);
            else
                rz= (sz.width/ sz.height);
            System.out.println(sz+"长方形:"+rz);
            // The short side over the long side must lie strictly between 0.5 and 0.85; 800x1200
            // gives 0.667 and passes, while a square gives 1.0 and fails.
            boolean shape=rz>0.5 && rz<0.85;
            if (shape){
                System.out.println("可能是答题卡");
                //长方形
                MatOfPoint c2 = contours.get(i + 1);//第二的轮廓
                // Bounding-rectangle areas are compared here instead of contour areas, with a
                // looser 0.94 threshold.
                Rect rc1= Imgproc.boundingRect(c1);
                Rect rc2= Imgproc.boundingRect(c2);
                int area1 = rc1.width*rc1.height;
                int area2 = rc2.width*rc2.height;
                System.out.println("area1="+area1);
                System.out.println("area2="+area2);
                if (area2 * 1f / area1 >= 0.94) {
                    approx = c1;
                    break;
                }

            }
        }

        return approx;
    }


    /**检测答题卡类型
     */
    private int detectPaperSize(Mat image, List<Point> corners) {
        int sheetScale=1;   //比例
        boolean isHorizontal =ImageUtils2.isLandscape(corners);   //是否横向
        //sheetA3 or A4  1 -A3, 2 -A4
        int a = (int) ImageUtils2.distance(corners.get(0),corners.get(3)); //左边
        int b =(int) ImageUtils2.distance(corners.get(1),corners.get(2)); //右边
        int c = (int) ImageUtils2.distance(corners.get(0),corners.get(1)); //上边
        int d = (int) ImageUtils2.distance(corners.get(2),corners.get(3)); //下边
        int cardWidthAvg = (a+b+c+d)/4;

        // The sample square is 2.5% of the average side; sides of 800, 800, 1100 and 1100 average
        // 950, giving 23 pixels.
        int detectWidth=(int) (cardWidthAvg*0.025);// print width
        System.out.println("width="+detectWidth);
        List<Integer> values =new ArrayList<>();
        // Each square lies inside the sheet, extending inward from its corner.
        Mat crop1 = ImageUtils2.crop(image,(int) corners.get(0).x,(int)  corners.get(0).y, detectWidth, detectWidth);  //左上角黑度
        Mat crop2 = ImageUtils2.crop(image,(int) corners.get(1).x -detectWidth,(int)  corners.get(1).y, detectWidth, detectWidth);  //右上角黑度
        Mat crop3 = ImageUtils2.crop(image,(int) corners.get(2).x-detectWidth,(int)  corners.get(2).y-detectWidth, detectWidth, detectWidth); //右下角黑度
        Mat crop4 = ImageUtils2.crop(image,(int) corners.get(3).x,(int)  corners.get(3).y -detectWidth, detectWidth, detectWidth); //左下角黑度
        ImageUtils2.gammaCorrect(crop1); //暗部提亮
        ImageUtils2.gammaCorrect(crop2); //暗部提亮
        ImageUtils2.gammaCorrect(crop3);
        ImageUtils2.gammaCorrect(crop4);

        values.add(ImageUtils2.countBlackPixelsDefault(crop1));  //左上角黑度
        values.add(ImageUtils2.countBlackPixelsDefault(crop2));  //右上角黑度
        values.add(ImageUtils2.countBlackPixelsDefault(crop3));   //右下角黑度
        values.add(ImageUtils2.countBlackPixelsDefault(crop4));   //左下角黑度

        int maxValue=maxValue(values);
        if (isHorizontal)
        {
            // In landscape, a darkest top-left or bottom-right corner means A3; in portrait, the
            // top-right or bottom-left. When several corners tie for the maximum, any match
            // selects A3.
            if (values.get(0)==maxValue || values.get(2)==maxValue){
                System.out.println("A3答题卡");
                sheetScale=1;
            }

            else{
                sheetScale=2;
                System.out.println("A4答题卡");
            }

        }
        else{
            if (values.get(1)==maxValue || values.get(3)==maxValue) {
                System.out.println("A3答题卡");
                sheetScale=1;
            }
            else {
                sheetScale=2;
                System.out.println("A4答题卡");
            }
        }
        // Returns 1 for A3 and 2 for A4.
        return sheetScale;
    }


    /**按最小边长的指定比例计算缩放比例,并向下保留两位小数
     * @return 缩放比例
     */
    public double roundScale(double expectMinLen){
        // Uses the short side of image, not of any downscaled copy.
        double scale=expectMinLen / Math.min(this.image.width(), image.height());
        // Locale.ROOT fixes the decimal separator as a dot, so Double.parseDouble can read the
        // formatted text.
        DecimalFormat df = new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
        df.setMaximumFractionDigits(2);//设置保留位数

        // A grouping size of 0 keeps any grouping separator out of the output, which parseDouble
        // could not read.
        df.setGroupingSize(0);
        // FLOOR truncates, e.g. 900/3100 = 0.2903 becomes 0.29, so the scaled short side never
        // exceeds the target.
        df.setRoundingMode(RoundingMode.FLOOR);
        return Double.parseDouble(df.format(scale));
    }

    /**解码二维码
     *
     * @return 二维码解码结果（条形码内容类或null）
     */
    public Result decode() {
        Result result;

        // The second region is tried only if the first returns null; null means neither region
        // decoded.
        if(scanOrder==1){
            result = decodeHeader(image);
            if (result == null) result = decodeBottom(image);
        }
        else{
            result = decodeBottom(image);
            if (result == null) result = decodeHeader(image);
        }

        return result;

    }

    /**解码答题卡头部二维码
     * @param image 图像
     * @return 二维码解码结果（条形码内容类或null）
     */
    public Result decodeHeader(Mat image) {

        // isA3 decides which header region is tried first; each region is tried again under the
        // other branch as its last fallback.
        boolean result = isA3(image);
        Mat crop;
        Mat crop2;
        Result barcode = null;
        if (result) {
            System.out.println("isA3");
            // Top-right region below a 10-pixel margin; for 1200x1700 that is x 864, width 316,
            // height 425, ending 20 pixels from the right edge.
            Rect rect = new Rect((int) (image.width() * 0.72), 10,
                    (int) (image.width() * 0.28) - 20, (int) (image.height() * 0.25));
            long st = System.currentTimeMillis();
            crop = ImageUtils2.cropToRect(image,rect);

            // Rotated by 270 degrees before decoding.
            crop = ImageUtils2.rotate(crop, 270);
            barcode = reader.decodeQrCode(crop);
            if (barcode != null) {
                return barcode;
            }
            // Each later attempt runs only while barcode is still null, and the first success is
            // returned.
            crop = ImageUtils2.resizeInPlace(crop, 2);
            barcode = reader.decodeQrCode(crop);
            System.out.println("耗时4:" + (System.currentTimeMillis() - st));
            if (barcode == null) {
                System.out.println("二值化后扫一次");
                // Binarizing a clone keeps crop unchanged for the gamma attempt.
                Mat crop1 = crop.clone();
                ImageUtils2.blur(crop1,3);
                ImageUtils2.adaptiveBinarize(crop1,crop1,43,6 );
                barcode = reader.decodeQrCode(crop1);
            }
            if (barcode == null) {
                crop2 = crop.clone();
                ImageUtils2.gammaCorrect(crop2); //暗部提亮
                barcode = reader.decodeQrCode(crop2);
            }
            if (barcode == null) {
                // Applied to crop itself instead of a clone, as the last variant tried on this
                // region.
                ImageUtils2.suppressDarkPixels(crop,70);
                barcode = reader.decodeQrCode(crop);
            }
            if (barcode == null) {
                // Top-left region: for 1200x1700, x 120, width 540, height 289.
                Rect rect0 = new Rect((int) (image.width() * 0.1), 10,
                        (int) (image.width() * 0.45), (int) (image.height() * 0.17));
                crop = ImageUtils2.cropToRect(image,rect0);

                crop = ImageUtils2.resizeInPlace(crop, 2);
                barcode = reader.decodeQrCode(crop);
            }
        } else {
            System.out.println("isA4");
            Rect rect = new Rect((int) (image.width() * 0.1), 10,
                    (int) (image.width() * 0.45), (int) (image.height() * 0.17));
            crop = ImageUtils2.cropToRect(image,rect);
            crop =ImageUtils2.resizeInPlace(crop, 2);
            barcode = reader.decodeQrCode(crop);
            if (barcode == null) {
                System.out.println("二值化后扫一次");
                Mat crop1 = crop.clone();
                ImageUtils2.blur(crop1,3);
                // The A4 path uses a 39 block for binarizing, against 43 on the A3 path.
                ImageUtils2.adaptiveBinarize(crop1,crop1,39,6 );
                barcode = reader.decodeQrCode(crop1);

            }
            if (barcode == null) {
                crop2 = crop.clone();
                ImageUtils2.gammaCorrect(crop2); //暗部提亮
                barcode = reader.decodeQrCode(crop2);
            }
            if (barcode == null) {
                ImageUtils2. suppressDarkPixels(crop,70);
                barcode = reader.decodeQrCode(crop);

            }
            if (barcode == null) {
                Rect rect0 = new Rect((int) (image.width() * 0.72), 10,
                        (int) (image.width() * 0.28) - 20, (int) (image.height() * 0.25));
                crop = ImageUtils2.cropToRect(image,rect0);

                crop = ImageUtils2.resizeInPlace(crop, 2);
                // Here the crop is resized before rotating, the reverse of the A3 path's order.
                crop = ImageUtils2.rotate(crop, 270);

                barcode = reader.decodeQrCode(crop);
            }
        }
        return barcode;
    }

    /**解码答题卡尾部二维码
     * @param image 图像
     * @return 二维码解码结果（条形码内容类或null）
     */
    public Result decodeBottom(Mat image) {
        // Bottom-left strip covering the left 60% of the width and the bottom 20% of the height;
        // for 1200x1700 that is x 0–719, y 1360–1699. It is decoded once, with no preprocessing.
        Rect rect = new Rect(0, (int) (image.height() * 0.8),
                (int) (image.width() * 0.6), (int) (image.height() * 0.2));
        Mat crop = ImageUtils2.cropToRect(image,rect);
        return reader.decodeQrCode(crop);

    }

    /**判断答题卡类型-A3 or A4
     * @param image 图像
     * @return 是否为A3
     */
    public boolean isA3(Mat image) {
        if (image==null)
            return false;
        int cropSize = 30;
        // Two 30x30 squares, 2 pixels in from the bottom-left and bottom-right corners; a tie
        // returns false.
        Mat crop1 = ImageUtils2.crop(image, 2, image.height() - cropSize - 2, cropSize, cropSize);
        Mat crop2 = ImageUtils2.crop(image, image.width() - cropSize - 2, image.height() - cropSize - 2, cropSize, cropSize);
        ImageUtils2.gammaCorrect(crop1);
        ImageUtils2.gammaCorrect(crop2);
        int a = ImageUtils2.countBlackPixelsDefault(crop1);    //左下角黑度
        int b = ImageUtils2.countBlackPixelsDefault(crop2);
        if (a > b) {
            return true;
        } else return false;
    }



    //是否有角点黑度值超过阈值
    private boolean anyCornerAbove(int minValue){
        boolean above=false;
        for (int i = 0; i < cornerValues.size(); i++) {
            System.out.println(cornerValues.get(i));
            // Strictly greater, so a value equal to minValue does not count; an empty list gives
            // false.
            if (cornerValues.get(i)>minValue){
                above=true;
                break;
            }
        }
        return above;
    }

    private Mat rotateIfUpsideDown(Mat input){
        int max = maxValue(cornerValues);
        // If the top-left or top-right corner is darkest, a 180-degree turn moves that corner to
        // the bottom. Needs cornerValues filled, which detectSheet does first.
        if (cornerValues.get(0) == max || cornerValues.get(1) == max)
        {
            return ImageUtils2.rotate(input, 180);
        }else
            return input;
    }

    private int maxValue(List<Integer> values){
        // Starting from 0 makes an empty list return 0.
        int maxValue = 0;
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) > maxValue) {
                maxValue = values.get(i);
            }
        }
        return maxValue;
    }

    //获取角点黑色总值
    //返回角点黑色总值
    private List<Integer> cornerDarkness(Mat img, int cropSize){
        // The TL, TR, BR, BL order matters: rotateIfUpsideDown reads indices 0 and 1 as the top
        // corners.
        List<Integer> values =new ArrayList<>();
        Mat crop1 = ImageUtils2.crop(img, 0, 0, cropSize, cropSize);  //左上角黑度
        Mat crop2 = ImageUtils2.crop(img, img.width() - cropSize, 0, cropSize, cropSize);//右上角黑度
        Mat crop3 = ImageUtils2.crop(img, img.width() - cropSize, img.height() - cropSize, cropSize, cropSize);  //右下角黑度
        Mat crop4 = ImageUtils2.crop(img, 0, img.height() - cropSize, cropSize, cropSize);  // 左下角黑度
        ImageUtils2.gammaCorrect(crop1); //暗部提亮
        ImageUtils2.gammaCorrect(crop2); //暗部提亮
        ImageUtils2.gammaCorrect(crop3);
        ImageUtils2.gammaCorrect(crop4);

        values.add(ImageUtils2.countBlackPixelsDefault(crop1));  //左上角黑度
        values.add(ImageUtils2.countBlackPixelsDefault(crop2));  //右上角黑度
        values.add(ImageUtils2.countBlackPixelsDefault(crop3));   //右下角黑度
        values.add(ImageUtils2.countBlackPixelsDefault(crop4));   //左下角黑度

        return values;
    }


}
