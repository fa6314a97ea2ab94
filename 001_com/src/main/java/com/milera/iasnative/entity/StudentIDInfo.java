package com.milera.iasnative.entity;

import org.opencv.core.Rect;

//学号区域
public class StudentIDInfo {
    public int type;               //0 填涂学号
    public Rect rect;              //学号区域
    public Rect blockPiecesRect;   //定位块区域 相对rect
    public int total;              //学号位数
    public int optionWidth;
    public int optionHeight;
    public int optionVSpace;       //选项纵向间距
    public int optionHSpace;       //选项横向间距
    public int blockPieceOptionSpace; //定位块与第一个选项的间距
}
