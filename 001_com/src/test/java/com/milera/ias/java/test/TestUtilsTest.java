package com.milera.ias.java.test;

import static org.junit.Assert.assertEquals;

import com.milera.iasnative.impl.NativeLibLoader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/** TestUtils: createIcon, the work of TestUI's 测试 button (the icon set beside a chosen icon file), and its image filters. */
public class TestUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void createIconWritesTheIconSet() throws Exception {
        new NativeLibLoader().loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
        BufferedImage icon = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = icon.createGraphics();
        g.setColor(new Color(40, 90, 200));
        g.fillOval(16, 16, 224, 224);
        g.dispose();
        File file = tmp.newFile("icon.png");
        ImageIO.write(icon, "png", file);

        TestUtils.createIcon(file.getPath());

        File dir = new File(tmp.getRoot(), "icon");
        assertEquals(23, dir.list().length);
        assertEquals(192, ImageIO.read(new File(dir, "drawable-xxxhdpi-icon.png")).getWidth());
        // Android's launcher sizes: xhdpi 96, hdpi 72, mdpi 48, ldpi 36
        assertEquals(96, ImageIO.read(new File(dir, "drawable-xhdpi-icon.png")).getWidth());
        assertEquals(72, ImageIO.read(new File(dir, "drawable-hdpi-icon.png")).getWidth());
        assertEquals(48, ImageIO.read(new File(dir, "drawable-mdpi-icon.png")).getWidth());
        assertEquals(36, ImageIO.read(new File(dir, "drawable-ldpi-icon.png")).getWidth());
        assertEquals(29, ImageIO.read(new File(dir, "icon-small.png")).getHeight());
        BufferedImage big = ImageIO.read(new File(dir, "icon-1024.png"));
        assertEquals(1024, big.getWidth());
        // the transparent corner stays transparent
        assertEquals(0, big.getRGB(0, 0) >>> 24);
    }

    /** lena sharpens: a grey step keeps its flat parts and its bright side overshoots at the edge. */
    @Test
    public void lenaSharpensAnEdge() {
        new NativeLibLoader().loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
        Mat step = new Mat(40, 40, CvType.CV_8UC1, new Scalar(100));
        step.colRange(20, 40).setTo(new Scalar(200));

        Mat dst = TestUtils.lena(step);

        // normalised to 0 and 210 first
        assertEquals(0, dst.get(20, 10)[0], 0);
        assertEquals(210, dst.get(20, 30)[0], 0);
        assertEquals(255, dst.get(20, 20)[0], 0);
    }

    /**
     * testStrong on a white field crossed by a dark line: the white pixel right of the line has its black
     * neighbour first, which stands for the block's white mean (20 + 6 * 200) / 7 = 174, the exact match.
     */
    @Test
    public void strongTakesTheBlackNeighboursMean() {
        new NativeLibLoader().loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
        Mat mat = new Mat(60, 60, CvType.CV_8UC1, new Scalar(200));
        mat.col(30).setTo(new Scalar(20));

        TestUtils.testStrong(mat);

        assertEquals(20, mat.get(30, 30)[0], 0);
        assertEquals(174, mat.get(30, 31)[0], 0);
        assertEquals(200, mat.get(30, 10)[0], 0);
    }
}
