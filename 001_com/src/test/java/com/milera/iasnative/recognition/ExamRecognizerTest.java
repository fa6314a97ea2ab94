/*
 * Feeds the sample scan to ExamRecognizer.recognizeCard, with the card description placed in the
 * static cardInfoCache under 8001 and wrapped as data.cardCode. Status 0 is expected for a card
 * that is read and 7 for one rejected as blurry. The blur statistics are static, so the second
 * test saves them and restores them.
 */
package com.milera.iasnative.recognition;

import static org.junit.Assert.assertEquals;

import com.milera.iasnative.impl.ImageProcessorImpl;
import com.milera.iasnative.impl.NativeLibLoader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.highgui.Highgui;

/** Card recognitions of the sample card's scan, its description as the exam server answers it. */
public class ExamRecognizerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void load() throws Exception {
        new NativeLibLoader().loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
        String description = new String(Files.readAllBytes(new File(RecognitionTest.CARDS, "8001.json").toPath()), StandardCharsets.UTF_8);
        // The key matches the first number of the card text set in recognizer().
        ExamRecognizer.cardInfoCache.put(8001, new JSONObject().put("data", new JSONObject().put("cardCode", description)));
    }

    ExamRecognizer recognizer() {
        // Each call builds a new recognizer with the temporary save path, so the blur test's ten
        // reads share only the static fields.
        ExamRecognizer recognizer = new ExamRecognizer(new ImageProcessorImpl(), null, "s", null, 1, new NativeLibLoader());
        recognizer.setCardText("[8001,1]");
        recognizer.setSavePath(tmp.getRoot().getPath() + "/");
        return recognizer;
    }

    static Mat scan() {
        return Highgui.imread(new File(RecognitionTest.CARDS, "8001-scan.jpg").getPath());
    }

    @Test
    public void oneRecognizerReadsOneCardAfterAnother() {
        ExamRecognizer recognizer = recognizer();
        assertEquals(0, recognizer.recognizeCard(scan(), null).status);
        assertEquals(0, recognizer.recognizeCard(scan(), null).status);
    }

    @Test
    public void aCardIsReadAgainAfterNineRejectedAsBlurry() {
        double mean = ExamRecognizer.meanBlurry;
        int count = ExamRecognizer.blurryCount;
        int failed = ExamRecognizer.failedBlurryCount;
        try {
            // the mean of far sharper cards than this one, which is therefore rejected, nine times
            ExamRecognizer.meanBlurry = 5000;
            // The counter is reset so the nine rejections below are counted from zero; the tenth
            // call is expected to pass even with the raised mean.
            ExamRecognizer.failedBlurryCount = 0;
            for (int i = 0; i < 9; i++) {
                assertEquals(7, recognizer().recognizeCard(scan(), null).status);
            }
            assertEquals(0, recognizer().recognizeCard(scan(), null).status);
        } finally {
            // All three statics are restored even when an assertion fails, so the raised threshold
            // does not reach other tests.
            ExamRecognizer.meanBlurry = mean;
            ExamRecognizer.blurryCount = count;
            ExamRecognizer.failedBlurryCount = failed;
        }
    }
}
