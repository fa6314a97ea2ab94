/*
 * Builds a white page with two optional-question boxes, the second filled solid, and two answer
 * regions. It then checks through AnswerRecognizer.createExerciseAnswers that the chosen
 * question's item gets one answer per region, carrying that region's part number. OmrRecognizer
 * gets a single-thread executor and a temporary save path, and the executor is drained before the
 * results are checked.
 */
package com.milera.iasnative.recognition;

import static org.junit.Assert.assertEquals;

import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.OptionTopic;
import com.milera.iasnative.entity.SubjectItem;
import com.milera.iasnative.impl.ImageProcessorImpl;
import com.milera.iasnative.impl.NativeLibLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;

public class AnswerRecognizerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void load() {
        new NativeLibLoader().loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    /**
     * Builds the part descriptor for an answer split across regions: the number of parts and this
     * part's 1-based order.
     */
    static SubjectItem part(int total, int order) {
        SubjectItem part = new SubjectItem();
        part.total = total;
        part.order = order;
        return part;
    }

    @Test
    public void eachRegionOfTheChosenQuestionTakesItsOwnPart() throws Exception {
        // two optional questions, the second chosen; its answer spans two regions, parts 1 and 2 of 2
        Mat page = new Mat(400, 300, CvType.CV_8UC3, new Scalar(255, 255, 255));
        OptionTopic topic = new OptionTopic();
        topic.optionWidth = 20;
        topic.optionHeight = 10;
        topic.exercise = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Thickness -1 fills the rectangle, so only the second box (i == 1) is marked and the
            // first is just an outline. Each optionRect is a 40x30 window that surrounds its 20x10
            // box with a 10-pixel margin; for i = 0 the box spans x 40-60, y 20-30, and the window
            // spans x 30-70, y 10-40.
            Core.rectangle(page, new Point(40 + 60 * i, 20), new Point(60 + 60 * i, 30), new Scalar(0, 0, 0), i == 1 ? -1 : 1);
            topic.optionRects.add(new Rect(30 + 60 * i, 10, 40, 30));
            Item item = new Item();
            item.subjectives.add(7 + i);
            item.subjectivesInfo = Arrays.asList(part(2, 1), part(2, 2));
            Exercise exercise = new Exercise();
            exercise.item = Arrays.asList(item);
            topic.exercise.add(exercise);
        }
        // Two 280x150 answer regions are stacked vertically; with two parts per item, each region
        // should map to one part.
        topic.rects.add(new Rect(10, 60, 280, 150));
        topic.rects.add(new Rect(10, 230, 280, 150));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        OmrRecognizer omr = new OmrRecognizer(new ImageProcessorImpl(), null, executor);
        omr.setSavePath(tmp.getRoot().getPath() + "/", "c");
        List<Exam.SubjectiveAnswer> answers = new AnswerRecognizer(omr).createExerciseAnswers(page, topic).get(1).items.get(0).answers;
        // Shutdown and a wait of up to 10 seconds let work still queued on the executor finish
        // before the assertions.
        executor.shutdown();
        executor.awaitTermination(10, TimeUnit.SECONDS);
        assertEquals(2, answers.size());
        for (int j = 0; j < 2; j++) {
            assertEquals(2, answers.get(j).total);
            assertEquals(j + 1, answers.get(j).order);
        }
    }
}
