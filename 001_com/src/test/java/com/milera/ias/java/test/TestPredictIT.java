package com.milera.ias.java.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milera.ias.java.Dist;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TestPredict.testDir over a folder of rendered digit .bmp files in subfolders named after their digit, run
 * with the service jar in the distribution folder (the digit library in nativeLib/linux, data/model there).
 */
public class TestPredictIT {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Started in the distribution folder with the service jar on the class path. */
    public static class Run {
        public static void main(String[] args) {
            new TestPredict().testDir(args[0]);
        }
    }

    @Test
    public void testDirPrintsCountSuccessesAndAccuracy() throws Exception {
        File digits = tmp.newFolder("digits");
        String[] fonts = {Font.SANS_SERIF, Font.SERIF, Font.MONOSPACED};
        for (int d = 0; d < 10; d++) {
            File sub = new File(digits, String.valueOf(d));
            sub.mkdirs();
            for (int f = 0; f < fonts.length; f++) {
                BufferedImage img = new BufferedImage(28, 28, BufferedImage.TYPE_3BYTE_BGR);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.WHITE);
                g.setFont(new Font(fonts[f], Font.BOLD, 24));
                String s = String.valueOf(d);
                g.drawString(s, (28 - g.getFontMetrics().stringWidth(s)) / 2, 23);
                g.dispose();
                ImageIO.write(img, "bmp", new File(sub, d + "-" + f + ".bmp"));
            }
        }
        Process p = Dist.java(Dist.DIR, "testpredict", 0, "-cp",
                "ias-service.jar" + File.pathSeparator + new File("target/test-classes").getAbsolutePath(),
                Run.class.getName(), digits.getPath());
        assertEquals(0, p.waitFor());
        String printed = Dist.log(Dist.DIR, "testpredict");
        Matcher m = Pattern.compile("数量:(\\d+)\\s+成功:(\\d+)\\s+准确率:([0-9.]+)").matcher(printed);
        assertTrue(printed, m.find());
        assertEquals(30, Integer.parseInt(m.group(1)));
        // rendered digits are read well, though not all
        assertTrue(printed, Integer.parseInt(m.group(2)) >= 20);
        assertEquals(Integer.parseInt(m.group(2)) / 30f, Float.parseFloat(m.group(3)), 1e-6);
    }
}
