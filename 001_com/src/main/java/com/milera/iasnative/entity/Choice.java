package com.milera.iasnative.entity;

import org.opencv.core.Rect;

/**
 * Built from type 1 card entries that have blockPiecesRect, adding the choice group geometry to Topic.
 */
public class Choice extends Topic {   //选择题组
    public Rect rect;              //选择题区域
    public Rect blockPiecesRect;   //定位块区域 相对rect
    public int optionCount;        //定位块数量 即一行的选项列数
    public int orderType;          //排列方式
    public int itemCount;          //一行的小题数
    public int total;              //小题总数
    public int groupItemCount;     //每组的小题数
    public int optionVSpace;       //选项纵向间距
    public int optionHSpace;       //选项横向间距
    public int groupVSpace;        //组间纵向间距
    public int blockPieceOptionSpace; //定位块与第一个选项的间距
}
