package com.milera.ias.java.util;

import static org.junit.Assert.assertEquals;

import com.milera.iasnative.impl.NativeLibLoader;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.highgui.Highgui;

/** PictureUtils packs digit folders 0..9 into an IDX pair whose labels are the folder names. */
public class PictureUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void packedLabelsAreTheFolderNames() throws Exception {
        new NativeLibLoader().loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
        File source = tmp.newFolder("digits");
        for (int d = 0; d < 10; d++) {
            File dir = new File(source, "" + d);
            dir.mkdir();
            // each digit's image is a plain grey of 20 * digit
            Highgui.imwrite(new File(dir, "0.png").getPath(), new Mat(28, 28, CvType.CV_8UC1, new Scalar(d * 20)));
        }
        String out = tmp.getRoot().getPath();
        PictureUtils utils = new PictureUtils();
        utils.compressImage(out, out, source.getPath());

        utils.mnistReader(out + "/label.byte", out + "/image.byte");
        assertEquals(10, utils.size());
        for (int i = 0; i < 10; i++) {
            int grey = utils.readNextImage()[0] & 0xff;
            assertEquals(grey / 20, utils.readNextLabel());
        }

        // appended to that pair twice in one process: the second output also holds 10 old and 10 new records
        utils.addImage2Byte(source.getPath(), out + "/image.byte", out + "/label.byte", out);
        utils.addImage2Byte(source.getPath(), out + "/image.byte", out + "/label.byte", out);
        utils.mnistReader(out + "/train-labels-idx1-ubyte", out + "/train-images-idx3-ubyte");
        assertEquals(20, utils.size());
        assertEquals(20, utils.labelSize);
    }
}
