/*
 * Contract for reading model bytes, loading native libraries and choosing a worker thread count.
 */
package com.milera.iasnative.api;

public interface NativeBackend {
	byte[] readModelBytes();

	void loadNativeLibrary(String libName);

	int getThreadCount();
}
