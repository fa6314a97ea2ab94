/*
 * Writes one answer-region crop using the pageScale and image processor of the OmrRecognizer
 * reached through answerRecognizer; unlike the card task it records no timing.
 */
package com.milera.iasnative.recognition;

import java.io.File;

import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * Saves one cropped answer region as a grayscale JPEG and retries until the file exists or the
 * thread is interrupted.
 */
class ExerciseImageSaveTask implements Runnable {
    final Mat image;
    final String root;
    final String file;
    final AnswerRecognizer answerRecognizer;

    ExerciseImageSaveTask(AnswerRecognizer answerRecognizer, Mat image, String root, String file) {
        this.answerRecognizer = answerRecognizer;
        this.image = image;
        this.root = root;
        this.file = file;
    }

    @Override
    public void run() {
        // Cloning happens only when the task runs, so the crop passed in must stay valid until
        // then; the clone is released at the end.
        Mat copy = this.image.clone();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ImageUtils2.convertChannels(copy, copy, 1);
        // After conversion to one channel, intensities are stretched to 0..210.
        Core.normalize(copy, copy, 0, 210, Core.NORM_MINMAX);
        File f = new File(this.root+this.file);
        int quality = this.answerRecognizer.omrRecognizer.pageScale == 3?70:80;
        int count = 0;
        this.answerRecognizer.omrRecognizer.imageProcessor.saveImage(copy, f, quality);
        // At most 3000 retries 200 ms apart, about 600 seconds, each rebuilding the File.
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
                f = new File(this.root+this.file);
                this.answerRecognizer.omrRecognizer.imageProcessor.saveImage(copy, f, quality);
            }else
                break;
        }
        copy.release();
    }
}
