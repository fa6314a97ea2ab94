/*
 * Exercises recognition classes against the sample card files under CARDS: the description
 * 8001.json, a scan and a photo. It parses a card description into choices, topics and option
 * topics, cuts score digits out of a mark cell, and finds the sheet in a photo under a German
 * locale. CARDS and sampleCard are shared with the other recognition tests.
 */
package com.milera.iasnative.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.milera.iasnative.entity.CardCode;
import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.Mark;
import com.milera.iasnative.impl.ImageProcessorImpl;
import com.milera.iasnative.impl.NativeLibLoader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.highgui.Highgui;

/** The rules the card jobs rest on, through the recognition library's own classes. */
public class RecognitionTest {
    /**
     * The path is relative to the working directory, so the tests must run from the module folder.
     */
    static final File CARDS = new File("../stubs/data/cards");

    @BeforeClass
    public static void load() {
        new NativeLibLoader().loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    static CardCode sampleCard() throws Exception {
        String description = new String(Files.readAllBytes(new File(CARDS, "8001.json").toPath()), StandardCharsets.UTF_8);
        // CardCode receives an object whose cardCode field holds the description as a string, not
        // as nested JSON.
        return new CardCode(new JSONObject().put("cardCode", description));
    }

    @Test
    public void cardDescriptionSortsTopicsByKind() throws Exception {
        // Five topics of types 1, 1, 2, 3 and 9, plus an unknown top-level key, are expected to
        // parse into one choice, two topics and one option topic.
        String description = "{\"card\":{\"width\":800,\"height\":1200,\"eid\":7},\"unknown\":1,"
                + "\"codeRect\":{\"x\":600,\"y\":20,\"width\":150,\"height\":160},"
                + "\"studentID\":{\"type\":0,\"total\":6,\"rect\":{\"x\":10,\"y\":20,\"width\":300,\"height\":320},"
                + "\"blockPiecesRect\":{\"x\":258,\"y\":10,\"width\":44,\"height\":305},\"optionWidth\":24,\"optionHeight\":16},"
                + "\"topic\":[{\"type\":1,\"rect\":{\"x\":1,\"y\":2,\"width\":3,\"height\":4},\"blockPiecesRect\":{\"x\":5,\"y\":6,\"width\":7,\"height\":8},"
                + "\"optionCount\":12,\"orderType\":1,\"itemCount\":3,\"groupItemCount\":5,\"exercise\":[]},"
                + "{\"type\":1,\"exercise\":[]},{\"type\":2,\"exercise\":[]},{\"type\":3},{\"type\":9}]}";
        CardCode card = new CardCode(new JSONObject().put("cardCode", description));
        assertEquals(1, card.choices.size());
        assertEquals(2, card.topics.size());
        assertEquals(1, card.optionTopics.size());
        // The first choice keeps the fields of the detailed type-1 entry: a blockPiecesRect width
        // of 7, a rect y of 2, optionCount 12 and groupItemCount 5.
        Choice choice = card.choices.get(0);
        assertEquals(7, choice.blockPiecesRect.width);
        assertEquals(2, choice.rect.y);
        assertEquals(12, choice.optionCount);
        assertEquals(5, choice.groupItemCount);
        assertEquals(600, card.codeRect.x);
        assertEquals(6, card.studentIDInfo.total);
        assertEquals(305, card.studentIDInfo.blockPiecesRect.height);
        assertEquals(7, card.cardInfo.getInt("eid"));
    }

    @Test
    public void scoreDigitsInMarkCellsSurviveRecognizeMarks() throws Exception {
        Mark mark = sampleCard().topics.get(0).exercise.get(0).item.get(0).mark;
        Mat card = Highgui.imread(new File(CARDS, "8001-scan.jpg").getPath());
        List<Mat> digits = ItemImageSplitter.recognizeMarks(card, mark, new ImageProcessorImpl());
        // Two digits are expected from this mark cell, each 28 wide and with more than 20 non-zero
        // pixels, so none came out blank.
        assertEquals(2, digits.size());
        for (Mat digit : digits) {
            assertNotNull(digit);
            assertEquals(28, digit.width());
            assertTrue(Core.countNonZero(digit) > 20);
        }
    }

    @Test
    public void sheetIsFoundUnderALocaleWithDecimalComma() {
        Locale locale = Locale.getDefault();
        // Under Locale.GERMANY numbers format with a decimal comma, so detectSheet must not depend
        // on default-locale number text. The finally block restores the locale for the other
        // tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            Mat photo = Highgui.imread(new File(CARDS, "8001-photo.jpg").getPath());
            assertTrue(new SheetProcessor(photo, new ImageProcessorImpl(), 1).detectSheet());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
