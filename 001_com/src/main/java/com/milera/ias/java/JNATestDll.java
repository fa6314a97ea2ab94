/*
 * Declares functions of a native library, which JNA binds by matching method names to exported
 * functions.
 */
package com.milera.ias.java;

import com.sun.jna.Library;

public interface JNATestDll extends Library {

	public int InitGPY();
	
	public String SaveIMG();

	public int Close();

	public int Hide();

	public int Show();
	
	public int DevState();
	
	public String GetFriendlyName(int index, int size);
}
