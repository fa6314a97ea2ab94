/*
 * Integration tests that start the packaged service and the standIn remote-server process on free
 * ports, drive the card actions over HTTP, and compare results with 8001-expected.json. start
 * launches standIn before the service so the service's proxy settings point at a listening port,
 * and reads the expected answers that assertSampleCard uses. USER carries the ssk, app, exam host
 * and file host fields shared by most actions; path and saveDir add the image location and the
 * output folder.
 */
package com.milera.ias.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The card actions of the service run from its distribution folder, on the sample card of the stand-in. */
public class CardIT {
    /**
     * Sample card images and their expected answers, under the stubs data folder.
     */
    static final File CARDS = new File(Dist.STUBS, "data/cards");
    /**
     * Both hosts are reached only through the service's proxy setting, so the standIn process
     * answers for them.
     */
    static final String USER = "ssk=s&app=a&host=http://exam-server.example&fileHost=http://files.example";
    static int port;
    static Process service;
    static Process standIn;
    /**
     * Parsed once in start; holds studentID and an answers object keyed by question number.
     */
    static JSONObject expected;

    @BeforeClass
    public static void start() throws Exception {
        port = Dist.freePort();
        int proxyPort = Dist.freePort();
        // standIn also gets the service port so it can hand digit images on to the service.
        standIn = Dist.standIn(proxyPort, port);
        service = Dist.service(port, proxyPort);
        expected = new JSONObject(new String(Files.readAllBytes(new File(CARDS, "8001-expected.json").toPath()), StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void stop() {
        service.destroy();
        standIn.destroy();
    }

    static String path(File file) throws Exception {
        // URL-encoding keeps separators, spaces and non-ASCII folder names intact in the query
        // string.
        return "path=" + URLEncoder.encode(file.getPath(), "UTF-8");
    }

    static String saveDir() {
        // The service's own tempFile folder under the distribution folder, given with a trailing
        // slash.
        return "saveDir=" + new File(Dist.DIR, "tempFile").getPath() + "/";
    }

    /** The student ID and every choice of the sample card, and the score digits when asked for. */
    static void assertSampleCard(JSONObject data, boolean scores) {
        // The message is the whole data object, so a failure shows the service's status and msg.
        assertEquals(data.toString(), 0, data.getInt("status"));
        assertEquals(expected.getString("studentID"), data.getString("studentID"));
        JSONObject answers = expected.getJSONObject("answers");
        int read = 0;
        JSONArray exercises = data.getJSONObject("exam").getJSONArray("exercises");
        for (int i = 0; i < exercises.length(); i++) {
            JSONArray items = exercises.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                String num = item.getString("num");
                // Items whose num is among the expected answers are choices compared by their
                // option arrays; any other item counts only when scores is true, as the score item
                // whose numList must read [1,2].
                if (answers.has(num)) {
                    assertEquals(num, answers.getJSONObject(num).getJSONArray("option").toString(), item.getJSONArray("option").toString());
                    read++;
                } else if (scores) {
                    assertEquals("[1,2]", item.getJSONArray("numList").toString());
                    read++;
                }
            }
        }
        // The count proves no item was skipped: with 20 expected answers, a photo run must read 21
        // items and a scan 20.
        assertEquals(answers.length() + (scores ? 1 : 0), read);
    }

    @Test
    public void recognizeImageReadsTheCardPhoto() throws Exception {
        JSONObject data = Dist.action(port, "card.recognizeImage", USER + "&" + saveDir() + "&" + path(new File(CARDS, "8001-photo.jpg")))
                .getJSONObject("data");
        assertSampleCard(data, true);
        String cardPath = data.getString("cardPath");
        // Stripping the file-host prefix from cardPath must leave the path of an existing local
        // file.
        assertTrue(new File(cardPath.substring("http://files.example".length())).isFile());
    }

    @Test
    public void recognizeCardReadsTheScan() throws Exception {
        JSONObject data = Dist.action(port, "card.recognizeCard", USER + "&" + saveDir() + "&" + path(new File(CARDS, "8001-scan.jpg")))
                .getJSONObject("data");
        assertSampleCard(data, false);
        // A scan is checked without score digits; its cardPath only has to end in .jpg.
        assertTrue(data.getString("cardPath").endsWith(".jpg"));
    }

    @Test
    public void recognizeImageSaysWhyACardIsNotRead() throws Exception {
        File text = File.createTempFile("notimage", ".jpg");
        Files.write(text.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        // Each row is an image, an extra query suffix and the status it must give; the third row
        // reuses the sample photo but passes code [9999,1], and the last is text saved under a
        // .jpg name.
        Object[][] cases = {
            {new File(Dist.STUBS, "data/nocard.jpg"), "", 3},
            {new File(Dist.STUBS, "data/noqr.jpg"), "", 4},
            {new File(CARDS, "8001-photo.jpg"), "&code=" + URLEncoder.encode("[9999,1]", "UTF-8"), 6},
            {text, "", 2},
        };
        for (Object[] c : cases) {
            JSONObject data = Dist.action(port, "card.recognizeImage", USER + "&" + saveDir() + "&" + path((File) c[0]) + c[1])
                    .getJSONObject("data");
            assertEquals(data.toString(), c[2], data.getInt("status"));
            // Every refusal must also carry a non-empty msg.
            assertTrue(data.getString("msg").length() > 0);
        }
    }

    @Test
    public void recognizeReadsLocalPathsAndUrls() throws Exception {
        JSONArray paths = new JSONArray().put(new File(CARDS, "8001-photo.jpg").getPath())
                .put("http://exam-server.example/cards/8001-photo.jpg").put(new File(CARDS, "gone.jpg").getPath());
        JSONArray results = Dist.action(port, "card.recognize", "ssk=s&app=a&path=" + URLEncoder.encode(paths.toString(), "UTF-8"))
                .getJSONObject("data").getJSONArray("results");
        assertEquals(3, results.length());
        assertSampleCard(results.getJSONObject(0), true);
        assertSampleCard(results.getJSONObject(1), true);
        // The missing file fails alone with status 2 while the other two are still read.
        assertEquals(2, results.getJSONObject(2).getInt("status"));
    }

    @Test
    public void recognizeAndSubmitSendsTheExamToTheServer() throws Exception {
        JSONArray paths = new JSONArray().put(new File(CARDS, "8001-photo.jpg").getPath());
        String query = "app=a&path=" + URLEncoder.encode(paths.toString(), "UTF-8");
        // a second user at the same time: each exam goes with its own user's ssk
        FutureTask<JSONObject> other = new FutureTask<>(() -> Dist.action(port, "card.recognizeAndSubmit", "ssk=s2&" + query));
        new Thread(other).start();
        JSONObject answer = Dist.action(port, "card.recognizeAndSubmit", "ssk=s&" + query).getJSONObject("data");
        // Each reply echoes the ssk of its own request, so s2 in the other thread's answer shows
        // the two concurrent submissions kept their users apart.
        assertEquals("s2", other.get().getJSONObject("data").getJSONObject("data").getString("ssk"));
        assertEquals(0, answer.getInt("status"));
        assertEquals("s", answer.getJSONObject("data").getString("ssk"));
        // The reply names the stored submission relative to the stubs data folder; its exam must
        // carry examID 501 and image answers as file-host URLs.
        File stored = new File(Dist.STUBS, "data/" + answer.getJSONObject("data").getString("file"));
        JSONObject exam = new JSONObject(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8)).getJSONObject("exam");
        assertEquals(501, exam.getInt("examID"));
        assertTrue(exam.toString().contains("<img src = http://files.example/"));
    }

    @Test
    public void uploadFileStoresTheFileOnTheServer() throws Exception {
        String url = "url=http://files.example/upfile.php&";
        File picture = new File(Dist.DIR, "tempFile/upload.jpg");
        // The picture is copied into tempFile first, since the service accepts uploads only from
        // that folder.
        Files.copy(new File(Dist.STUBS, "data/nocard.jpg").toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        JSONObject answer = Dist.action(port, "card.uploadFile", url + path(picture));
        assertEquals(0, answer.getInt("status"));
        String stored = answer.getString("data");
        assertTrue(stored.startsWith("http://"));
        // indexOf('/', 7) skips the seven characters of the scheme prefix and finds the start of
        // the path, which is mapped onto the stubs data folder to find the stored copy.
        File copy = new File(Dist.STUBS, "data" + stored.substring(stored.indexOf('/', 7)));
        assertTrue(copy.isFile());

        // A missing file gives status 2.
        assertEquals(2, Dist.action(port, "card.uploadFile", url + "path=/no/such/file.jpg").getInt("status"));
        // only the service's own files (camera pictures, scans) under its tempFile folder
        assertEquals(2, Dist.action(port, "card.uploadFile", url + path(new File(Dist.STUBS, "data/nocard.jpg"))).getInt("status"));
    }
}
