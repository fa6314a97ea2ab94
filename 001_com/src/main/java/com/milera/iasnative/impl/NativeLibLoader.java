/*
 * Backs NativeBackend for desktop runs. It reads a model graph file from ./data/model and loads a
 * native library by absolute path, chosen from the OS, the CPU architecture and whether the
 * classes come from a jar. It also reports a thread count that is fixed when the class is
 * initialized.
 */
package com.milera.iasnative.impl;

import com.milera.ias.java.http.HttpServer;
import com.milera.iasnative.api.NativeBackend;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class NativeLibLoader implements NativeBackend {
	/**
	 * Computed once when the class loads; it is public and non-final, so other code can change it
	 * later.
	 */
	public static int threadCount = computeThreadCount();

	@Override
	public byte[] readModelBytes() {
		// The path is relative to the working directory; an IOException is printed and null is
		// returned.
		String modelPath = "./data/model/mnist_model_graph.pb";
		try {
			return Files.readAllBytes(Paths.get(modelPath));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void loadNativeLibrary(String libName) {
		// The resource URL starts with jar: when HttpServer.class is loaded from a jar.
		String classPath = HttpServer.class.getResource("HttpServer.class").toString();
		System.out.println("classPath=" + classPath);
		String userDir = System.getProperty("user.dir");
		System.out.println("user.dir=" + userDir);
		String os = System.getProperties().getProperty("os.name").toLowerCase();
		// Outside a jar the libraries are taken from the build directory
		if (!classPath.startsWith("jar:")) {
			if (os.startsWith("mac")) {
				System.load(userDir + "/build/nativeLib/mac/lib" + libName + ".dylib");
			} else if (os.startsWith("win")) {
				String arch = System.getProperty("os.arch").toLowerCase();
				System.out.println("arch=" + arch);
				if (arch.contains("64")) {
					System.load(userDir + "/build/nativeLib/win/x64/" + libName + ".dll");
				} else {
					System.load(userDir + "/build/nativeLib/win/x86/" + libName + ".dll");
				}
			} else {
				System.load(userDir + "/build/nativeLib/linux/lib" + libName + ".so");
			}
			return;
		}
		System.out.println("os=" + os);
		// Jar runs look under user.dir/nativeLib. On Windows a flat win/<name>.dll takes
		// precedence over the x64/x86 subfolders; e.g. a 64-bit os.arch with no flat file loads
		// nativeLib/win/x64/<name>.dll. System.load throws UnsatisfiedLinkError if the file is
		// absent.
		if (!userDir.endsWith(File.separator)) {
			userDir += File.separator;
		}
		String libPath;
		if (os.startsWith("mac")) {
			System.out.println("mac");
			libPath = userDir + "nativeLib/mac/lib" + libName + ".dylib";
		} else if (os.startsWith("win")) {
			String arch = System.getProperty("os.arch").toLowerCase();
			System.out.println("arch=" + arch);
			libPath = userDir + "nativeLib/win/" + libName + ".dll";
			if (!new File(libPath).exists()) {
				if (arch.contains("64")) {
					libPath = userDir + "nativeLib/win/x64/" + libName + ".dll";
				} else {
					libPath = userDir + "nativeLib/win/x86/" + libName + ".dll";
				}
			}
		} else {
			libPath = userDir + "nativeLib/linux/lib" + libName + ".so";
		}
		System.out.println(libPath);
		System.load(libPath);
	}

	@Override
	public int getThreadCount() {
		return threadCount;
	}

	/**
	 * Maps 4 cores to 3, 8 to 6, 2 to 2 and any other count to cores minus one, so 16 cores give
	 * 15 and a single core gives 0.
	 */
	private static int computeThreadCount() {
		int cores = Runtime.getRuntime().availableProcessors();
		int threadCount;
		if (cores == 4) {
			threadCount = 3;
		} else if (cores == 8) {
			threadCount = 6;
		} else if (cores == 2) {
			threadCount = 2;
		} else {
			threadCount = cores - 1;
		}
		return threadCount;
	}
}
