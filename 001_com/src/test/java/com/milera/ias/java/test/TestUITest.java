package com.milera.ias.java.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milera.iasnative.Config;
import com.milera.iasnative.impl.NativeLibLoader;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * The TestUI window and its button handlers, on the sample card photo of stubs/ (exam server stand-in data there, card
 * 8001) and on an A4 card made here (a display is needed: run under Xvfb).
 */
public class TestUITest {
    static final File PHOTO = new File("../stubs/data/cards/8001-photo.jpg");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    TestUI ui;
    ByteArrayOutputStream out;
    PrintStream stdout;

    @BeforeClass
    public static void loadOpenCv() {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        new NativeLibLoader().loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    @Before
    public void open() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ui = new TestUI();
            }
        });
        stdout = System.out;
        out = new ByteArrayOutputStream();
        final OutputStream both = new OutputStream() {
            public void write(int b) {
                out.write(b);
                stdout.write(b);
            }

            public void write(byte[] b, int off, int len) {
                out.write(b, off, len);
                stdout.write(b, off, len);
            }
        };
        System.setOut(new PrintStream(both, true));
    }

    @After
    public void close() {
        System.setOut(stdout);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        ui.dispose();
    }

    String printed() {
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    void press(final String button) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ui.actionPerformed(new ActionEvent(ui, ActionEvent.ACTION_PERFORMED, button));
            }
        });
    }

    /** The image as 选择 leaves it: path set, 复原 loads it. */
    void load(File image) throws Exception {
        TestUI.path = image.getPath();
        press("复原");
    }

    /** 识别卡, then waits for its thread to print the result or the failure. */
    void recognizeCard() throws Exception {
        press("识别卡");
        for (int i = 0; i < 600 && !printed().contains("\"studentID\"") && !printed().contains("识别失败"); i++) {
            Thread.sleep(100);
        }
    }

    static void buttons(Container c, List<String> labels) {
        for (Component k : c.getComponents()) {
            if (k instanceof JButton) {
                labels.add(((JButton) k).getText());
            } else if (k instanceof Container) {
                buttons((Container) k, labels);
            }
        }
    }

    @Test
    public void windowHasItsTitleAndTwentyTwoButtons() {
        List<String> labels = new ArrayList<String>();
        buttons(ui.getContentPane(), labels);
        assertEquals("智能阅卷", ui.getTitle());
        assertEquals(Arrays.asList("复原", "选择", "保存", "二值化", "平滑", "校正", "开闭", "学号", "二维码扫描", "识别",
                "识别卡", "裁剪", "识别二维码", "识别选择题", "增强对比", "模糊度", "伽马", "去锯齿", "测试", "测试2", "绘制", "保存选"),
                labels);
    }

    @Test
    public void binarizeLeavesOnlyBlackAndWhite() throws Exception {
        load(PHOTO);
        press("二值化");
        Mat m = ui.imageMat;
        assertEquals(1, m.channels());
        assertEquals(1440, m.width());
        Mat white = new Mat();
        Core.compare(m, new org.opencv.core.Scalar(255), white, Core.CMP_EQ);
        Mat black = new Mat();
        Core.compare(m, new org.opencv.core.Scalar(0), black, Core.CMP_EQ);
        assertEquals(m.total(), Core.countNonZero(white) + Core.countNonZero(black));
        assertTrue(Core.countNonZero(black) > 0);
    }

    @Test
    public void correctionWarpsTheCardPhotoToTheA3Size() throws Exception {
        load(PHOTO);
        press("校正");
        assertEquals(1200, ui.imageMat.width());
        assertEquals(1700, ui.imageMat.height());
    }

    @Test
    public void qrButtonPrintsTheCodeText() throws Exception {
        load(PHOTO);
        press("识别二维码");
        assertTrue(printed(), printed().contains("二维码:[8001,1]"));
    }

    @Test
    public void saveWritesAJpegIntoTempFile() throws Exception {
        load(PHOTO);
        List<String> before = Arrays.asList(new File(Config.tempDir).list());
        press("保存");
        List<String> added = new ArrayList<String>();
        for (String name : new File(Config.tempDir).list()) {
            // named by the millisecond; the recognitions of other tests may still be writing theirs
            if (!before.contains(name) && name.matches("\\d+\\.jpg")) {
                added.add(name);
            }
        }
        assertEquals(1, added.size());
        File saved = new File(Config.tempDir, added.get(0));
        assertTrue(saved.length() > 0);
        saved.delete();
    }

    /** 二维码扫描 fetches the card description from the exam server (stand-in); 学号 then reads the student ID, each time. */
    @Test
    public void studentIdOfTheScannedCard() throws Exception {
        File data = tmp.newFolder("server");
        HttpServer server = CardImages.a4Server(data);
        try {
            load(CardImages.write(CardImages.a4Card("[7001,1]", "305128"), tmp.newFile("a4.jpg")));
            press("校正");
            press("二维码扫描");
            assertTrue(printed(), printed().contains("构建答题卡信息成功"));
            press("学号");
            assertTrue(printed(), printed().contains("studentID = 305128"));
            // a second press reads the same timing blocks again
            out.reset();
            press("学号");
            assertTrue(printed(), printed().contains("studentID = 305128"));
        } finally {
            server.stop(0);
        }
    }

    /** 绘制 and then 保存选 widen a choice item's option rect once: the saved crop is 20 x 22 larger than the rect. */
    @Test
    public void drawThenSaveChoiceCropsTheWidenedOptionOnce() throws Exception {
        File data = tmp.newFolder("server");
        HttpServer server = CardImages.a4ServerWithOptionRect(data);
        try {
            load(CardImages.write(CardImages.a4Card("[7001,1]", "305128"), tmp.newFile("a4.jpg")));
            press("校正");
            press("二维码扫描");
            List<String> before = Arrays.asList(new File(Config.tempDir).list());
            press("绘制");
            press("保存选");
            BufferedImage crop = null;
            for (String name : new File(Config.tempDir).list()) {
                // the item's crop, and the score cells' crop that 绘制 saves
                if (!before.contains(name) && name.matches("\\d+(-4-20)?\\.png")) {
                    File f = new File(Config.tempDir, name);
                    if (name.endsWith("-4-20.png")) {
                        crop = ImageIO.read(f);
                    }
                    f.delete();
                }
            }
            assertEquals(50, crop.getWidth());
            assertEquals(42, crop.getHeight());
        } finally {
            server.stop(0);
        }
    }

    /** 识别卡 recognises the corrected card on a thread of its own and prints the result. */
    @Test
    public void recognizeCardPrintsTheResult() throws Exception {
        HttpServer server = CardImages.examServer(new File("../stubs/data"));
        try {
            load(PHOTO);
            press("校正");
            recognizeCard();
            assertTrue(printed(), printed().contains("识别成功"));
            assertTrue(printed(), printed().contains("\"studentID\":\"305128\""));
        } finally {
            server.stop(0);
        }
    }

    /** 识别卡 sizes its own copy of the photo to the card: the window's image stays as it was loaded. */
    @Test
    public void recognizeCardLeavesTheWindowsImageAsItIs() throws Exception {
        HttpServer server = CardImages.examServer(new File("../stubs/data"));
        try {
            load(PHOTO);
            recognizeCard();
            assertEquals(1440, ui.imageMat.width());
        } finally {
            server.stop(0);
        }
    }
}
