package com.milera.iasnative.entity;

import org.opencv.core.Point;
import org.opencv.core.Rect;

public class Option {
    public Rect rect;        //选项矩形位置
    public int area;       //填涂的面积
    public Point center; //选项矩形的中点
    public int[][] originalPix = null; //选项的原始图片
    /**
     * ChoiceResult falls back to this flag when no option reaches the fill thresholds.
     */
    public boolean isReflect = false;  //是否反光  极亮
    public boolean isFill = false;  //是否填涂的

    public int pixMean = 0; //选项矩形区域内像素平均值
    public int lightArea; //极亮值区域
    public int darkArea;  //极暗值区域

    public int centerArea;  //选项中间区
    public int bigCenterArea; //中心大一圈 区域

    public int leftBlackMin = 0;  //中间左区横向计算  连续黑色块
    public int rightBlackMin = 0;  //中间右区横向计算

    /**
     * Only area, rect and center are set here. The pixel statistics and flags keep 0, false or
     * null until assigned.
     */
    public Option(int area, Rect rect, Point center) {
        this.area = area;
        this.rect = rect;
        this.center = center;
    }

}
