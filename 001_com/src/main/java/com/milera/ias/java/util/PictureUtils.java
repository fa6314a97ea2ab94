/*
 * Converts between folders of digit PNGs and MNIST-style IDX files, and recenters digit images. An
 * IDX file here has a big-endian int header followed by one unsigned byte per pixel or per label.
 * compressImage builds a new image and label pair from scratch, addImage2Byte appends PNGs to an
 * existing pair, and decompressionImage writes each stored image back out as a PNG under its label
 * folder. Images are written in a random order that is kept in a static list, and the private
 * label writer reads that list, so each label method must run after its image method; each image
 * method calls its label method itself. mnistReader opens both input streams and reads the headers
 * into fields, and readNextImage and readNextLabel then consume the streams in step.
 */
package com.milera.ias.java.util;

import com.milera.iasnative.image.ImageProcessor;
import com.milera.iasnative.impl.ImageProcessorImpl;
import com.milera.iasnative.recognition.ImageUtils2;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;

/**
 * Instance fields hold the state of one reader opened by mnistReader. The static fields pass
 * results from a public method to the private method it calls, so they are shared by every
 * instance and the latest call overwrites them.
 */
public class PictureUtils {

    /**
     * Used by decompressionImage to write each PNG.
     */
    public ImageProcessor imageProcessor = new ImageProcessorImpl();

    /**
     * Both paths are kept so that reset can reopen the same files.
     */
    public String labelFile;
    public String imageFile;
    public FileInputStream labelIO;
    public FileInputStream imageIO;

    /**
     * Counts read from the two headers by mnistReader; mnistReader reports an error when they
     * differ.
     */
    public int labelSize;
    public int imageSize;

    /**
     * Read from the image header in file order; only their product is used, as the byte length of
     * one image in readNextImage.
     */
    public int imageX;
    public int imageY;

    /**
     * Shuffled write order set by compressImage: entry i is the source index of the i-th image in
     * the file, and compressLable reads it to put labels in the same order.
     */
    public static List<Integer> indexList;
    /**
     * Same role as indexList, set by addImage2Byte and read by addLabel2Byte.
     */
    public static List<Integer> addIndexList;

    /**
     * Number of PNGs appended by the last addImage2Byte call; addLabel2Byte adds it to the old
     * label count.
     */
    public static int addCount = 0;
    /**
     * Image count written by compressImage, reused by compressLable as its label count.
     */
    public static int compressImageSize;

