/*
 * JNA binding for a native library that exports initSession and predict.
 */
package com.milera.ias.java;

import com.sun.jna.Library;

public interface OpenCvDll extends Library {

	public int predict(String fileName);

	public int initSession(String model, String weights);
	
}
