/*
 * Static OpenCV helpers for a document-recognition pipeline: gray conversion, Otsu and
 * mean-adaptive binarization, perspective warping of a four-corner quadrilateral, cropping,
 * right-angle rotation, contour filtering, and a rectangle-growing search over int grids of gray
 * values. Mats become int[][] grids through toGrid or toRowGrid ([row][column]) or toColumnGrid
 * ([column][row]). The growRegion methods scan those grids, calling expandRect to push a search
 * window outward while matching pixels touch its edges. findDocumentContour ties these together:
 * it filters and simplifies contours, crops each candidate's bounding box, binarizes it and counts
 * its zero pixels through growRegion. Many helpers convert or overwrite the Mat or Rect they are
 * given, so callers should not expect their arguments unchanged.
 */
package com.milera.iasnative.recognition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Holds only static methods and no fields, so every call works on its arguments alone.
 */
public class ImageUtils2 {

    /**
     * Converts only when src is non-null and its channel count differs from dstChannels, always
     * with COLOR_BGRA2GRAY and dstChannels as the output channel count. When src already has
     * dstChannels channels, dst is not written, which is why binarizeOtsu and adaptiveBinarize
     * branch on the channel count themselves.
     */
    public static void convertChannels(Mat src, Mat dst, int dstChannels) {
        if (src != null && src.channels() != dstChannels) {
            Imgproc.cvtColor(src, dst, Imgproc.COLOR_BGRA2GRAY, dstChannels);
        }
    }


    /**
     * With THRESH_OTSU the cut level is computed from the image histogram and replaces the 127
     * passed to threshold. Pixels above that level become 255, the rest 0.
     */
    public static void binarizeOtsu(Mat src, Mat dst, double thresh) {
        // OTSU自动阈值二值化
        if (src.channels() != 1) {
            // Multi-channel input is first reduced to gray in dst, then thresholded in place
            // there.
            convertChannels(src, dst, 1);
            Imgproc.threshold(dst, dst, 127, 255, Imgproc.THRESH_OTSU);
        } else {
            Imgproc.threshold(src, dst, 127, 255, Imgproc.THRESH_OTSU);
        }
    }


    /**
     * Shortcut for a 35-pixel neighbourhood with an offset of 8, through binarizeAdaptive and
     * adaptiveBinarize.
     */
    public static void binarize(Mat src, Mat dst){
        binarizeAdaptive(src, dst, 35);
    }


    /**
     * Keeps the offset c fixed at 8. OpenCV's adaptiveThreshold requires blockSize to be odd and
     * greater than 1.
     */
    public static void binarizeAdaptive(Mat src, Mat dst, int blockSize){
       adaptiveBinarize(src, dst, blockSize, 8);
    }



    /**
     * 二值化处理
     *
     * @param src   输入图片
     * @param dst   输出图片
     * @param block 邻域(该灰度阈值)范围
     * @param c     邻域均值减的值
     */
    public static void adaptiveBinarize(Mat src, Mat dst, int block, double c) {
        // Each pixel is compared with the mean of its block-by-block neighbourhood minus c: above
        // it becomes 255, otherwise 0. With c 8 and a neighbourhood mean of 125, the cut is 117,
        // so a pixel of 120 turns white and one of 110 turns black.
        if (src.channels() != 1) {
            convertChannels(src, dst, 1);
            Imgproc.adaptiveThreshold(dst, dst, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, block, c);
        } else {
            Imgproc.adaptiveThreshold(src, dst, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, block, c);
        }
    }

    /**
     * 按并列点顺序校正矩形图
     * 输入灰度图或彩色图都支持
     *
     * @param src     待处理图片
     * @param corners 矩形的顶点，必须为四个数据，并按左上、右上、右下、左下的顺序排列
     * @param size    图片的大小
     * @return Mat
     */
    public static Mat warpQuadrilateral(Mat src, List<Point> corners, Size size) {
        // Both point sets are 4x1 two-channel float Mats, the layout getPerspectiveTransform takes
        // for four point pairs.
        Mat srcPoints = new Mat(4, 1, CvType.CV_32FC2);//CV_32FC2对应Point2f坐标点
        Mat dstPoints = new Mat(4, 1, CvType.CV_32FC2);
        // dst starts as a zero matrix of the target size. warpPerspective recreates it with src's
        // type and uses only its size here.
        Mat dst = Mat.zeros(size, CvType.CV_32FC2);

        double width = size.width;
        double height = size.height;
        // 顺时针矩形边点坐标
        srcPoints.put(0, 0, new double[]{
                corners.get(0).x, corners.get(0).y,
                corners.get(1).x, corners.get(1).y,
                corners.get(2).x, corners.get(2).y,
                corners.get(3).x, corners.get(3).y});
        // For a landscape quadrilateral (top edge longer than left edge), top-left maps to the
        // output's top-right corner, top-right to bottom-right, and so on. The document's top edge
        // thus becomes the output's right edge, a quarter turn clockwise. Otherwise the corners
        // map straight onto the output rectangle.
        if (isLandscape(corners)) {
            dstPoints.put(0, 0, new double[]{
                    width, 0,
                    width, height,
                    0, height,
                    0, 0
            });
        } else {
            dstPoints.put(0, 0, new double[]{
                    0, 0,
                    width, 0,
                    width, height,
                    0, height
            });
        }
        // The homography from the four source points to the four destination points is applied at
        // dst's size, which is the size requested.
        Imgproc.warpPerspective(src, dst, Imgproc.getPerspectiveTransform(srcPoints, dstPoints), dst.size());
        return dst;
    }


    /**
     * 裁剪图片
     * 输入灰度图或彩色图都支持，且不会改变通道
     *
     * @param src    待处理图片
     * @param x      坐标x
     * @param y      坐标y
     * @param width  宽度
     * @param height 高度
     */
    public static Mat crop(Mat src, int x, int y, int width, int height) {
        // A request that covers the whole image returns src itself, not a copy, so writing to the
        // result then changes the caller's Mat.
        if (x == 0 && y == 0 && width == src.width() && height == src.height()) {
            return src;
        }
        // Only the far edges are checked. A negative x or y is then clamped to 0 in the Rect
        // below, while width and height are kept as given.
        if (x + width > src.width()) {
            throw new IllegalArgumentException("x + width must be <= src.width()");
        }

        if (y + height > src.height()) {
            throw new IllegalArgumentException("y + height must be <= src.height()");
        }

        Rect rect = new Rect(x < 0 ? 0 : x, y < 0 ? 0 : y, width, height);
        // The submatrix view shares src's data, so clone gives the caller an independent copy.
        return new Mat(src, rect).clone();
    }


