package com.milera.ias.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.milera.ias.java.test.CardImages;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.Result;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CardHandler.submit, the last step of card.recognizeAndSubmit, against the exam server stand-in. */
public class CardHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void examIsNotSubmittedWhenAnAnswerImageFailsToUpload() throws Exception {
        File data = tmp.newFolder("data");
        Exam.SubjectiveAnswer answer = new Exam.SubjectiveAnswer();
        answer.answer = "file://" + new File(data, "gone.jpg").getPath();
        Exam.ItemAnswer item = new Exam.ItemAnswer(1, 2, "1");
        item.answers.add(answer);
        Exam.ExerciseAnswer exercise = new Exam.ExerciseAnswer();
        exercise.items.add(item);
        Result result = new Result(0, "");
        result.exam = new Exam();
        result.exam.exercises.add(exercise);
        result.resultJson.put("cardInfo", new JSONObject().put("eid", 501));
        HttpServer server = CardImages.examServer(data);
        try {
            // 404 is the status submit must report for the failed upload; stopping the server in
            // finally frees its port even when the assertion fails.
            assertEquals(404, CardHandler.submit(result, "s", "a").getInt("status"));
        } finally {
            server.stop(0);
        }
        // No submits folder under the data folder shows the exam itself was never stored.
        assertFalse(new File(data, "submits").exists());
    }
}
