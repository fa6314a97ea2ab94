/*
 * Writes a snapshot of the recognizer's card image and adds the elapsed time, including the first
 * 200 ms wait, to the recognizer's imageSaveTime.
 */
package com.milera.iasnative.recognition;

import java.io.File;

import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * Saves the card image as a grayscale JPEG on an executor thread. It retries every 200 ms, up to
 * 3000 times, until the file exists or the thread is interrupted.
 */
class CardImageSaveTask implements Runnable {
    final Mat image;
    final String root;
    final String file;
    final OmrRecognizer omrRecognizer;

    CardImageSaveTask(OmrRecognizer omrRecognizer, Mat image, String root, String file) {
        this.omrRecognizer = omrRecognizer;
        this.image = image;
        this.root = root;
        this.file = file;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        // The clone is taken only when the task runs, so the caller must keep image unreleased
        // until then.
        Mat copy = this.image.clone();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ImageUtils2.convertChannels(copy, copy, 1);
        // Pixel values are stretched to 0..210, so the lightest pixel is written as 210 rather
        // than 255.
        Core.normalize(copy, copy, 0, 210, Core.NORM_MINMAX);
        File f = new File(this.root+this.file);
        int quality = this.omrRecognizer.pageScale == 3?70:80;
        int count = 0;
        this.omrRecognizer.imageProcessor.saveImage(copy, f, quality);
        while(count<3000 && !f.exists()){
            count++;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // cancelled: keep the interrupt and stop retrying
                Thread.currentThread().interrupt();
                break;
            }
            if(!f.exists()){
                // Each retry rebuilds the File from the same path and writes again.
                f = new File(this.root+this.file);
                this.omrRecognizer.imageProcessor.saveImage(copy, f, quality);
            }else
                break;
        }
        copy.release();
        long end = System.currentTimeMillis();
        // imageSaveTime is shared by every task of the recognizer and is updated from the executor
        // thread.
        this.omrRecognizer.imageSaveTime += end-start;
    }
}
