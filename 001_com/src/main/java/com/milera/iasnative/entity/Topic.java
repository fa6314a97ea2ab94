/*
 * A card question block with a type, a 25 by 15 default option size, and its exercises.
 */
package com.milera.iasnative.entity;

import java.util.List;

public class Topic {
    public int id;
    public int type;  //题目类型
    public int optionWidth = 25;
    public int optionHeight = 15;
    public List<Exercise> exercise;
}
