/*
 * Entry point that calls HttpUtils.get once, then prints "main".
 */
package com.milera.ias.java;

import com.milera.ias.java.util.HttpUtils;

public class Main {
	public static void main(String[] args) {
		HttpUtils.get();
		System.out.println("main");
	}
}