    /**
     *
     * @param sourceDir 源文件
     * @param imageFile 集合的image文件
     * @param labelFile 集合的lable文件
     * @param outputDir 输出压缩文件目录
     */
    public void addImage2Byte(String sourceDir,String imageFile,String labelFile,String outputDir) {

        // Opens both inputs and fills imageSize and labelSize, which give the old count for the
        // new header.
        mnistReader(labelFile, imageFile);
        try {
            //读取原有的image文件
            File addImageRead = new File(imageFile);
            long imageLength = addImageRead.length();
            FileInputStream imageReadInput = new FileInputStream(addImageRead);
            BufferedInputStream bufferReadImage = new BufferedInputStream(imageReadInput);
            byte[] magic = new byte[4];
            byte[] oldCount = new byte[4];
            // Everything after magic and count, so the row and column headers and all old pixels
            // are copied through unchanged.
            byte[] restOfImageFile = new byte[(int)(imageLength-8)];

            bufferReadImage.read(magic,0,magic.length);
            bufferReadImage.read(oldCount,0,oldCount.length);
            bufferReadImage.read(restOfImageFile,0,restOfImageFile.length);
            bufferReadImage.close();

            // The old image file has already been read into memory and closed, so the output is
            // written only after its contents are held.
            FileOutputStream out = new FileOutputStream(new File(outputDir + "/train-images-idx3-ubyte"));

            List<String> folderDirs = new ArrayList<String>();
            File[] listFiles = new File(sourceDir).listFiles();
            //查询0、1、2、3、4....等数据所在文件
            for(int  i=0;i<listFiles.length;i++) {
                String folderName = listFiles[i].getName();
                folderDirs.add(sourceDir  + "/" + folderName);
            }
            //遍历0、1、2、3、4....等数据文件
            List<byte[]> byteImages = new ArrayList<>();
            // Reset because the field is static and keeps the value of a previous call.
            addCount = 0;
            for(int i=0;i<folderDirs.size();i++) {
                String files = folderDirs.get(i);
                //0、1、2、3、4....文件中的数据
                listFiles = new File(files).listFiles();
                for(int j=0;j<listFiles.length;j++) {
                    String folderName = listFiles[j].getName();
                    // Only names ending in png are taken, and addLabel2Byte applies the same
                    // filter, so both walks count the same files.
                    if(folderName.endsWith("png")){
                        String file = files + "/" + folderName;
                        //产生每个数字的成像
                        Mat mat = Highgui.imread(file);
                        if(mat.channels() != 1) {
                            ImageUtils2.convertChannels(mat, mat, 1);
                        }
                        // After this each pixel is one unsigned byte; mat.get copies them row by
                        // row into byteBuff, one byte per pixel.
                        mat.convertTo(mat, CvType.CV_8UC1);
                        // 输出为对应的灰度图
                        int total = new Long(mat.total()).intValue();
                        byte[] byteBuff = new byte[total];
                        mat.get(0,0,byteBuff);
                        byteImages.add(byteBuff);
                        addCount++;
                    }
                }
            }

            out.write(magic,0,magic.length);
            // New count is the old header count plus the added images, for example 60000 + 50 =
            // 60050, written as bytes 00 00 EA 92.
            byte[] finalImageTotal = int2byte(imageSize+addCount);
            out.write(finalImageTotal,0,finalImageTotal.length);
            // Old images stay first and in their old order; only the appended block is shuffled.
            out.write(restOfImageFile,0,restOfImageFile.length);

            List<Integer> indexs = new ArrayList<>();
            for(int i=0;i<byteImages.size();i++) {
                indexs.add(i);
            }
            int nextTime = byteImages.size();
            final Random r1 = new Random();
            addIndexList = new ArrayList<>();
            for (int i = 0; i < byteImages.size(); i++) {

                // Picks a random position among the indices not yet used and removes it, so each
                // index comes out exactly once. With 3 images, nextInt(3)=1 takes 1 from [0,1,2],
                // nextInt(2)=1 takes 2 from [0,2], and nextInt(1)=0 takes 0, giving the order 1,
                // 2, 0.
                int index = indexs.remove(r1.nextInt(nextTime));
                addIndexList.add(index);
                nextTime--;
                byte[] addByteImage = byteImages.get(index);
                out.write(addByteImage,0,addByteImage.length);
            }
            //最终写入文件中图片
            out.close();
            System.out.println("............添加图片完成............");
            System.out.println("添加了"+addCount+"张图片");

            // Runs after the images because it needs addIndexList and addCount.
            this.addLabel2Byte(sourceDir,labelFile,outputDir);
            // These streams were opened by mnistReader at the start and are not read here.
            labelIO.close();
            imageIO.close();

        } catch(final Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes the extended label file to outputDir: old header magic, old count plus addCount, the
     * old labels, then one label per added PNG in the order recorded in addIndexList. Labels are
     * rebuilt by walking sourceDir again, so the folders must not change between the two walks.
     */
    private void addLabel2Byte(String sourceDir,String labelFile,String outputDir) {
        try {
            //记录读取的自定义的lable
            File addLabelRead = new File(labelFile);
            long labelLength = addLabelRead.length();
            FileInputStream labelReadInput = new FileInputStream(addLabelRead);
            BufferedInputStream bufferReadLabel = new BufferedInputStream(labelReadInput);
            byte[] magic = new byte[4];
            byte[] oldCount = new byte[4];
            // All old labels, one byte each, after the 8 header bytes.
            byte[] existingLabels = new byte[(int)(labelLength-8)];

            bufferReadLabel.read(magic,0,magic.length);
            bufferReadLabel.read(oldCount,0,oldCount.length);
            bufferReadLabel.read(existingLabels,0,existingLabels.length);
            bufferReadLabel.close();


            FileOutputStream out = new FileOutputStream(new File(outputDir + "/train-labels-idx1-ubyte"));
            List<String> folderDirs = new ArrayList<String>();
            File[] listFiles = new File(sourceDir).listFiles();
            //查询0、1、2、3、4....等数据所在文件
            for(int  i=0;i<listFiles.length;i++) {
                String folderName = listFiles[i].getName();
                folderDirs.add(sourceDir  + "/" + folderName);
            }
            List<Integer> labelLists = new ArrayList<>();
            //遍历0、1、2、3、4....等数据文件
            for(int i=0;i<folderDirs.size();i++) {

                String files = folderDirs.get(i);
                File file = new File(files);
                String[] split = files.split("/");
                // The label is the folder name read as an integer: "/data/add/7" splits to "7",
                // giving 7. A name that is not a number throws NumberFormatException, which the
                // outer catch prints.
                Integer label = Integer.parseInt(split[split.length-1]);
                //0、1、2、3、4....文件中的数据
                listFiles = file.listFiles();
                for(int j=0;j<listFiles.length;j++) {
                    String folderName = listFiles[j].getName();
                    if(folderName.endsWith("png")){
                        labelLists.add(label);
                    }
                }
            }
            out.write(magic,0,magic.length);
            byte[] labelCount = int2byte(labelSize+addCount);
            out.write(labelCount,0,labelCount.length);
            out.write(existingLabels,0,existingLabels.length);

            // Entry i is the label of the i-th appended image, because addIndexList.get(i) is that
            // image's index in the unshuffled list, which labelLists shares.
            for(int i=0;i<labelLists.size();i++){
                Integer value = labelLists.get(addIndexList.get(i));
                try {
                    // write(int) stores only the low 8 bits, one byte per label as the label
                    // format expects.
                    out.write(value);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            out.close();
            System.out.println("............添加标签完成............");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param imageDir 压缩文件输出位置
     * @param labelDir 压缩文件输出位置
     * @param sourceDir 源图片目录
     */
    public void compressImage(String imageDir,String labelDir,String sourceDir) {

        DataOutputStream out = null;

        FileOutputStream outS = null;
        // Output names are fixed, so an earlier image.byte in imageDir is overwritten.
        File imageByte = new File(imageDir+"/image.byte");
        try {
            outS = new FileOutputStream(imageByte);
            out = new DataOutputStream(outS);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        //1:魔数
        int magic = 2051;
        byte[] finalMagic = int2byte(magic);
        try {
            out.write(finalMagic, 0,finalMagic.length);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        List<String> folderDirs = new ArrayList<String>();
        File[] listFiles = new File(sourceDir).listFiles();
        // File[] sorts by path string, which sets the order of folders and so the labels
        // compressLable assigns.
        Arrays.sort(listFiles);
        //查询0、1、2、3、4....等数据所在文件
        for(int  i=0;i<listFiles.length;i++) {
            String folderName = listFiles[i].getName();
            folderDirs.add(sourceDir  + "/" + folderName);
        }
        List<byte[]> byteImages = new ArrayList<>();
        //遍历0、1、2、3、4....等数据文件
        for(int i=0;i<folderDirs.size();i++) {
            String files = folderDirs.get(i);
            //0、1、2、3、4....文件中的数据
            listFiles = new File(files).listFiles();
            System.out.println("files.length "+listFiles.length);
            for(int j=0;j<listFiles.length;j++) {

                // Files are opened by number, not by listing name, so a folder with n entries must
                // hold exactly 0.png to (n-1).png. With 0.png, 1.png and one other file it tries
                // 2.png.
                String file = files + "/" + j +".png";
                //产生每个数字的成像
                Mat mat = Highgui.imread(file);
                if(mat.channels() != 1) {
                    ImageUtils2.convertChannels(mat, mat, 1);
                }
                mat.convertTo(mat, CvType.CV_8UC1);
                // 输出为对应的灰度图
                int total = new Long(mat.total()).intValue();
                byte[] byteBuff = new byte[total];
                mat.get(0,0,byteBuff);
                byteImages.add(byteBuff);
            }
        }

        //**（1）、记录最终数据集的图片张数**《4B》
        byte[] count = int2byte(byteImages.size());
        // Saved before the labels are written because compressLable needs the same count in its
        // header.
        compressImageSize = byteImages.size();
        //（2）、每个图片的行数**《4B》
        byte[] row = int2byte(28);
        //（3）、每个图片的列数**《4B》
        byte[] col = int2byte(28);
        try {
            out.write(count,0,count.length);
            out.write(row,0,row.length);
            out.write(col,0,col.length);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        List<Integer> indexs = new ArrayList<>();
        for(int i=0;i<byteImages.size();i++) {
            indexs.add(i);
        }
        int nextTime = byteImages.size();
        final Random r1 = new Random();
        indexList = new ArrayList<>();
        for (int i = 0; i < byteImages.size(); i++) {

            // Same remove-at-random shuffle as in addImage2Byte; indexList keeps the order for the
            // labels.
            int index = indexs.remove(r1.nextInt(nextTime));
            indexList.add(index);
            nextTime--;
            byte[] imageBytes = byteImages.get(index);
            try {
                out.write(imageBytes,0,imageBytes.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //最终写入文件中图片
        try {
            out.close();
            outS.close();

            System.out.println("................压缩图片完成....................");

            // Called only after the image file is closed, since it depends on indexList and
            // compressImageSize set above.
            compressLable(labelDir, sourceDir);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes label.byte: magic 2049 (0x00000801), the image count, then one byte per image. It
     * walks the folders in the same sorted order and with the same per-folder entry count as
     * compressImage, so labelLists lines up with byteImages.
     */
    private void compressLable(String labelDir, String sourceDir) {

        DataOutputStream out = null;
        FileOutputStream outS = null;
        try {
            File labelByte = new File(labelDir+"/label.byte");
            outS = new FileOutputStream(labelByte);
            out = new DataOutputStream(outS);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        int magic = 2049;
        byte[] finalMagic = int2byte(magic);
        byte[] finalImageTotal = int2byte(compressImageSize);
        try {
            out.write(finalMagic, 0,finalMagic.length);
            out.write(finalImageTotal, 0,finalImageTotal.length);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        List<String> folderDirs = new ArrayList<String>();
        File[] listFiles = new File(sourceDir).listFiles();
        Arrays.sort(listFiles);
        //查询0、1、2、3、4....等数据所在文件
        for(int  i=0;i<listFiles.length;i++) {
            String folderName = listFiles[i].getName();
            folderDirs.add(sourceDir  + "/" + folderName);
        }
        List<Integer> labelLists = new ArrayList<>();
        //遍历0、1、2、3、4....等数据文件
        for(int i=0;i<folderDirs.size();i++) {
            String files = folderDirs.get(i);
            //0、1、2、3、4....文件中的数据
            listFiles = new File(files).listFiles();
            System.out.println("files.length "+listFiles.length);
            // One label per directory entry, matching the j loop in compressImage that reads one
            // image per entry.
            for(int j=0;j<listFiles.length;j++) {
                // The label is the folder's position i in the sorted listing, which equals its
                // name for folders 0 to 9.
                labelLists.add(i);
            }
        }
        for(int i=0;i<labelLists.size();i++){
            // Puts the labels in the shuffled order of the images, so label i belongs to image i
            // in image.byte.
            Integer value = labelLists.get(indexList.get(i));
            try {
                out.write(value);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            out.close();
            System.out.println("................压缩数字标签完成....................");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     *
     * @param imagesInputPath 要解析的图片路径
     * @param labelInputPath 要解析的标签路径
     * @param outDir 数据输出路径
     */
    public void decompressionImage(String imagesInputPath,String labelInputPath,String outDir) {

        // Leaves imageIO at the first pixel and labelIO at the first label; imageSize then bounds
        // the loop.
        mnistReader(labelInputPath, imagesInputPath);

        // Per-label counters that number the output files within each label folder.
        int len0 = 0;
        int len1 = 0;
        int len2 = 0;
        int len3 = 0;
        int len4 = 0;
        int len5 = 0;
        int len6 = 0;
        int len7 = 0;
        int len8 = 0;
        int len9 = 0;

        System.out.println("imageSize = "+imageSize);
        System.out.println("labelSize = "+labelSize);
        for (int i = 0; i < imageSize; i++) {

            try {
                byte[] nextImage = readNextImage();
                // Sized for 28x28. If imageX*imageY is above 784 this throws, and the catch
                // prints that and skips the image.
                int[] arr = new int[784];
                for (int k = 0; k < nextImage.length; k++) {
                    // Masking turns a signed byte into 0 to 255; for example byte -1 (0xFF)
                    // becomes 255.
                    arr[k] = nextImage[k] & 0xff;
                }
                // The Mat is always 28x28 and is filled row by row: row j, column z comes from
                // arr[j*28+z], so row 2, column 5 is arr[61].
                Mat mat = new Mat(28, 28, CvType.CV_8UC1);
                for (int j = 0; j < 28 ; j++) {
                    for(int z = 0 ; z< 28 ;z++) {
                        mat.put(j,z, new double[]{arr[j*28+z]});
                    }
                }

                // 输出为对应的灰度图
                File dirOutput;
                File output = null;
                // Read after the image so the two streams move forward one record each per loop.
                int label = readNextLabel();
                System.out.print(label);
                // Labels print on one line, with a line break when i is a multiple of 100; the
                // first break comes after label 0.
                if((i % 100) == 0) {
                    System.out.println();
                }
                // Only labels 0 to 9 get a path; other values leave output null, and the image is
                // reported as not saved. Files are numbered per label from 0, so the third image
                // labelled 7 becomes 7/2.png.
                switch (label) {
                    case 0:
                        dirOutput = new File( outDir + "/0");
                        if (!dirOutput.exists()) {
                            dirOutput.mkdirs();
                        }
                        output = new File(dirOutput, len0+".png");
                        len0++;
                        break;
                    case 1:
                        dirOutput = new File( outDir + "/1");
                        if (!dirOutput.exists()) {
                            dirOutput.mkdirs();
                        }
                        output = new File(dirOutput, len1+".png");
                        len1++;
                        break;
                    case 2:
                        dirOutput = new File( outDir + "/2");
                        if (!dirOutput.exists()) {
                            dirOutput.mkdirs();
                        }
                        output = new File(dirOutput, len2+".png");
                        len2++;
                        break;
                    case 3:
                        dirOutput = new File( outDir + "/3");
                        if (!dirOutput.exists()) {
                            dirOutput.mkdirs();
                        }
                        output = new File(dirOutput, len3+".png");
                        len3++;
                        break;
                    case 4:
                        dirOutput = new File( outDir + "/4");
                        if (!dirOutput.exists()) {
                            dirOutput.mkdirs();
                        }
                        output = new File(dirOutput, len4+".png");
                        len4++;
                        break;
                    case 5:
                        dirOutput = new File( outDir + "/5");
                        if (!dirOutput.exists()) {
                            dirOutput.mkdirs();
                        }
                        output = new File(dirOutput, len5+".png");
                        len5++;
                        break;
                    case 6:
                        dirOutput = new File( outDir + "/6");
                        if (!dirOutput.exists()) {
                            dirOutput.mkdirs();
                        }
                        output = new File(dirOutput, len6+".png");
                        len6++;
                        break;
                    case 7:
                        dirOutput = new File( outDir + "/7");
                        if (!dirOutput.exists()) {
                            dirOutput.mkdirs();
                        }
                        output = new File(dirOutput, len7+".png");
                        len7++;
                        break;
                    case 8:
                        dirOutput = new File( outDir + "/8");
                        if (!dirOutput.exists()) {
                            dirOutput.mkdirs();
                        }
                        output = new File(dirOutput, len8+".png");
                        len8++;
                        break;
                    case 9:
                        dirOutput = new File( outDir + "/9");
                        if (!dirOutput.exists()) {
                            dirOutput.mkdirs();
                        }
                        output = new File(dirOutput, len9+".png");
                        len9++;
                        break;
                }
                // Throwing here sends a failed save to the catch below, which prints it and goes
                // on to the next image.
                if (!imageProcessor.saveImage(mat, output,100)) {
                    throw new IOException("图片保存失败: label=" + label + ", " + output);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Closes the streams that mnistReader opened.
            labelIO.close();
            imageIO.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println(" ...................解压完成.........................");
    }

    /**
     * 将压缩的图片源文件--》1、读去单张图片像素；2、中心、居中、压缩
     * @param sourceDir
     * @param outDir
     */
    public void centerDigits(String sourceDir,String outDir) {

        // Reads each digit PNG, crops it to the box around the points found by growRegion, pads
        // the box toward a square, scales it to 20x20 and adds a 4-pixel black border, giving
        // 28x28. Images where growRegion returns 10 or fewer points are not written.
        List<String> folderDirs = new ArrayList<String>();

        File[] listFiles = new File(sourceDir).listFiles();
        Arrays.sort(listFiles);
        //查询0、1、2、3、4....等数据所在文件
        for(int  i=0;i<listFiles.length;i++) {
            String folderName = listFiles[i].getName();
            folderDirs.add(sourceDir  + "/" + folderName);
        }
        //遍历0、1、2、3、4....等数据文件
        for(int i=0;i<folderDirs.size();i++) {
            String files = folderDirs.get(i);
            //0、1、2、3、4....文件中的数据
            listFiles = new File(files).listFiles();
            System.out.println("files.length "+listFiles.length);
            for(int j=0;j<listFiles.length;j++) {
                // Same numbering rule as compressImage: a folder with n entries must hold 0.png to
                // (n-1).png.
                String filePath = files + "/" + j +".png";
                ImageProcessor processor = new ImageProcessorImpl();
                Mat mat = Highgui.imread(filePath);
                Size size = new Size(28, 28);
                Point o = new  org.opencv.core.Point(0, 0);
                Rect rect = new Rect(o, size);
                // Works on a clone, so toPixelMatrix gets a copy and mat stays as read for the
                // crop below.
                List<org.opencv.core.Point> blobCentroids = ImageUtils2.growRegion(processor.toPixelMatrix(mat.clone()),255, rect,30, 30,1);
                if(blobCentroids.size()>10){
                    //mat定义图像   rect定义roi区域
                    rect = getCentroidBounds(blobCentroids);
                    mat = ImageUtils2.cropToRect(mat,rect);
                    double width = mat.width();
                    double height = mat.height();
                    if(height > width){
                        // Pads each side by half the difference, rounded down: width 10 and height
                        // 16 gives 3 on each side and 16x16, while a difference of 5 gives 2 on
                        // each side and leaves it one pixel short of square before the resize.
                        int one = (int) ((height-width)/2);
                        Imgproc.copyMakeBorder(mat, mat,  0, 0, one, one, 
                                Imgproc.BORDER_CONSTANT, new Scalar(0,0,0));
                    }else{
                        int one = (int) ((width-height)/2);
                        Imgproc.copyMakeBorder(mat, mat,  one, one, 0, 0, 
                                Imgproc.BORDER_CONSTANT, new Scalar(0,0,0));
                    }
                    Imgproc.resize(mat, mat,new Size(20,20), 0, 0,Imgproc.INTER_CUBIC);
                    // 20 + 4 + 4 = 28 on each axis, so the digit sits in the centre 20x20 area of
                    // a 28x28 image.
                    Imgproc.copyMakeBorder(mat, mat,   4, 4, 4, 4,Imgproc.BORDER_CONSTANT, new Scalar(0,0,0));
                    // outDir and the folder index are joined with no separator, so outDir needs a
                    // trailing slash: "out/" with i=3 gives out/3/j.png, but "out" gives
                    // out3/j.png.
                    File output = new File(outDir +i, j+".png");
                    if(!output.getParentFile().exists()){
                        output.getParentFile().mkdirs();
                    }
                    processor.saveImage(mat, output,100);
                }
            }
        }
        System.out.println(".......................图片居中完成..........");
    }

    /**
     * Returns the axis-aligned box from the smallest to the largest x and y among the points,
     * sorting the caller's list twice in place. For (3,5), (10,2) and (7,12): x runs from 3 to 10
     * and y from 2 to 12, giving a Rect at (3,2) of size 7x10.
     */
    private Rect getCentroidBounds(List<org.opencv.core.Point> blobCentroids) {
        Collections.sort(blobCentroids, new Comparator<org.opencv.core.Point>() {
            @Override
            public int compare(org.opencv.core.Point o1, org.opencv.core.Point o2) {
                // Coordinates are cast to int before comparing, so points whose x differ only in
                // the fraction count as equal.
                return (int)o1.x-(int)o2.x;
            }
        });
        double startX = blobCentroids.get(0).x;
        double width  =blobCentroids.get(blobCentroids.size()-1).x - startX;
        Collections.sort(blobCentroids, new Comparator<org.opencv.core.Point>() {
            @Override
            public int compare(org.opencv.core.Point o1, org.opencv.core.Point o2) {
                return (int)o1.y-(int)o2.y;
            }
        });
        double height = blobCentroids.get(blobCentroids.size()-1).y -blobCentroids.get(0).y;
        org.opencv.core.Point start = new org.opencv.core.Point(startX,blobCentroids.get(0).y);
        return new Rect(start,new Size(width, height ));
    }

    /**
     * ByteBuffer reads big-endian by default, which matches the IDX headers and int2byte.
     */
    public int readInt(FileInputStream is) throws IOException {
        byte[] buffer = new byte[4];
        is.read(buffer);
        return ByteBuffer.wrap(buffer).getInt();
    }

    /**
     * 图片的张数
     * @return
     */
    public int size() {
        // Valid only after mnistReader has read the image header.
        return imageSize;
    }

    /**
     * Leaves labelIO at offset 8 and imageIO at offset 16, ready for readNextLabel and
     * readNextImage. Errors are printed, not thrown, so fields set before a failure keep their
     * values.
     */
    public void mnistReader(String labelFile, String imageFile) {

        try {
            this.labelFile = labelFile;
            this.imageFile = imageFile;

            labelIO = new FileInputStream(labelFile);
            imageIO = new FileInputStream(imageFile);

            int labelHeader = readInt(labelIO);

            System.out.println("labelHeader:"+labelHeader);
            // 0x801 and 0x803 are 2049 and 2051, the magics that compressLable and compressImage
            // write, so their output passes this check.
            if (labelHeader != 0x00000801)
                throw new Exception("Label file header missing");
            int imageHeader = readInt(imageIO);
            System.out.println("i:"+imageHeader);
            if (imageHeader != 0x00000803)
                throw new Exception("Image file header missing");

            labelSize = readInt(labelIO);
            imageSize = readInt(imageIO);

            if (labelSize != imageSize)
                throw new Exception("Labels and images don't match in number.");

            imageX = readInt(imageIO);
            imageY = readInt(imageIO);

            System.out.println("LSZ "+labelSize+" ISZ "+imageSize+" Y "+imageY+" X "+imageX);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reopens both files and skips the same 8 label bytes and 16 image bytes as mnistReader, so
     * reading starts again from the first record. The values read go to locals that shadow the
     * fields, so the fields keep their values. mnistReader must have run first; otherwise the
     * streams are null and the exception is printed.
     */
    public void reset(){

        try {
            labelIO.close();
            imageIO.close();

            labelIO = new FileInputStream(labelFile);
            imageIO = new FileInputStream(imageFile);

            int labelHeader = readInt(labelIO);
            int labelSize = readInt(labelIO);
            int imageHeader = readInt(imageIO); // don't care
            int imageSize = readInt(imageIO); // don't care
            int imageX = readInt(imageIO); // don't care
            int imageY = readInt(imageIO); // don't care
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int readNextLabel() {

        try {
            // Returns the next label as 0 to 255, or -1 at end of stream; -1 is also returned when
            // the read throws.
            return labelIO.read();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 读取一个图片
     * @return
     * @throws IOException
     */
    public byte[] readNextImage() throws IOException {

        // Must come after mnistReader so imageX and imageY hold the header size; for 28x28 that is
        // 784 bytes.
        byte[] img = new byte[imageX * imageY];

        Arrays.fill(img, (byte) 0);

        // Bytes that this read does not fill stay 0, for example at end of file.
        imageIO.read(img, 0, imageX * imageY);

        return img;
    }

    /**
     * Big-endian split, highest byte first, the inverse of readInt: 2051 becomes {0, 0, 8, 3}. The
     * shift binds tighter than the mask, so each byte is (res >> n) & 0xff.
     */
    public byte[] int2byte(int res) {
        byte[] targets = new byte[4];

        targets[0] = (byte) (res >> 24 & 0xff);// 最高位
        targets[1] = (byte) (res >> 16 & 0xff);// 次高位
        targets[2] = (byte) (res >> 8 & 0xff);// 次低位
        targets[3] = (byte) (res & 0xff);// 最低位
        return targets;
    }

}
