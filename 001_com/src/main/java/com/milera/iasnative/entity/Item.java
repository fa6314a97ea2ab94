/*
 * Describes one sub-question: its position, option rectangles and IDs, marking dash, subjective
 * block IDs and score. The lists start empty, except subjectivesInfo, which stays null until set.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Rect;

public class Item {     //小题
    public int id;        //小题ID
    public int type;      //试题类型 1单选或多选 2填空
    public int col;
    public int row;       //行号
    public Rect rect;     //有选项的矩形
    public List<Integer> subjectives = new ArrayList<>();        //主观题块ID列表
    public int optionsnum = 4;             //选项数量，即横线的数量
    public List<Integer> optionsIDs = new ArrayList<>();
    public List<Rect> rects = new ArrayList<>();   //选项矩形 如果是选择题

    public Mark mark;
    public String num = "0"; //题号

    public List<SubjectItem> subjectivesInfo;
    public double score;
}
