package com.milera.iasnative.entity;

import java.util.List;

public class Exercise {   //大题
    public int id;
    public int type;      //题目类型 1单选或多选 2填空或主观
    public String num = "0"; //题号
    public List<Item> item;  //小题
    /**
     * item has no default and stays null unless set, while itemCount defaults to 1.
     */
    public int itemCount = 1;
}