    /**
     * 按严格的矩形裁剪图片，矩形会被限制在图片范围内
     */
    public static Mat cropToRect(Mat src, Rect rect) {
        // Null input returns src as it is, which is null when src is null.
        if (src == null || rect == null) return src;

        // A rect covering the whole image returns src itself without copying.
        if (rect.x == 0 && rect.y == 0 && rect.width == src.width() && rect.height == src.height()) {
            return src;
        }

        // Clamping writes back into the caller's Rect, so the rect passed in is changed. On a
        // 100x80 image, rect (-10, 70, 50, 30) becomes x 0, y 70, width 50, height 10.
        rect.x = Math.max(rect.x, 0);
        rect.x = Math.min(rect.x, src.width());
        rect.y = Math.max(rect.y, 0);
        rect.y = Math.min(rect.y, src.height());
        rect.width = rect.width + rect.x > src.width() ? src.width() - rect.x : rect.width;
        rect.height = rect.height + rect.y > src.height() ? src.height() - rect.y : rect.height;
        return new Mat(src, rect).clone();
    }


    /**
     * 旋转图片
     * 输入灰度图或彩色图都支持
     *
     * @param src   待处理图片
     * @param angle 旋转角度
     */
    public static Mat rotate(Mat src, double angle) {
        // Multiples of 360, including 0 and -360, return src unchanged.
        if (angle % 360 == 0) return src;

        double width = src.width();
        double height = src.height();

        Size dstSize = null;

        // Only exact 90, 180 and 270 are handled. Any other angle, such as -90 or 450, returns src
        // itself.
        if (angle == 90 || angle == 270) {
            // A quarter turn swaps the sides, so a 640x480 image gives a 480x640 output.
            dstSize = new Size(src.height(), src.width());
        } else if (angle == 180) {
            dstSize = new Size(src.width(), src.height());
        } else {
            return src;
        }

        Mat srcPoints = new Mat(4, 1, CvType.CV_32FC2);//CV_32FC2对应Point2f坐标点
        Mat dstPoints = new Mat(4, 1, CvType.CV_32FC2);
        Mat dst = Mat.zeros(dstSize, CvType.CV_32FC2);

        // 顺时针矩形边点坐标
        srcPoints.put(0, 0, new double[]{
                0, 0,
                width, 0,
                width, height,
                0, height});

        // From here width and height refer to the output size, which places the destination
        // corners.
        width = dstSize.width;
        height = dstSize.height;

        // The source corners run clockwise from top-left, and each branch sends them a quarter,
        // half or three-quarter turn further clockwise. For 90, the source top-left lands at
        // (width, 0), the output's top-right corner; for 270 it lands at (0, height).
        if (angle == 90) {
            dstPoints.put(0, 0, new double[]{
                    width, 0,
                    width, height,
                    0, height,
                    0, 0});
        } else if (angle == 180) {
            dstPoints.put(0, 0, new double[]{
                    width, height,
                    0, height,
                    0, 0,
                    width, 0});
        } else if (angle == 270) {
            dstPoints.put(0, 0, new double[]{
                    0, height,
                    0, 0,
                    width, 0,
                    width, height});
        }

        Imgproc.warpPerspective(src, dst, Imgproc.getPerspectiveTransform(srcPoints, dstPoints), dst.size());
        return dst;
    }

    /**
     * 图片元素缩放(双三次插值)
     * 输入灰度图或彩色图都支持
     */
    public static Mat resizeInPlace(Mat image, double scale){
        // Each side is multiplied by scale, so 0.5 turns 800x600 into 400x300. A null image is
        // returned as null without resizing.
        if(image != null)
        Imgproc.resize(image, image, new Size(image.width() * scale, image.height() * scale), 0, 0, Imgproc.INTER_CUBIC);
        return image;
    }

    /**
     * 图片元素缩放(双三次插值)
     * 输入灰度图或彩色图都支持
     *
     * @return 原图片
     */
    public static Mat resize(Mat src, Mat dst, double scale){
        // The scaled image is written to dst, but the method returns src, so callers must take the
        // result from dst.
        if(src != null)
            Imgproc.resize(src, dst, new Size(src.width() * scale, src.height() * scale), 0, 0, Imgproc.INTER_CUBIC);
        return src;
    }


    /**
     * 求点的坐标平均值
     */
    public static Point centroid(List<Point> pList) {
        // A null or empty list gives (0, 0) rather than an exception.
        Point result = new Point(0, 0);
        if (pList != null && pList.size() > 0) {
            for (Point p : pList) {
                result.x += p.x;
                result.y += p.y;
            }
            // The mean of each coordinate is rounded with rint, which rounds halves to even:
            // points (0,0) and (5,0) average to x 2.5, which becomes 2.0.
            result.x = result.x / pList.size();
            result.y = result.y / pList.size();
            result.x = Math.rint(result.x);
            result.y = Math.rint(result.y);
        }
        return result;
    }

    /**
     * 筛选面积在范围内的轮廓
     *
     * @param contours 輪廓列表
     * @param minArea  最小面积阈值
     * @param maxArea  最大面积阈值
     * @return 轮廓点列表
     */
    public static List<MatOfPoint2f> filterContoursByArea(List<MatOfPoint> contours, int minArea, int maxArea) {
        List<MatOfPoint2f> outlineList = new ArrayList<>();//轮廓列表
        for (int i = 0, len = contours.size(); i < len; i++) {
            MatOfPoint contour = contours.get(i);
            double area = Math.abs(Imgproc.contourArea(contour));
            // Both bounds are inclusive: with 100..500, an area of exactly 100 or 500 is kept.
            // Kept contours stay in input order.
            if (area > maxArea || area < minArea) continue;
            outlineList.add(toMatOfPoint2f(contour));
        }
        return outlineList;
    }

