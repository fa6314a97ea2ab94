/*
 * Prints a marker, loads the OpenCV native library through TestUI, then prints a fixed double
 * times 1000.
 */
package com.milera.ias.java.test;

import org.opencv.core.Core;

public class Text {

    public static void main(String[] args) {
        System.out.println("main");

        TestUI.loadLibrary(Core.NATIVE_LIBRARY_NAME);

        Text.test();
    }

    public static void test() {
        System.out.println(3.522911526943062e-07 * 1000.0);
    }
}
