package com.milera.iasnative.recognition;

import com.milera.iasnative.impl.ImageProcessorImpl;
import com.milera.iasnative.impl.NativeLibLoader;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.highgui.Highgui;

public class OmrRecognizerTest {

    @BeforeClass
    public static void load() {
        new NativeLibLoader().loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    @Test
    public void aFillInItemInAChoiceGroupTakesNoOtherItemsMarks() throws Exception {
        Mat scan = Highgui.imread(new File(RecognitionTest.CARDS, "8001-scan.jpg").getPath());
        for (int orderType = 1; orderType <= 2; orderType++) {
            OmrRecognizer recognizer = new OmrRecognizer(new ImageProcessorImpl(), null, null);
            ChoiceRecognizerTest.assertAnswers(recognizer.recognizeChoice(scan, ChoiceRecognizerTest.choiceWithFillIn(orderType)));
        }
    }
}