    /**
     * Copies the points through a Java array into a new MatOfPoint2f, leaving the input contour as
     * it is.
     */
    public static MatOfPoint2f toMatOfPoint2f(MatOfPoint contour) {
        return new MatOfPoint2f(contour.toArray());
    }

    /**
     * 图片模糊处理
     * 会改变通道
     *
     * @param image 待处理图片
     * @param n     模糊核大小，越大越模糊
     */
    public static void blur(Mat image, int n) {
        // Multi-channel images are turned to gray in place first, so the caller's Mat loses its
        // colour. An n-by-n box filter then averages each pixel with its neighbours.
        if (image.channels() != 1) convertChannels(image, image, 1);
        Imgproc.blur(image, image, new Size(n, n));
    }

    /**
     * 区域生长算法（按列存储的二维数组）
     *
     * @param grid    图片灰色像素值的二维数组
     * @param value   区域中的查找值
     * @param rect    初始区域
     * @param srcW    原始图像宽度
     * @param srcH    原始图像高度
     * @param interval 向四个方向的延展长度
     * @return 区域的像素点坐标列表
     */
    public static List<Point> growRegionByColumn(int[][] grid, int value, Rect rect, int srcW, int srcH, int interval){
        // Searches for one value by passing it as both the low and the high bound, on a grid
        // stored [column][row].
        return growRegionByColumn(grid, value, value, rect, srcW, srcH, interval);
    }

    /**
     * 区域生长算法
     *
     * @param grid    图片灰色像素值的二维数组
     * @param value   区域中的查找值
     * @param rect    初始区域
     * @param srcW    原始图像宽度
     * @param srcH    原始图像高度
     * @param interval 向四个方向的延展长度
     * @return 区域的像素点坐标列表
     */
    public static List<Point> growRegion(int[][] grid, int value, Rect rect, int srcW, int srcH, int interval){
        // One-value search on a [row][column] grid, through growRegionByRow.
        return growRegionByRow(grid, value, value, rect, srcW, srcH, interval);
    }

    /**
     * 区域生长算法，向四个方向的延展长度为3
     *
     * @param grid    图片灰色像素值的二维数组
     * @param value   区域中的查找值
     * @param rect    初始区域
     * @param srcW    原始图像宽度
     * @param srcH    原始图像高度
     * @return 区域的像素点坐标列表
     */
    public static List<Point> growRegion(int[][] grid, int value, Rect rect, int srcW, int srcH){
        // Same search with a growth step of 3 pixels per side.
        return growRegionByRow(grid, value, value, rect, srcW, srcH, 3);
    }

