package com.milera.ias.java.test;

import com.milera.iasnative.impl.OpenCvDigitRecognizer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TestPredict {
	
	public void testDir(String path) {
		OpenCvDigitRecognizer r = OpenCvDigitRecognizer.getInstance();
		File dir = new File(path);
		int num = 0;
		int success = 0;
		List<File> files = getFiles(dir);
		for(int i=0; i<files.size(); i++) {
			// The match is case-sensitive and on the whole path, so "x.BMP" is skipped and only
			// files whose path ends in lowercase "bmp" are counted, in a folder whose name ends in
			// their digit.
			if(!files.get(i).getAbsolutePath().endsWith("bmp") || !files.get(i).getParent().matches(".*\\d")) {
				continue;
			}
			int result = r.predictFile(files.get(i).getAbsolutePath());
			num ++;
			// the expected digit is the last character of the parent directory name
			String parent = files.get(i).getParent();
			String rightResult = parent.substring(parent.length() - 1);
			int rightNum = Integer.parseInt(rightResult);
			if(result == rightNum) {
				success ++;
			}
			
		}
		System.out.println("数量:" + num);
		System.out.println("成功:" + success);
		// With no bmp files num is 0, so the float division prints NaN.
		System.out.println("准确率:" + (float)success * 1/num);
	}
	
	/**
	 * Recurses into every subdirectory; a plain file comes back as a one-element list.
	 */
	public List<File> getFiles(File file) {
		List<File> files = new ArrayList<File>();
		if(file.isDirectory()) {
			File[] children = file.listFiles();
			System.out.println(children.length);
			for(File f : children) {
				if(f.isFile()) {
					files.add(f);
				} else {
					files.addAll(getFiles(f));
				}
			}
		} else {
			files.add(file);
		}
		
		return files;
	}

}
