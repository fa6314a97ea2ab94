/*
 * Loads the OpenCV native library and runs one recognition test on a fixed image file with a
 * service key and URL. The work runs on the innermost of three nested threads, so main returns as
 * soon as the outermost thread starts.
 */
package com.milera.ias.java.test;

import com.milera.iasnative.impl.NativeLibLoader;

import org.opencv.core.Core;

public class TestRecognize {

	public static void main(String[] args) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
				    @Override
				    public void run() {
						new Thread(new Runnable() {
							@Override
							public void run() {
								new NativeLibLoader().loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
					            TestUtils.testRecognizeThread("F:\\test\\750625.jpg", "YOUR_APP_KEY", "http://service.example");
							}
						}).start();
				    }
				}).start();
			}
		}).start();
		
	}

}
