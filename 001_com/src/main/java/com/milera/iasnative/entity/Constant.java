/*
 * Device-type codes: 1 phone, 2 DEVICE_GPY, 3 scanner.
 */
package com.milera.iasnative.entity;

public class Constant {
    public static final int DEVICE_PHONE = 1; //手机
    public static final int DEVICE_GPY = 2;
    public static final int DEVICE_SCANNER = 3;  //扫描仪
}
