package com.milera.ias.java.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milera.iasnative.Config;
import com.sun.net.httpserver.HttpServer;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.Core;

/** The MainTest window: its four buttons, 绘制 and 保存选 on a card photo (a display is needed: run under Xvfb). */
public class MainTestTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MainTest main;

    @BeforeClass
    public static void loadOpenCv() {
        // Skips every test in the class when no display is available, before the native library is
        // loaded.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        // as MainTest.main does before it opens the window
        MainTest.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    @Before
    public void open() throws Exception {
        // invokeAndWait blocks until the window exists, so main is set before any test body reads
        // it.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                main = new MainTest();
            }
        });
    }

    @After
    public void close() {
        // examServer sets these properties JVM-wide; left set, later HTTP calls would go through a
        // stopped server's port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        main.dispose();
    }

    /**
     * The button label doubles as the action command; the call returns only after the handler has
     * finished on the event thread.
     */
    void press(final String button) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                main.actionPerformed(new ActionEvent(main, ActionEvent.ACTION_PERFORMED, button));
            }
        });
    }

    @Test
    public void windowHasItsFourButtons() {
        List<String> labels = new ArrayList<String>();
        TestUITest.buttons(main.getContentPane(), labels);
        assertEquals("智能阅卷", main.getTitle());
        assertEquals("阅卷", main.hintText.getText());
        assertEquals(Arrays.asList("复原", "选择", "识别", "绘制"), labels);
    }

    /** 绘制 corrects the photo, reads its QR code, fetches the card from the exam server (stand-in) and outlines its parts. */
    @Test
    public void drawOutlinesTheCard() throws Exception {
        File data = tmp.newFolder("server");
        HttpServer server = CardImages.a4Server(data);
        try {
            // The QR text "[7001,1]" names card 7001, the description a4Server wrote.
            MainTest.path = CardImages.write(CardImages.a4Card("[7001,1]", "305128"), tmp.newFile("a4.jpg")).getPath();
            press("复原");
            press("绘制");
            assertEquals("阅卷", main.hintText.getText());
            // The image is expected at the described card size, 800x1200, not the 920x1320
            // rendered image with its 60-pixel margins.
            assertEquals(800, main.imageMat.width());
            assertEquals(1200, main.imageMat.height());
            assertEquals(4, main.imageMat.channels());
            // the student ID rect (120, 300, 310x320) is outlined with Scalar(255, 0, 0), shown blue
            double[] corner = main.imageMat.get(300, 120);
            assertEquals(255, corner[0], 0);
            assertEquals(0, corner[1], 0);
            assertEquals(0, corner[2], 0);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /** 保存选 crops the choice item's option rect widened by 8 x 23, the same on every press. */
    @Test
    public void saveChoiceCropsTheSameBoxEachTime() throws Exception {
        HttpServer server = CardImages.a4ServerWithOptionRect(tmp.newFolder("server"));
        try {
            MainTest.path = CardImages.write(CardImages.a4Card("[7001,1]", "305128"), tmp.newFile("a4.jpg")).getPath();
            press("复原");
            press("绘制");
            // Only files absent from this snapshot are counted, since the temp folder is shared.
            List<String> before = Arrays.asList(new File(Config.tempDir).list());
            press("保存选");
            press("保存选");
            int crops = 0;
            for (String name : new File(Config.tempDir).list()) {
                if (!before.contains(name) && name.matches("\\d+\\.png")) {
                    File f = new File(Config.tempDir, name);
                    BufferedImage crop = ImageIO.read(f);
                    f.delete();
                    // The option rect of 30x20 widened by 8 x 23 gives 38x43.
                    assertEquals(38, crop.getWidth());
                    assertEquals(43, crop.getHeight());
                    crops++;
                }
            }
            assertTrue(crops > 0);
        } finally {
            server.stop(0);
        }
    }
}