    /**
     * 区域生长算法
     *
     * @param grid    图片灰色像素值的二维数组
     * @param low   区域中的最低查找值
     * @param high  区域中的最高查找值
     * @param rect    初始区域
     * @param srcW    原始图像宽度
     * @param srcH    原始图像高度
     * @param interval 向四个方向的延展长度
     * @return 区域的像素点坐标列表
     */
    public static List<Point> growRegionByRow(int[][] grid, int low, int high, Rect rect, int srcW, int srcH, int interval){
        // Collects every cell whose value lies in low..high, starting inside rect. The window then
        // grows by interval on each side whose border row or column held a match. Points are
        // stored as (column, row).
        List<Point> keys = new ArrayList<>();
        boolean flagT = false, flagR = false, flagB = false, flagL = false;
        // grid is [row][column], so the inner array length is the width and the outer length the
        // height. An empty grid fails here.
        int width = grid[0].length, height = grid.length;
        // src is the caller's Rect itself, so every expandRect call below enlarges the caller's
        // rectangle.
        Rect src = rect;
        // 扩张的初始范围
        Rect rect2 = new Rect();
        // Direction 0 copies src into rect2 and clamps it to the grid, giving the first window to
        // scan.
        expandRect(src, rect2, 0, interval, width, height);//定义原始矩阵，确定rect2
        int x = rect2.x, y = rect2.y, xlimit = rect2.x + rect2.width, ylimit = rect2.y + rect2.height;
        // A match in the window's first or last column or row sets the flag for that side, meaning
        // the region touches it and may continue past it.
        for (int i = x; i < xlimit; i++) {
            for (int j = y; j < ylimit; j++) {
                if (grid[j][i] >= low && grid[j][i] <= high) {
                    if (!flagL && i == x) flagL = true;
                    if (!flagT && j == y) flagT = true;
                    if (!flagR && i == xlimit - 1) flagR = true;
                    if (!flagB && j == ylimit - 1) flagB = true;
                    keys.add(new Point(i, j));
                }
            }
        }


        // 判断是否限制生长,一旦长多就不再继续生长
        if (src.height >= srcH) {
            // When the grown rectangle is at least srcH tall, vertical growth stops; width against
            // srcW stops horizontal growth. A rect covering the full image with srcW and srcH
            // equal to its size, as countBlackPixels passes, therefore gives one scan and no
            // growth.
            flagT = false;
            flagB = false;
        }
        if (src.width >= srcW) {
            flagL = false;
            flagR = false;
        }
        Rect dst = null;
        // Repeats while any side still has a match on its edge. Each pass tries top, bottom, left
        // and right in that order, scanning only the strip expandRect just added. A strip can set
        // flags for its outer edge and the two sides it borders, but not for the side it came
        // from; the bottom strip, for example, never sets flagT.
        while (flagB || flagL || flagR || flagT) {
            if (flagT) {
                flagT = false;
                dst = new Rect();
                // Direction 1 returns the strip of rows just above src and moves src's top up by
                // the same step. src (10, 10, 4, 4) with interval 2 yields strip (10, 8, 4, 2),
                // and src becomes (10, 8, 4, 6).
                expandRect(src, dst, 1, interval, width, height);//向上扩展，确定dst
                x = dst.x;
                y = dst.y;
                xlimit = dst.x + dst.width;
                ylimit = dst.y + dst.height;
                for (int i = x; i < xlimit; i++) {
                    for (int j = y; j < ylimit; j++) {
                        if (grid[j][i] >= low && grid[j][i] <= high) {
                            if (!flagL && i == x) flagL = true;
                            // j != 0 stops upward growth once the strip reaches the grid's first
                            // row.
                            if (!flagT && j == y && j != 0) flagT = true;
                            if (!flagR && i == xlimit - 1) flagR = true;
                            keys.add(new Point(i, j));
                        }
                    }
                }

                // 判断是否限制生长
                if (src.height >= srcH) {
                    // The size limits are applied again after each strip, since src has just
                    // grown.
                    flagT = false;
                    flagB = false;
                }
                if (src.width >= srcW) {
                    flagL = false;
                    flagR = false;
                }
            }

            if (flagB) {
                flagB = false;
                dst = new Rect();
                // Rows below src are not limited to the grid, but the returned strip is clipped.
                // At the bottom, the strip has zero height, scans nothing and sets no flags, which
                // ends downward growth.
                expandRect(src, dst, 2, interval, width, height);//向下扩展，确定dst
                x = dst.x;
                y = dst.y;
                xlimit = dst.x + dst.width;
                ylimit = dst.y + dst.height;
                for (int i = x; i < xlimit; i++) {
                    for (int j = y; j < ylimit; j++) {
                        if (grid[j][i] >= low && grid[j][i] <= high) {
                            if (!flagL && i == x) flagL = true;
                            if (!flagR && i == xlimit - 1) flagR = true;
                            if (!flagB && j == ylimit - 1) flagB = true;
                            keys.add(new Point(i, j));
                        }
                    }
                }

                // 判断是否限制生长
                if (src.height >= srcH) {
                    flagB = false;
                    flagT = false;
                }
                if (src.width >= srcW) {
                    flagL = false;
                    flagR = false;
                }

            }

            if (flagL) {
                flagL = false;
                dst = new Rect();
                expandRect(src, dst, 3, interval, width, height);//向左扩展，确定dst
                x = dst.x;
                y = dst.y;
                xlimit = dst.x + dst.width;
                ylimit = dst.y + dst.height;
                for (int i = x; i < xlimit; i++) {
                    for (int j = y; j < ylimit; j++) {
                        if (grid[j][i] >= low && grid[j][i] <= high) {
                            // The left strip's own first column sets flagL again, so leftward
                            // growth continues strip by strip until the new leftmost column holds
                            // no match.
                            if (!flagL && i == x) flagL = true;
                            if (!flagT && j == y) flagT = true;
                            if (!flagB && j == ylimit - 1) flagB = true;
                            keys.add(new Point(i, j));
                        }
                    }
                }

                // 判断是否限制生长
                if (src.height >= srcH) {
                    flagB = false;
                    flagT = false;
                }
                if (src.width >= srcW) {
                    flagL = false;
                    flagR = false;
                }
            }

            if (flagR) {
                flagR = false;
                dst = new Rect();
                // The right strip is not checked on its left edge, because that edge borders the
                // window already scanned.
                expandRect(src, dst, 4, interval, width, height);//向右扩展，确定dst
                x = dst.x;
                y = dst.y;
                xlimit = dst.x + dst.width;
                ylimit = dst.y + dst.height;
                for (int i = x; i < xlimit; i++) {
                    for (int j = y; j < ylimit; j++) {
                        if (grid[j][i] >= low && grid[j][i] <= high) {
                            if (!flagT && j == y) flagT = true;
                            if (!flagR && i == xlimit - 1) flagR = true;
                            if (!flagB && j == ylimit - 1) flagB = true;
                            keys.add(new Point(i, j));
                        }
                    }
                }

                // 判断是否限制生长
                if (src.height >= srcH) {
                    flagB = false;
                    flagT = false;
                }
                if (src.width >= srcW) {
                    flagR = false;
                    flagL = false;
                }
            }

        }
        // Points follow the scan order of the window and its strips, not their position in the
        // image.
        return keys;
    }


