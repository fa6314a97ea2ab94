/*
 * Integration tests for the camera, scanner and digit actions of the packaged service, started
 * with the standIn process behind its HTTP proxy. start loads the OpenCV native library first,
 * because digit builds Mats and the tests write them with Highgui in this JVM. digit renders a
 * number into a 28x28 grayscale Mat, which predictNumber reads back from a PNG file and
 * predictNumbers from Base64 text made by MiscUtils.encodeMat.
 */
package com.milera.ias.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milera.iasnative.impl.NativeLibLoader;
import com.milera.iasnative.net.MiscUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

/** The camera, scanner and digit actions of the service run from its distribution folder, on the stand-ins. */
public class DeviceIT {
    static int port;
    static int proxyPort;
    static Process service;
    static Process standIn;

    @BeforeClass
    public static void start() throws Exception {
        // Has to come before any Mat is created, since Mat constructors call native code.
        new NativeLibLoader().loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
        port = Dist.freePort();
        proxyPort = Dist.freePort();
        standIn = Dist.standIn(proxyPort, port);
        service = Dist.service(port, proxyPort);
    }

    @AfterClass
    public static void stop() {
        service.destroy();
        standIn.destroy();
    }

    /** A digit as DigitRecognizer.recognize leaves it: white on black, 28x28, about 20 pixels high. */
    static Mat digit(int d) {
        // TYPE_BYTE_GRAY gives one byte per pixel, matching CV_8UC1, so the raster bytes can be
        // copied straight into the Mat.
        BufferedImage img = new BufferedImage(28, 28, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        String s = String.valueOf(d);
        // x centres the string's advance width, e.g. a 14-pixel-wide digit starts at (28 - 14) / 2
        // = 7; 23 is the baseline.
        g.drawString(s, (28 - g.getFontMetrics().stringWidth(s)) / 2, 23);
        g.dispose();
        Mat mat = new Mat(28, 28, CvType.CV_8UC1);
        // The grayscale raster is a DataBufferByte of 784 bytes in row order, which fills the Mat
        // from (0,0).
        mat.put(0, 0, ((java.awt.image.DataBufferByte) img.getRaster().getDataBuffer()).getData());
        return mat;
    }

    @Test
    public void cameraActions() throws Exception {
        // Before camera.init, show and close must answer -1 in data and takePicture -1 in status.
        assertEquals(-1, Dist.action(port, "camera.show", "").getInt("data"));
        assertEquals(-1, Dist.action(port, "camera.takePicture", "").getInt("status"));
        assertEquals(-1, Dist.action(port, "camera.close", "").getInt("data"));

        assertEquals(0, Dist.action(port, "camera.init", "").getInt("data"));
        JSONObject status = Dist.action(port, "camera.status", "");
        assertEquals(0, status.getInt("data"));
        assertTrue(status.getString("name").length() > 0);
        JSONObject picture = Dist.action(port, "camera.takePicture", "");
        assertEquals(0, picture.getInt("status"));
        File file = new File(picture.getString("data"));
        assertTrue(file.isFile());
        // The picture must be a readable image wider than 500 pixels.
        assertTrue(javax.imageio.ImageIO.read(file).getWidth() > 500);
        assertEquals(0, Dist.action(port, "camera.show", "").getInt("data"));
        assertEquals(0, Dist.action(port, "camera.hide", "").getInt("data"));
        assertEquals(0, Dist.action(port, "camera.close", "").getInt("data"));
        // A second close after a successful one is refused again with -1.
        assertEquals(-1, Dist.action(port, "camera.close", "").getInt("data"));
    }

    @Test
    public void scannerIsRefusedByTheSerialAuthorisation() throws Exception {
        String host = "host=http://exam-server.example&ssk=s";
        // scanner.init returns its scanner list as JSON text inside data, so it is parsed a second
        // time.
        JSONArray scanners = new JSONArray(Dist.action(port, "scanner.init", host).getString("data"));
        assertTrue(scanners.getJSONObject(0).getString("Serial").length() > 0);
        // The first scanner has a non-empty Serial and auth 1; with it, scanPage must answer 2 and
        // getResult an empty array, while endScan still answers status 0.
        assertEquals(1, scanners.getJSONObject(0).getInt("auth"));
        String scan = host + "&sizeType=1&duplex=0&resolution=200&index=0&color=1&light=0&quality=2&limitSize=0";
        assertEquals(2, Dist.action(port, "scanner.scanPage", scan).getInt("data"));
        assertEquals(0, Dist.action(port, "scanner.getResult", "").getJSONArray("data").length());
        assertEquals(0, Dist.action(port, "scanner.endScan", "").getInt("status"));
    }

    @Test
    public void predictNumberReadsTheDigitImage() throws Exception {
        File file = File.createTempFile("digit", ".png");
        Highgui.imwrite(file.getPath(), digit(7));
        // count=3 asks for three readings of the same file, and each must be 7.
        JSONArray data = Dist.action(port, "card.predictNumber", "count=3&path=" + file.getPath()).getJSONArray("data");
        assertEquals(3, data.length());
        for (int i = 0; i < 3; i++) {
            assertEquals(7, data.getJSONObject(i).getInt("num"));
        }
    }

    @Test
    public void predictNumberSizesALargerImageAndReadsNoMissingOne() throws Exception {
        File file = File.createTempFile("digit", ".png");
        Mat large = new Mat();
        // Doubling to 56x56 checks that a larger image is still read as 3.
        Imgproc.resize(digit(3), large, new Size(56, 56));
        Highgui.imwrite(file.getPath(), large);
        assertEquals(3, Dist.action(port, "card.predictNumber", "count=1&path=" + file.getPath())
                .getJSONArray("data").getJSONObject(0).getInt("num"));
        // The path with .none appended does not exist; the reading is -1 rather than an error
        // status.
        assertEquals(-1, Dist.action(port, "card.predictNumber", "count=1&path=" + file.getPath() + ".none")
                .getJSONArray("data").getJSONObject(0).getInt("num"));
    }

    @Test
    public void predictNumbersSavesAndReadsEachImage() throws Exception {
        File folder = Files.createTempDirectory("digits").toFile();
        JSONArray imgList = new JSONArray();
        for (int d : new int[] {3, 5, 8}) {
            imgList.put(new JSONObject().put("name", d + ".png").put("img", MiscUtils.encodeMat(digit(d))));
        }
        // The ../outside.png name points above the folder; it must yield no reading and no file in
        // the parent folder, so data holds only the three digits.
        imgList.put(new JSONObject().put("name", "../outside.png").put("img", MiscUtils.encodeMat(digit(1))));
        String body = new JSONObject().put("path", folder.getPath() + "/").put("imgList", imgList).toString();

        // Dist.post sends the JSON unencoded, so the service keeps it whole instead of splitting
        // it into form fields.
        JSONArray data = new JSONObject(Dist.post("http://127.0.0.1:" + port + "/?r=card.predictNumbers", body))
                .getJSONArray("data");
        assertEquals(3, data.length());
        int[] expected = {3, 5, 8};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], data.getJSONObject(i).getInt("num"));
            // Each reading gives the path where its image was saved, in the order of imgList.
            assertTrue(new File(data.getJSONObject(i).getString("path")).isFile());
        }
        assertTrue(!new File(folder.getParentFile(), "outside.png").exists());
    }
}
