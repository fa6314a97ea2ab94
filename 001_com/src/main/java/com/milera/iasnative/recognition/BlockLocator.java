/*
 * Finds fixed-size dark blocks in an image. findRects grays, blurs and adaptively binarizes a
 * copy, turns it into a 0/1 grid with ImageUtils2.toColumnGrid, and hands the grid to
 * findRectsInMap. findRectsInMap walks the grid and outlines each candidate with borderPoints. It
 * keeps a candidate when filterBlankPoints finds more than 85% of that outline at 0.
 */
package com.milera.iasnative.recognition;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 黑色色块定位器
 *
 * 原理：
 * 1. 灰度 → 均值模糊 → 自适应阈值二值化
 * 2. 转为二维0/1数组后逐行扫描，边框上大部分为0的矩形视为色块
 */
public class BlockLocator {

    /**
     * Replaced by every findRects call with the binarized copy, converted to 4 channels; it is
     * null until the first call.
     */
    public Mat workImage;

    /**
     * 在图片中查找黑色色块区域
     * @param image 输入图片 (BGR或灰度)
     * @param blockSize 色块尺寸
     * @param minBlocks 色块数量
     * @return 找到的色块列表
     */
    public List<Rect> findRects(Mat image, Size blockSize, int minBlocks) {
        List<Rect> result = new ArrayList<>();
        // Cloned so the in-place gray, blur and binarize steps leave the caller's image unchanged.
        Mat gray = image.clone();

        // 灰度化
        if (image.channels() != 1) {
            ImageUtils2.convertChannels(gray, gray, 1);
        }
        Imgproc.blur(gray, gray, new Size(2, 2));
        ImageUtils2.adaptiveBinarize(gray, gray,45, 4);
        // 转为二维0/1数组
        int[][] map = ImageUtils2.toColumnGrid(gray);
        workImage = gray;
        // Converts in place, so the grid must be taken beforehand; it reflects the single-channel
        // binarized data, not this 4-channel result.
        Imgproc.cvtColor(workImage, workImage, Imgproc.COLOR_GRAY2BGRA, 4);

        return findRectsInMap(map, blockSize, minBlocks);
    }


    /**
     * 在0/1网格中扫描色块，每行找到一个色块后跳过其宽度
     */
    public List<Rect> findRectsInMap(int[][] fullMap,Size blockSize, int minBlocks) {
        List<Rect> result = new ArrayList<>();
        int mapH = fullMap.length;
        // A grid with no rows throws ArrayIndexOutOfBoundsException here.
        int mapW = fullMap[0].length;
        int blockWW = (int)blockSize.width;
        int blockWH = (int)blockSize.height;
        int pass=1;
        // 扫描所有可能的 blockWW×blockWH 矩形
        for (int pdx = 0; pdx < mapH; pdx+=pass) {
            for (int pdy = 0; pdy < mapW; pdy+=pass) {
                // A candidate needs 0 at its start cell and at the cell blockWH further along the
                // second index; the break stops the row before that second lookup would leave the
                // grid.
                if (fullMap[pdx][pdy] != 0)continue;
                if ((pdy + blockWH) >= mapW )break;
                if (fullMap[pdx][pdy+blockWH] != 0)continue;
                List<Point> test = borderPoints(pdx, pdy, blockWW, blockWH);
                // 边框上超过85%的点为0
                float percent = filterBlankPoints(fullMap, test).size()*1.0f / test.size();
                if (percent <=0.85){
                    continue;
                }
                result.add(new Rect(pdx, pdy, blockWW, blockWH));
               // After a hit the row ends, and the first index advances by blockWW plus the loop's
               // 1, or by 3 more when the list has just reached minBlocks-1 entries; minBlocks
               // never stops the scan.
               if (result.size()==(minBlocks-1)){
                   pdx+= blockWW + 3;
               }else {
                   pdx+= blockWW ;
               }
                break;
            }
        }

        return result;
    }

    /**
     * 保留落在网格内且值为0的点
     */
    public List<Point> filterBlankPoints(int[][] grid,List<Point> border) {
        int gridRows = grid.length;
        int gridCols = grid[0].length;
        List<Point> blankPoints = new ArrayList<>();
        for (int ti = 0; ti < border.size(); ti++) {
            Point tp = border.get(ti);
            if (tp.x < gridRows && tp.y < gridCols && grid[(int) tp.x][(int) tp.y] == 0) {
                blankPoints.add(tp);
            }
        }
        return blankPoints;
    }

    /**
     * Returns 2*width+2*height points, e.g. 14 for 4x3; the right and bottom edges sit one step
     * past the block, at startX+width and startY+height.
     */
    public List<Point> borderPoints(int startX, int startY, int width, int height) {
        List<Point> borderPoints = new ArrayList<>();

        // 顶边：从左到右
        for (int x = 0; x < width; x++) { borderPoints.add(new Point((startX + x), startY)); }

        // 右边：从上到下
        for (int y = 0; y < height; y++) {borderPoints.add(new Point((startX + width), (startY + y)));}

        // 底边：从左到右
        for (int x = 0; x < width; x++) {borderPoints.add(new Point((startX + x), (startY + height)));}

        // 左边：从上到下
        for (int y = 0; y < height; y++) {borderPoints.add(new Point(startX, (startY + y)));}

        return borderPoints;
    }

}
