/*
 * Runs ChoiceRecognizer on the sample card's scan with a changed choice group that has a fill-in
 * item inserted ahead of the real choices. It does this under both layout orders and compares each
 * item's read options with the expected-answer JSON. OmrRecognizerTest reuses both helpers for its
 * own recognizeChoice.
 */
package com.milera.iasnative.recognition;

import static org.junit.Assert.assertEquals;

import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.impl.NativeLibLoader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.highgui.Highgui;

public class ChoiceRecognizerTest {

    @BeforeClass
    public static void load() {
        new NativeLibLoader().loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    /**
     * The sample card's choice group with a fill-in item ahead of its choices, laid out as columns
     * (orderType 1) or item by item (orderType 2, each item at its own column).
     */
    static Choice choiceWithFillIn(int orderType) throws Exception {
        // sampleCard parses the description afresh on each call, so changing this Choice does not
        // leak into other tests.
        Choice choice = RecognitionTest.sampleCard().choices.get(0);
        choice.orderType = orderType;
        for (Exercise exercise : choice.exercise) {
            for (Item item : exercise.item) {
                // Items 1-5 get column 1, items 6-10 column 5 and items 11-15 column 9: (num - 1)
                // / 5 picks the group of five, and each group sits four columns further on.
                item.col = 1 + (Integer.parseInt(item.num) - 1) / 5 * 4;
            }
        }
        Item fillIn = new Item();
        fillIn.type = 2;
        fillIn.num = "0";
        fillIn.optionsIDs.add(1);
        choice.exercise.get(0).item.add(0, fillIn);
        return choice;
    }

    /** Each item's marks as the expected answers say, and none on the fill-in item. */
    static void assertAnswers(List<Exam.ExerciseAnswer> exercises) throws Exception {
        JSONObject answers = new JSONObject(new String(Files.readAllBytes(new File(RecognitionTest.CARDS, "8001-expected.json").toPath()),
                StandardCharsets.UTF_8)).getJSONObject("answers");
        int read = 0;
        for (Exam.ExerciseAnswer exercise : exercises) {
            for (Exam.ItemAnswer item : exercise.items) {
                // Items missing from the answers object, such as the fill-in item numbered "0",
                // must read as no marks.
                String expected = answers.has(item.num) ? answers.getJSONObject(item.num).getJSONArray("option").toString() : "[]";
                // Spaces are stripped so that a Java list printed as "[1, 2]" compares with the
                // JSON array text "[1,2]".
                assertEquals(item.num, expected, item.option.toString().replace(" ", ""));
                read++;
            }
        }
        // The count includes the inserted fill-in item and guards against items being dropped or
        // read twice.
        assertEquals(16, read);
    }

    @Test
    public void aFillInItemInAChoiceGroupTakesNoOtherItemsMarks() throws Exception {
        Mat scan = Highgui.imread(new File(RecognitionTest.CARDS, "8001-scan.jpg").getPath());
        for (int orderType = 1; orderType <= 2; orderType++) {
            assertAnswers(new ChoiceRecognizer().recognize(scan, choiceWithFillIn(orderType)));
        }
    }
}
