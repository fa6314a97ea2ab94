/*
 * A plain total and order pair for one subjective sub-item.
 */
package com.milera.iasnative.entity;

//主观题  小题
public class SubjectItem {
    public int total;
    public int order;
}