    public static List<Point> growRegionByColumn(int[][] grid, int low, int high, Rect rect, int srcW, int srcH, int interval){
        // Column-major twin of growRegionByRow. grid is indexed [column][row], as toColumnGrid
        // produces, so grid.length is the width and each column's length the height. Rows are the
        // outer loop and columns the inner one, but the flags and the growth order work the same
        // way.
        List<Point> keys = new ArrayList<>();
        boolean flagT = false, flagR = false, flagB = false, flagL = false;
        int width = grid.length, height = grid[0].length;
        Rect src = rect;
        // 扩张的初始范围
        Rect rect2 = new Rect();
        expandRect(src, rect2, 0, interval, width, height);//定义原始矩阵，确定rect2
        int x = rect2.x, y = rect2.y, xlimit = rect2.x + rect2.width, ylimit = rect2.y + rect2.height;
        for (int j = y; j < ylimit; j++) {
            for (int i = x; i < xlimit; i++) {
                // Points are still stored as (column, row), so results from both variants use the
                // same coordinates.
                if (grid[i][j] >= low && grid[i][j] <= high) {
                    if (!flagT && j == y) flagT = true;
                    if (!flagL && i == x) flagL = true;
                    if (!flagB && j == ylimit - 1) flagB = true;
                    if (!flagR && i == xlimit - 1) flagR = true;
                    keys.add(new Point(i, j));
                }
            }
        }


        // 判断是否限制生长,一旦长多就不再继续生长
        if (src.height >= srcH) {
            flagT = false;
            flagB = false;
        }

        if (src.width >= srcW) {
            flagL = false;
            flagR = false;
        }

        Rect dst = null;
        while (flagB || flagL || flagR || flagT) {
            if (flagT) {
                flagT = false;
                dst = new Rect();
                expandRect(src, dst, 1, interval, width, height);//向上扩展，确定dst
                x = dst.x;
                y = dst.y;
                xlimit = dst.x + dst.width;
                ylimit = dst.y + dst.height;
                for (int j = y; j < ylimit; j++) {
                    for (int i = x; i < xlimit; i++) {
                        if (grid[i][j] >= low && grid[i][j] <= high) {
                            // Here the top strip sets flagL only when i is not 0. The single `&`
                            // evaluates both operands but gives the same result as `&&`.
                            if (!flagT && j == y & j != 0) flagT = true;
                            if (!flagL && i == x && i != 0) flagL = true;
                            if (!flagR && i == xlimit - 1) flagR = true;
                            keys.add(new Point(i, j));
                        }
                    }
                }

                // 判断是否限制生长
                if (src.height >= srcH) {
                    flagT = false;
                    flagB = false;
                }
                if (src.width >= srcW) {
                    flagL = false;
                    flagR = false;
                }
            }


            if (flagB) {
                flagB = false;
                dst = new Rect();
                expandRect(src, dst, 2, interval, width, height);//向下扩展，确定dst
                x = dst.x;
                y = dst.y;
                xlimit = dst.x + dst.width;
                ylimit = dst.y + dst.height;
                for (int j = y; j < ylimit; j++) {
                    for (int i = x; i < xlimit; i++) {
                        if (grid[i][j] >= low && grid[i][j] <= high) {
                            if (!flagL && i == x) flagL = true;
                            if (!flagR && i == xlimit - 1) flagR = true;
                            if (!flagB && j == ylimit - 1) flagB = true;
                            keys.add(new Point(i, j));
                        }
                    }
                }

                // 判断是否限制生长
                if (src.height >= srcH) {
                    flagB = false;
                    flagT = false;
                }
                if (src.width >= srcW) {
                    flagL = false;
                    flagR = false;
                }

            }


            if (flagL) {
                flagL = false;
                dst = new Rect();
                expandRect(src, dst, 3, interval, width, height);//向左扩展，确定dst
                x = dst.x;
                y = dst.y;
                xlimit = dst.x + dst.width;
                ylimit = dst.y + dst.height;
                for (int j = y; j < ylimit; j++) {
                    for (int i = x; i < xlimit; i++) {
                        if (grid[i][j] >= low && grid[i][j] <= high) {
                            if (!flagL && i == x) flagL = true;
                            if (!flagT && j == y) flagT = true;
                            if (!flagB && j == ylimit - 1) flagB = true;
                            keys.add(new Point(i, j));
                        }
                    }
                }

                // 判断是否限制生长
                if (src.height >= srcH) {
                    flagT = false;
                    flagB = false;
                }
                if (src.width >= srcW) {
                    flagL = false;
                    flagR = false;
                }

            }

            if (flagR) {
                flagR = false;
                dst = new Rect();
                expandRect(src, dst, 4, interval, width, height);//向右扩展，确定dst
                x = dst.x;
                y = dst.y;
                xlimit = dst.x + dst.width;
                ylimit = dst.y + dst.height;
                for (int j = y; j < ylimit; j++) {
                    for (int i = x; i < xlimit; i++) {
                        if (grid[i][j] >= low && grid[i][j] <= high) {
                            if (!flagT && j == y) flagT = true;
                            if (!flagR && i == xlimit - 1) flagR = true;
                            if (!flagB && j == ylimit - 1) flagB = true;
                            keys.add(new Point(i, j));
                        }
                    }
                }

                // 判断是否限制生长
                if (src.height >= srcH) {
                    flagB = false;
                    flagT = false;
                }
                if (src.width >= srcW) {
                    flagR = false;
                    flagL = false;
                }
            }

        }
        // Besides the points, the caller's rect now holds the final grown window.
        return keys;
    }





    /**
     * 0 原始区域
     * 1 上
     * 2 下
     * 3 左
     * 4 右
     *
     * @param src      当前区域，扩展时会随之增大
     * @param dst      本次新增的区域
     * @param direction 方向
     * @param interval 延展长度
     * @param imgW     图像宽度
     * @param imgH     图像高度
     */
    public static void expandRect(Rect src, Rect dst, int direction, int interval, int imgW, int imgH) {
        // Fills dst with the next strip to scan and, for directions 1 to 4, grows src by the same
        // amount, so src covers everything scanned so far. Any other direction leaves dst as it
        // was before the final clamping.
        if (direction == 0) {
            dst.x = src.x;
            dst.y = src.y;
            dst.width = src.width;
            dst.height = src.height;
        } else if (direction == 1) {
            //上
            int step = src.y - interval > 0 ? interval : src.y;
            // Upward growth is limited to the rows above src.y, and leftward growth likewise to the
            // columns left of src.x; for example, src.y 2 with interval 3 gives a step of 2 and a
            // new top of 0. Down and right are not limited here, so src can extend past the image.
            dst.x = src.x;
            dst.y = src.y - step;
            dst.height = step;
            dst.width = src.width;

            src.y -= step;
            src.height += step;
        } else if (direction == 2) {
            //下
            dst.x = src.x;
            // The bottom strip starts right below src's last row: src (10, 8, 4, 6) with interval
            // 2 gives strip y 14, height 2, and src height 8.
            dst.y = src.y + src.height;
            dst.height = interval;
            dst.width = src.width;

            src.height += interval;
        } else if (direction == 3) {
            //左
            int step = src.x - interval > 0 ? interval : src.x;
            // With src (5, 10, 4, 4) and interval 3, the step is 3, the strip is (2, 10, 3, 4) and
            // src becomes (2, 10, 7, 4). At src.x 3, 3 - 3 is not greater than 0, so the step is
            // src.x, which is again 3.
            dst.x = src.x - step;
            dst.y = src.y;
            dst.height = src.height;
            dst.width = step;
            src.x -= step;
            src.width += step;
        } else if (direction == 4) {
            //右
            dst.x = src.x + src.width;
            dst.y = src.y;
            dst.height = src.height;
            dst.width = interval;
            src.width += interval;
        }

        // The origin is pulled into 0..imgW and 0..imgH, then the size is trimmed so the strip
        // ends at the image edge. With imgW 20, a strip at x 18 of width 4 becomes width 2, and
        // one at x 20 gets width 0, an empty strip.
        dst.x = Math.min(dst.x, imgW);
        dst.x = Math.max(dst.x, 0);
        dst.y = Math.min(dst.y, imgH);
        dst.y = Math.max(dst.y, 0);


        if (dst.x + dst.width > imgW) {
            dst.width = imgW - dst.x;
        }

        if (dst.y + dst.height > imgH) {
            dst.height = imgH - dst.y;
        }
    }


