/*
 * Wraps one item's recognition as a Callable, so an executor can run it and return that item's
 * answer. The task keeps its five inputs and passes four of them unchanged to the recognizer when
 * call runs.
 */
package com.milera.iasnative.entity;

import com.milera.iasnative.recognition.OmrRecognizer;

import java.util.concurrent.Callable;

import org.opencv.core.Mat;

public class CallableAnsyTask implements Callable<Exam.ItemAnswer> {

    private Mat image;
    private Exercise exercise;
    private OmrRecognizer recognizer;
    private Exam.ItemAnswer itemAnswer;
    private Mark mark;

    public CallableAnsyTask(Mat image, Exercise exercise, Exam.ItemAnswer itemAnswer, Mark mark, OmrRecognizer recognizer) {
        this.image = image;
        this.exercise = exercise;
        this.itemAnswer = itemAnswer;
        this.mark = mark;
        this.recognizer = recognizer;
    }

    @Override
    public Exam.ItemAnswer call() {
        return recognizer.recognizeItemScore(image,exercise, itemAnswer,mark);
    }
}
