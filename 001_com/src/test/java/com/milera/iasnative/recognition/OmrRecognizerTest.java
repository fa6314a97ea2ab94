/*
 * Tests OmrRecognizer, built with null for its second argument and its executor, on the sample
 * scan and on drawn images. The cases are a fill-in item in a choice group, a lightly filled
 * option in a row, and a student-ID grid whose timing blocks are faint.
 */
package com.milera.iasnative.recognition;

import static org.junit.Assert.assertEquals;

import com.milera.iasnative.entity.StudentIDInfo;
import com.milera.iasnative.impl.ImageProcessorImpl;
import com.milera.iasnative.impl.NativeLibLoader;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.highgui.Highgui;

public class OmrRecognizerTest {

    @BeforeClass
    public static void load() {
        new NativeLibLoader().loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    static OmrRecognizer recognizer() {
        return new OmrRecognizer(new ImageProcessorImpl(), null, null);
    }

    @Test
    public void aFillInItemInAChoiceGroupTakesNoOtherItemsMarks() throws Exception {
        Mat scan = Highgui.imread(new File(RecognitionTest.CARDS, "8001-scan.jpg").getPath());
        for (int orderType = 1; orderType <= 2; orderType++) {
            // Makes the same check as ChoiceRecognizerTest, through OmrRecognizer's own entry
            // point.
            ChoiceRecognizerTest.assertAnswers(recognizer().recognizeChoice(scan, ChoiceRecognizerTest.choiceWithFillIn(orderType)));
        }
    }

    @Test
    public void aLightMarkMissedAtFirstIsReadByTheRetry() {
        // four 20x15 options side by side in a frame, the second filled lightly
        Mat row = new Mat(40, 120, CvType.CV_8UC3, new Scalar(240, 240, 240));
        Core.rectangle(row, new Point(8, 10), new Point(88, 25), new Scalar(0, 0, 0), 1);
        // A fill of 210 on a 240 background is only 30 levels darker, a weak mark. The frame spans
        // x 8-88, four 20-pixel options, so the fill at x 30-46 lies inside the second slot
        // (28-48).
        Core.rectangle(row, new Point(30, 12), new Point(46, 23), new Scalar(210, 210, 210), -1);
        // The expected result is [1], the second option counted from 0.
        assertEquals(Arrays.asList(1), recognizer().recognizeOptionRow(row, 20, 15, 4, 1));
    }

    static void box(Mat page, int cx, int cy, int grey) {
        // Each box is 24x16 around (cx, cy), since both corners are inclusive, which matches
        // optionWidth and optionHeight below.
        Core.rectangle(page, new Point(cx - 12, cy - 8), new Point(cx + 11, cy + 7), new Scalar(grey, grey, grey), -1);
    }

    @Test
    public void faintTimingBlocksUnderAnIdGridAreFoundAgain() {
        // a three-digit ID grid on grey paper, its row of ten timing blocks printed faintly, 3 0 5 filled
        Mat page = new Mat(300, 500, CvType.CV_8UC3, new Scalar(230, 230, 230));
        for (int j = 0; j < 10; j++) {
            // Ten timing blocks sit at x 50 to 410, 40 apart, on row 250; at grey 220 on paper of
            // 230 they are barely visible.
            box(page, 50 + 40 * j, 250, 220);
        }
        // The filled boxes lie at x 170 = column (170 - 50) / 40 = 3, x 50 = column 0 and x 250 =
        // column 5, in rows 158, 188 and 218 from top to bottom, giving "305".
        box(page, 170, 158, 0);
        box(page, 50, 188, 0);
        box(page, 250, 218, 0);
        StudentIDInfo id = new StudentIDInfo();
        id.total = 3;
        id.rect = new Rect(10, 10, 480, 280);
        id.blockPiecesRect = new Rect(20, 225, 420, 45);
        id.optionWidth = 24;
        id.optionHeight = 16;
        id.optionVSpace = 14;
        id.optionHSpace = 16;
        id.blockPieceOptionSpace = 16;
        assertEquals("305", recognizer().recognizeStudentIdV1(page, id));
    }
}