    public static MatOfPoint findDocumentContour(Mat src, int minArea, int maxArea){
        // Returns the first contour, in ContourAreaComparator order, whose area lies in
        // minArea..maxArea and whose binarized bounding box holds enough zero pixels. If none
        // passes that count, the last in-range contour tried is returned; if none is in range,
        // null.
        List<MatOfPoint> contours = new ArrayList<>();

        // The copy dst is taken before findContours, and all the crops below come from it.
        Mat dst = src.clone();

        // findContours takes a single-channel image. RETR_LIST returns every contour without a
        // hierarchy, and CHAIN_APPROX_SIMPLE keeps only the end points of straight runs.
        Imgproc.findContours(src, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

        // The pre-filter keeps contours covering 12% to 85% of the image: for 1000x800, that is
        // 96,000 to 680,000 pixels.
        int imgArea = src.rows() * src.cols();
        List<MatOfPoint2f> mpointList = ImageUtils2.filterContoursByArea(contours, (int) (imgArea * 0.12), (int) (imgArea * 0.85));
        for (MatOfPoint2f matOfPoint2f : mpointList) {
            // Each contour is simplified in place as a closed curve with a 2-pixel tolerance, so
            // nearly straight runs collapse into corners.
            Imgproc.approxPolyDP(matOfPoint2f, matOfPoint2f, 2, true);
        }

        // The raw contours are dropped and replaced by the simplified ones, turned back into
        // integer points.
        contours.clear();

        for (MatOfPoint2f matOfPoint2f : mpointList) {
            Point[] temp = matOfPoint2f.toArray();
            contours.add(new MatOfPoint(temp));
        }

        // 根据轮廓面积大小排序
        Collections.sort(contours, new ContourAreaComparator());

        MatOfPoint documentContour = null;

        // 筛选出符合大小要求的轮廓
        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint ma = contours.get(i);
            // The area is truncated to int before the inclusive test against the caller's range,
            // which follows the 12%–85% pre-filter.
            int aera = (int) Imgproc.contourArea(ma);
            if (aera < minArea || aera > maxArea) continue;
            else {
                documentContour = ma;

                // The bounding box is cut from the copy dst rather than from src.
                Mat mat = cropToRect(dst, Imgproc.boundingRect(documentContour));

                // A colour crop is turned to gray with BGR-to-gray, so the binarization below sees
                // one channel.
                if(mat.channels() != 1){
                    Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY,1);
                }
                binarizeAdaptive(mat, mat, 35);
                // toGrid turns the crop into [row][column] ints, each 0 or 255 after binarization,
                // and leaves mat as 8-bit.
                int[][] gray = toGrid(mat);

                // 获取黑色像素点的坐标
                Rect rect = new Rect();
                rect.x = 0;
                rect.y = 0;
                rect.width = mat.width();
                rect.height = mat.height();
                // With rect covering the whole crop and srcW and srcH equal to its size,
                // growRegion scans once without growing, so points is every zero pixel in the
                // crop.
                List<Point> points = ImageUtils2.growRegion(gray, 0, rect, rect.width, rect.height, 1);
                // A candidate is accepted when its zero-pixel count exceeds 30% of minArea;
                // minArea 10,000 needs more than 3,000. The printed number is that count divided
                // by minArea.
                if(minArea * 0.3 < points.size()) {
                    System.out.println("符合了大小"+ (points.size() * 1.0f / minArea));
                    break;
                }
            }
        }
        return documentContour;
    }

    /**
     * 对并列点的顺序进行调整，按左上、右上、右下、左下的顺序排列
     *
     * @param corners 四个顶点
     */
    public static List<Point> orderCorners(List<Point> corners) {
        // Null input, or any count other than four, is returned as given.
        if (corners == null) return corners;
        if (corners.size() != 4) return corners;
        List<Point> newCorners = new ArrayList<>();
        // The sort changes the caller's list. After it, the first two points are taken as the top
        // pair and the last two as the bottom pair, and within each pair the smaller x is on the
        // left.
        Collections.sort(corners, new PointYComparator2());
        // A top pair (90, 12) and (10, 10) gives top-left (10, 10) and top-right (90, 12). With
        // equal x, the pair's first point becomes the left one.
        Point topl = corners.get(0).x > corners.get(1).x ? corners.get(1) : corners.get(0);
        Point topr = corners.get(0).x > corners.get(1).x ? corners.get(0) : corners.get(1);
        Point bottoml = corners.get(2).x > corners.get(3).x ? corners.get(3) : corners.get(2);
        Point bottomr = corners.get(2).x > corners.get(3).x ? corners.get(2) : corners.get(3);
        // The output order is top-left, top-right, bottom-right, bottom-left, which is the order
        // warpQuadrilateral and isLandscape read.
        newCorners.add(topl);
        newCorners.add(topr);
        newCorners.add(bottomr);
        newCorners.add(bottoml);
        return newCorners;
    }

    /**
     * 根据左上、右上、右下、左下的顺序排列的并列点判断是否时横矩形
     *
     * @param corners 四个顶点
     */
    public static boolean isLandscape(List<Point> corners) {
        // Compares the top edge (corner 0 to 1) with the left edge (corner 0 to 3); equal lengths
        // count as not landscape. A quad 400 wide and 300 tall gives true. Fewer than four corners
        // throws.
        if (ImageUtils2.distance(corners.get(0), corners.get(1)) > ImageUtils2.distance(corners.get(0), corners.get(3)))
            return true;
        return false;
    }


    public static double distance(Point p1, Point p2) {
        // A null point gives a distance of 0 instead of an exception.
        if (p1 == null || p2 == null) return 0;
        // Euclidean distance: (0, 0) to (3, 4) gives 5.
        return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * 追踪算法点
     *
     * @param grid 图像灰色二维数组
     * @param x    列坐标
     * @param y    行坐标
     */
    public static Point traceEdge(int[][] grid, int x, int y) {
        // Walks down a [row][column] grid from (x, y), one row per step. On a nonzero cell, it
        // moves one column toward a zero neighbour, checking left before right; the left test
        // needs j - 1 > 0, so it never moves into column 0. When neither neighbour is zero, it
        // accepts one such row and stops at the second in a row. A zero cell resets that count.
        int width = grid[0].length, height = grid.length;
        int flag = 0;
        int i = y, j = x;
        int row = y;
        L1:
        {
            for (i = y; i < height; i++) {
                row = i;
                if (grid[i][j] != 0) {
                    if (j - 1 > 0 && grid[i][j - 1] == 0) {
                        j = j - 1;
                        flag = 0;
                    } else if (j + 1 < width && grid[i][j + 1] == 0) {
                        j = j + 1;
                        flag = 0;
                    } else {
                        flag++;
                        if (flag <= 1) continue;
                        else {
                            break L1;
                        }
                    }
                } else {
                    flag = 0;
                }
            }
        }

        // Returns (column, row), where row is the last row examined; if the walk never stops, that
        // is the grid's last row.
        return new Point(j, row);
    }


    /**
     * 估测图片的长宽
     *
     * @param corners 四点
     */
    public static Size estimateSize(List<Point> corners) {
        // Fewer than four corners gives Size(0, 0). With more than four, orderCorners returns the
        // list unchanged, and its first four points are read as if ordered.
        if (corners == null || corners.size() < 4) return new Size(0, 0);
        List<Point> ordedCorners = ImageUtils2.orderCorners(corners);

        Point topl = ordedCorners.get(0);
        Point topr = ordedCorners.get(1);
        Point bottomr = ordedCorners.get(2);
        Point bottoml = ordedCorners.get(3);

        // Each side is the mean of two opposite edges: a top of 100 and a bottom of 110 give a
        // width of 105.
        double width = (ImageUtils2.distance(topr, topl) + ImageUtils2.distance(bottomr, bottoml)) / 2.0;
        double height = (ImageUtils2.distance(topr, bottomr) + ImageUtils2.distance(topl, bottoml)) / 2.0;

        return new Size(width, height);
    }

    public static void suppressDarkPixels(Mat src, int speed) {
        // The cast picks the Rect overload, and a null rect means the whole image is processed.
        suppressDarkPixels(src, (Rect) null, speed);
    }

    /**
     * 对不高于平均亮度的像素点进行加黑处理
     * 会改变通道
     *
     * @param src   待处理图片
     * @param rect  处理区域，为null时处理整张图片
     * @param speed 大于0，越大越黑
     */
    public static void suppressDarkPixels(Mat src, Rect rect, int speed) {
        System.out.println("strongBlack");
        if (src == null) return;
        // src.type() is saved so the image can return to its original depth at the end. convertTo
        // takes only the depth from it, so the image stays one channel.
        int depth = src.type();
        // The caller's Mat is turned to gray and then to 32-bit ints in place, so its pixels can
        // be read into an int[].
        convertChannels(src, src, 1);
        src.convertTo(src, CvType.CV_32S);
        Mat mat;
        if(rect == null) mat = src;
        else if (rect.x == 0 && rect.y == 0 && rect.width == src.width() && rect.height == src.height()) mat = src;
        else {
            // As in cropToRect, the caller's rect is clamped and changed in place. mat is then a
            // view, so writes to it reach src.
            rect.x = Math.max(rect.x, 0);
            rect.x = Math.min(rect.x, src.width());
            rect.y = Math.max(rect.y, 0);
            rect.y = Math.min(rect.y, src.height());
            rect.width = rect.width + rect.x > src.width() ? src.width() - rect.x : rect.width;
            rect.height = rect.height + rect.y > src.height() ? src.height() - rect.y : rect.height;
            mat = new Mat(src, rect);
        }
        int[] data = new int[(int) mat.total()];
        mat.get(0, 0, data);
        long sum = 0;
        for (int i = 0; i < data.length; i++) sum += data[i];
        // The cut is the mean brightness minus 6: a mean of 120 gives 114. A pixel at or below it
        // loses value * speed / cut. With speed 30, a pixel of 57 drops by 15 to 42, and one of
        // 114 drops by 30 to 84.
        int mean = (int) (sum / mat.total()) - 6;
        for (int i = 0; i < data.length; i++) {
            if (data[i] <= mean) {
                int factor = (int) (data[i] * 1.0 / mean * speed);
                // Results below 0 are clamped to 0.
                data[i] = data[i] - factor < 0 ? 0 : data[i] - factor;
            }
        }
        // Writing back through mat updates src, whether mat is src itself or a view of it.
        mat.put(0, 0, data);
        src.convertTo(src, depth);
    }

    /**
     * sobel边缘检测方差
     */
    public static int sobelVariance(Mat src) {
        // Returns the variance of the Sobel response over all pixels, the mean of squared
        // differences from the mean, truncated to int. The loop reads one value per pixel at index
        // i * w + j.
        Mat dst = new Mat();
        // The 8-bit CV_8U output clips negative responses to 0. dx=1 and dy=1 give the
        // mixed second derivative.
        Imgproc.Sobel(src, dst, CvType.CV_8U, 1, 1);
        dst.convertTo(dst, CvType.CV_32S);
        int[] data = new int[(int) dst.total()];
        dst.get(0, 0, data);
        int h = dst.height();
        int w = dst.width();
        double mean = 0.0;
        double m_d = 0.0;
        // Values 0, 0, 10 and 10 give a mean of 5 and a variance of 25.
        for (int a : data) mean += a;
        mean /= w * h;
        for (int i = 0; i < h; i++)
            for (int j = 0; j < w; j++) {
                int a = data[i * w + j];
                m_d += (a - mean) * (a - mean);
            }
        return (int) (m_d / (w * h));
    }


    /**
     * 伽马校正
     * 输入灰度图或彩色图都支持
     */
    public static void gammaCorrect(Mat src) {
        // Builds a 256-entry table that maps level i to 255 * (1.1 * i / 255)^(1 / 0.7), then
        // applies it in place with LUT, which takes 8-bit src. Mid-gray 128 maps to about 109.
        // From level 232 up, the formula gives more than 255 before storing in the 8-bit table.
        double fGamma = 0.7;
        Mat lookUpTable = new Mat(1, 256, CvType.CV_8UC1);
        lookUpTable.setTo(new Scalar(0.0));
        for (int i = 0; i < 256; i++) {
            lookUpTable.put(0, i, Math.pow(1.1 * i / 255.0, 1.0 / fGamma) * 255);
        }
        Core.LUT(src, lookUpTable, src);
    }

    /**
     * 图片矩阵转换为像素点列表，按[列][行]存储
     *
     * @param image 图片Mat
     * @return 二维数组
     */
    public static int[][] toColumnGrid(Mat image) {
        // Converts image in place: to gray if needed, to 32-bit ints to read the values, then to
        // 8-bit single channel, so the caller's Mat ends as CV_8UC1. The result is indexed
        // grid[column][row].
        if (image.channels() != 1) ImageUtils2.convertChannels(image, image, 1);
        image.convertTo(image, CvType.CV_32S);
        int[] rawData = new int[(int)image.total()];
        int srcH = image.height(), srcW = image.width();
        int grid[][] = new int[srcW][srcH];
        image.get(0, 0, rawData);
        image.convertTo(image, CvType.CV_8UC1);
        for (int i = 0; i < srcH; i++) {
            for (int j = 0; j < srcW; j++) {
                // In a 3-wide, 2-tall image, rawData index 4 (row 1, column 1) goes to grid[1][1],
                // and index 2 to grid[2][0].
                grid[j][i] = rawData[i * srcW + j];
            }
        }
        return grid;
    }

    /**
     * 从像素点列表转换为图片矩阵
     *
     * @param grid 二维数组
     * @return 灰色像素的 图片Mat
     */
    public static Mat gridToMat(int[][] grid) {
        // Reverses toColumnGrid: it reads a [column][row] grid, so grid.length is the width.
        // Values are laid out row by row in a 32-bit Mat, then converted to 8-bit, which saturates
        // them into 0..255.
        int srcW = grid.length, srcH = grid[0].length;
        int rawData[] = new int[srcW * srcH];
        for (int i = 0; i < srcH; i++) {
            for (int j = 0; j < srcW; j++) {
                rawData[i * srcW + j] = grid[j][i];
            }
        }
        Mat dst = Mat.zeros(new Size(srcW, srcH), CvType.CV_32S);
        dst.put(0, 0, rawData);
        dst.convertTo(dst, CvType.CV_8UC1);
        return dst;
    }

    /**
     * 图片矩阵转换为像素点列表
     *
     * @param image 图片Mat
     * @return 二维数组
     */
    public static int[][] toRowGrid(Mat image) {
        // Gives the same [row][column] grid as toGrid, filled column by column instead of row by
        // row, with the same in-place conversions of image.
        if (image.channels() != 1) ImageUtils2.convertChannels(image, image, 1);
        image.convertTo(image, CvType.CV_32S);
        int[] rawData = new int[(int)image.total()];
        int srcH = image.height(), srcW = image.width();
        int grid[][] = new int[srcH][srcW];
        image.get(0, 0, rawData);
        image.convertTo(image, CvType.CV_8UC1);
        for (int i = 0; i < srcW; i++) {
            for (int j = 0; j < srcH; j++) {
                grid[j][i] = rawData[j * srcW + i];
            }
        }
        return grid;
    }

    /**
     * 图片矩阵转换为像素点列表，按[行][列]存储
     *
     * @param image 图片Mat
     * @return 二维数组
     */
    public static int[][] toGrid(Mat image) {
        // grid[y][x] is the pixel at row y, column x, the indexing growRegionByRow and traceEdge
        // use. image is left as 8-bit gray.
        if (image.channels() != 1) ImageUtils2.convertChannels(image, image, 1);
        image.convertTo(image, CvType.CV_32S);
        int[] rawData = new int[(int)image.total()];
        int srcH = image.height(), srcW = image.width();
        int grid[][] = new int[srcH][srcW];
        image.get(0, 0, rawData);
        image.convertTo(image, CvType.CV_8UC1);
        for (int i = 0; i < srcH; i++) {
            for (int j = 0; j < srcW; j++) {
                grid[i][j] = rawData[i * srcW + j];
            }
        }
        return grid;
    }


    /**
     * 统计黑色像素点个数，以默认参数再经过自适应二值化处理
     */
    public static int countBlackPixelsDefault(Mat src) {
        // Uses a 55-pixel neighbourhood with an offset of 3.
        return countBlackPixels(src, 55, 3);
    }

    public static int countBlackPixels(Mat src, int blockSize, double constant) {
        // The full-image rect is built before src is changed. With srcW and srcH equal to the
        // image size, growRegion makes a single scan, so the result is the number of pixels that
        // are 0 after binarization.
        Rect rect = new Rect(0, 0, src.width(), src.height());
        // src is converted to gray and binarized in place, so the caller's image is replaced by
        // the binary result.
        if (src.channels() != 1)
            Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY, 1);
        adaptiveBinarize(src, src, blockSize, constant);

        int[][] grid = toGrid(src);
        List<Point> keys = growRegion(grid, 0, rect, src.width(), src.height(), 0);
        return keys.size();
    }

    /**
     * 判断线条是否连续
     *
     * @param mat 灰色图像
     */
    public static boolean isContinuous(Mat mat) {
        // toRowGrid also converts mat to 8-bit gray in place. growRegion over the full image
        // returns every zero pixel.
        int[][] grid = ImageUtils2.toRowGrid(mat);
        List<Point> points = ImageUtils2.growRegion(grid, 0, new Rect(0, 0, mat.width(), mat.height()), mat.width(), mat.height(), 0);
        Collections.sort(points, new PointYDiffComparator());
        int marks = 0;
        // In each row, the zero pixels are taken in list order, and every step of more than one
        // column between consecutive ones counts as a gap. Three or more gaps across the whole
        // image count the line as broken. A row whose points come in x order 2, 3, 7, 9 adds two
        // gaps.
        for (int y = 0; y < mat.height(); y++) {
            // 把这一层的点抽取出来
            List<Point> currentPoints = new ArrayList<>();
            // Each row rescans the whole point list, so the work grows with rows times points.
            for (int i = 0; i < points.size(); i++) {
                if (points.get(i).y == y) currentPoints.add(points.get(i));
            }

            if (currentPoints.size() > 0) {
                for (int i = 0; i < currentPoints.size() - 1; i++) {
                    Point current = currentPoints.get(i);
                    Point next = currentPoints.get(i + 1);
                    double diff = next.x - current.x;
                    if (diff > 1) marks++;
                }
            }
        }
        if (marks >= 3)     return false;
        return true;
    }

}
