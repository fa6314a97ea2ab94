/*
 * Empties a directory tree but keeps the top directory: each subdirectory is emptied before its
 * delete, since File.delete removes only empty directories; a missing path or plain file is
 * ignored.
 */
package com.milera.ias.java.util;

import java.io.File;

public class FileUtils {

    /**
     * 清空目录：删除目录下的所有文件和子目录，目录本身保留
     */
    public static void deleteFiles(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteFiles(file.getPath());
            }
            file.delete();
        }
    }
}
