package com.milera.iasnative.recognition;

import java.io.File;

/**
 * Converts recognizer.image in place, then saves it at quality 90. It retries every 100 ms, up to
 * 1000 times (about 100 s), until the file exists or the thread is interrupted.
 */
class CardSaveTask implements Runnable {
    final File file;
    final ExamRecognizer recognizer;

    CardSaveTask(ExamRecognizer recognizer, File file) {
        this.recognizer = recognizer;
        this.file = file;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        ImageUtils2.convertChannels(recognizer.image, recognizer.image, 1);
        recognizer.imageProcessor.saveImage(recognizer.image, this.file, 90);
        int count = 0;
        while(count<1000 && !file.exists()){
            count++;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // cancelled: keep the interrupt and stop retrying
                Thread.currentThread().interrupt();
                break;
            }
            if(!file.exists()){
                recognizer.imageProcessor.saveImage(recognizer.image, this.file, 90);
            }else
                break;
        }
        long end = System.currentTimeMillis();
        System.out.println("保存答题卡图片时间:"+(end-start));
        // The recognizer is released when this task finishes, so it must not be used after the
        // task is submitted.
        recognizer.release();
    }
}
