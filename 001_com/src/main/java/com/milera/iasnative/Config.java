/*
 * Holds process-wide settings as static fields, filled in field order when the class loads. The
 * temp folder is created relative to the working directory, and the blur threshold and jar flag
 * depend on whether this class was loaded from a jar.
 */
package com.milera.iasnative;

import java.io.File;
import java.net.URL;

public class Config {
	public static int runMode = 2;
	public static String uploadUrl = "http://files.example/upfile.php";
	public static String serverUrl = "http://api.example/server.php";

	public static String tempDir = ensureTempDir();
	/**
	 * This runs after runMode is set, so with the default of 2 a jar launch gives 80 and a non-jar
	 * launch gives 5.
	 */
	public static int minBlurry = computeMinBlurry();

	public static boolean runningFromJar = isRunningFromJar();
	public static int maxFileSize = 10000000;

	private static String ensureTempDir(){
		String tempDir = "tempFile/";
		File folder = new File(tempDir);
		if(!folder.exists()){
			folder.mkdirs();
		}
		return tempDir;
	}

	private static int computeMinBlurry(){
		int blurry = 5;
		URL location = Config.class.getResource("Config.class");
		if(location.toString().startsWith("jar:")){
			if(Config.runMode == 3){
				blurry = 20;
			}else{
				blurry = 80;
			}
		}

		System.out.println("minBlurry="+blurry);
		return blurry;
	}

	private static boolean isRunningFromJar(){
		URL location = Config.class.getResource("Config.class");
		return location.toString().startsWith("jar:");
	}

}
