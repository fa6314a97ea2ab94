/*
 * Starts a background thread that deletes the files in a tempFile directory, then ends the JVM
 * with status 0 whether or not that directory existed.
 */
package com.milera.ias;

import com.milera.ias.java.util.FileUtils;

import java.io.File;

public class Main {

    public static void main(String[] args) {
        work();
    }

    public static void work() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Relative path, so it resolves against the process's working directory.
                String dirPath = "tempFile/";
                File dir = new File(dirPath);
                if(!dir.exists()) {
                    System.exit(0);
                    return;
                }
                //删除临时目录中的文件
                FileUtils.deleteFiles(dirPath);
                // Exits with 0 here too, so a caller sees the same status as when the directory
                // was missing.
                System.exit(0);

            }
        }).start();

    }
}
