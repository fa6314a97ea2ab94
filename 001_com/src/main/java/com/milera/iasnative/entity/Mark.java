/*
 * Size, rectangle and expected count of a black marking dash.
 */
package com.milera.iasnative.entity;

import org.opencv.core.Rect;

/**
 * 涂色标记点 一个黑色短横线
 */

public class Mark {
    public int width;
    public int height;
    public int total; //黑色点的希望总数
    public Rect rect;
}
