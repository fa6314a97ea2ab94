/*
 * Builds answer records for an optional-question topic, then fills in only the exercise whose
 * option box the candidate marked. detectSelectedOption crops each option box and has countMarks
 * measure the filled pixels in it. pickSelectedOption turns those counts into an index, or -1 when
 * no option is chosen. createExerciseAnswers uses that index to pick the exercise, may score its
 * items through the shared OmrRecognizer, and queues a crop of each answer region on that
 * recognizer's executor.
 */
package com.milera.iasnative.recognition;

import com.milera.iasnative.Config;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.Mark;
import com.milera.iasnative.entity.OptionTopic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class AnswerRecognizer {
    OmrRecognizer omrRecognizer;
    public AnswerRecognizer(OmrRecognizer omrRecognizer) {
        this.omrRecognizer = omrRecognizer;
    }
    /**
     * Every exercise first gets a record with one empty answer per item, so the list keeps one
     * entry per exercise even when no option is detected.
     */
    public List<Exam.ExerciseAnswer> createExerciseAnswers(Mat image, OptionTopic topic){
        List<Exam.ExerciseAnswer> exerciseAnswers = new ArrayList<>();
        List<Exercise> exercises = topic.exercise;
        int exercisesSize = exercises.size();
        for (int i = 0; i < exercisesSize; i++) {
            Exercise exercise = exercises.get(i);
            Exam.ExerciseAnswer exerciseAnswer = new Exam.ExerciseAnswer(exercise.id, exercise.type, exercise.num, exercise.itemCount);
            List<Item> items = exercise.item;
            int itemSize = items.size();
            for (int j = 0; j < itemSize; j++) {
                Item item = items.get(j);
                Exam.ItemAnswer itemAnswer = new Exam.ItemAnswer(item.id, item.type, item.num, null, item.score);
                exerciseAnswer.items.add(itemAnswer);
            }
            exerciseAnswers.add(exerciseAnswer);
        }
        // The index goes straight into both topic.exercise and exerciseAnswers, so optionRects
        // must list options in exercise order.
        int selectedOptionNum = detectSelectedOption(image, topic);
        if(selectedOptionNum < 0) return exerciseAnswers;
        // Falls back to Config.tempDir when the recognizer has no save path; the directory exists
        // before any save task is queued.
        String savePath =omrRecognizer.getSavePath()!=null? omrRecognizer.getSavePath():Config.tempDir;
        File saveDir = new File(savePath);
        if (!saveDir.exists())
            saveDir.mkdirs();
        Exercise exercise = exercises.get(selectedOptionNum);
        List<Item> items = exercise.item;
        Exam.ExerciseAnswer exerciseAnswer = exerciseAnswers.get(selectedOptionNum);
        int itemSize = items.size();
        for (int i = 0; i < itemSize; i++) {
            Item item = items.get(i);
            Exam.ItemAnswer itemAnswer = exerciseAnswer.items.get(i);
            Mark mark = topic.mark;
            // Score recognition runs only when the topic has a mark with a positive total and
            // Config.maxFileSize is above 5000000.
            if(mark!=null && mark.total>0 && Config.maxFileSize>5000000){
                omrRecognizer.recognizeItemScore(image, exercise, itemAnswer, mark);
            }
            List<Rect> rects = topic.rects;
            List<Integer> subjectives = item.subjectives;
            if(rects.size()>0) {
                for (int j = 0; j < rects.size(); j++) {//如果多个区域则存储多个图片
                    Mat exerciseImage = ImageUtils2.cropToRect(image, rects.get(j));
                    // For exercise 3, item 2, region 0, the name is the time in ms, four random
                    // characters and -3-2-0.jpg.
                    String fileName = System.currentTimeMillis() + com.milera.iasnative.net.MiscUtils.randomString(4) + "-" + exercise.num + "-" + item.num + "-" + j + ".jpg";
                    // The task clones the crop only when it starts, so the crop must not be
                    // released here.
                    omrRecognizer.executor.execute(new ExerciseImageSaveTask(this, exerciseImage, savePath, fileName));

                    Exam.SubjectiveAnswer subjectiveAnswer = new Exam.SubjectiveAnswer();
                    // savePath and fileName are joined with no separator, so savePath needs its
                    // own trailing one; without a prefix the answer is a file: URI of the absolute
                    // path.
                    if(omrRecognizer.getAnswerPrefix()!=null)
                        subjectiveAnswer.answer = omrRecognizer.getAnswerPrefix() + savePath + fileName;
                    else
                        subjectiveAnswer.answer = "file://" + new File(savePath + fileName).getAbsolutePath();
                    // Every region takes the item's first subjective ID, so subjectives must not
                    // be empty.
                    subjectiveAnswer.subjectiveID = subjectives.get(0);
                    itemAnswer.answers.add(subjectiveAnswer);
                    if(item.subjectivesInfo!=null){
                        // When subjectivesInfo is shorter than the rect list, later regions keep
                        // the total and order a new SubjectiveAnswer starts with.
                        if(j<item.subjectivesInfo.size()){
                            subjectiveAnswer.total = item.subjectivesInfo.get(j).total;
                            subjectiveAnswer.order = item.subjectivesInfo.get(j).order;
                        }
                    }else{
                        subjectiveAnswer.total = 1;
                        subjectiveAnswer.order = 1;
                    }
                }
            }else if(item.rect!=null){
                // An item that has its own rect while the topic has no rects ends the call with an
                // unchecked exception.
                throw new RuntimeException();
            }
        }
        System.out.println("exerciseAnswers:"+exerciseAnswers.size());
        return exerciseAnswers;
    }
    /**
     * Each option's count uses the topic's option width and height; the result is zero-based, or
     * -1 when nothing is judged marked.
     */
    public int detectSelectedOption(Mat image, OptionTopic topic){
        List<Rect> optionRects = topic.optionRects;
        int width = topic.optionWidth;
        int height = topic.optionHeight;
        int size = optionRects.size();
        int[] counts = new int[size];
        for (int i = 0; i < size; i++) {
            Mat optionImage = ImageUtils2.cropToRect(image, optionRects.get(i));
            counts[i] = countMarks(optionImage, width, height);
        }
        int selected = pickSelectedOption(counts, width, height);
        if(selected>=0)
            System.out.println("选考题选了第"+(selected+1)+"题");
        else
            System.out.println("选考题没选");
        System.out.println();
        return selected;
    }

    /**
     * Works on a grayscale copy, so the caller's crop is left unchanged, and returns how many
     * points growRegion collects for value 0 inside the detected box or a centred fallback box.
     */
    public int countMarks(Mat optionImage, int width, int height){
        List<Integer> counts = new ArrayList<Integer>();
        double maxNoise = 6;
        Mat image = optionImage.clone();
        Mat output = new Mat();
        if (image.channels() != 1) {
            Imgproc.cvtColor(image, image, Imgproc.COLOR_BGR2GRAY, 1);
        }
        ImageUtils2.blur(image, 2);
        int minArea = width * height;
        int maxArea = minArea * 2;
        boolean found = false;
        MatOfPoint contour = null;
        {
            // Erosion then dilation with a 2x2 kernel removes specks smaller than the kernel.
            Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2, 2));
            Imgproc.erode(image, image, element);
            Imgproc.dilate(image, image, element);
            element.release();
        }
        int retry = 5;
        // Tries adaptive block sizes 35 to 75 in steps of 10 for a contour of 80% to 200% of width
        // times height; a 20x10 box gives 160 to 400. If none matches, fixed thresholds 155 to 200
        // in steps of 5 follow.
        for (int i = 0; i < retry; i++) {
            ImageUtils2.adaptiveBinarize(image, output, 35 + i * 10, maxNoise);
            contour = ImageUtils2.findDocumentContour(output, (int) (minArea * 0.8), maxArea);
            if (contour != null) {
                found = true;
                break;
            }
        }
        if (!found) {
            retry = 10;
            for (int i = 0; i < retry && !found; i++) {
                Imgproc.threshold(image, output, 155 + i * 5, 255, Imgproc.THRESH_BINARY);
                contour = ImageUtils2.findDocumentContour(output, (int) (minArea * 0.8), maxArea);
                if (contour != null)
                    found = true;
            }
        }
        if(found){
            Rect detectRect = Imgproc.boundingRect(contour);
            // The count always uses block size 35, whichever pass found the contour.
            ImageUtils2.adaptiveBinarize(image, output, 35, maxNoise);
            {
                int[][] grid = ImageUtils2.toGrid(output);
                image.release();
                output.release();
                List<Point> markedPoints = ImageUtils2.growRegion(grid, 0, detectRect, detectRect.width, detectRect.height, 1);
                System.out.println("涂了:"+markedPoints.size());
                return markedPoints.size();
            }
        }else{
            Rect detectRect = new Rect();
            // The fallback box is centred with 5 pixels of margin per side and is computed before
            // image is released; a 100x60 crop with a 20x10 option gives x=35, y=20, 30x20.
            detectRect.x = image.width()/2 - width/2 - 5;
            detectRect.y = image.height()/2 - height/2 - 5;
            detectRect.width = width+10;
            detectRect.height = height+10;
            ImageUtils2.adaptiveBinarize(image, output, 35, maxNoise);
            {
                int[][] grid = ImageUtils2.toGrid(output);
                image.release();
                output.release();
                List<Point> markedPoints = ImageUtils2.growRegion(grid, 0, detectRect, detectRect.width, detectRect.height, 1);
                System.out.println("涂了:"+markedPoints.size());
                System.out.println("没找到选项,扫描中间");
                return markedPoints.size();

            }
        }
    }

    /**
     * An option is full at 85% of width times height. A single full option is returned at once,
     * and it is always maxIndex, since any larger count would also be full.
     */
    public int pickSelectedOption(int[] counts, int width, int height){
        int selection = -1;
        int totalPixels = width * height;
        //面积达到全部像素的85%，我们认为这个选项被涂满了
        int fullThreshold = (int) (totalPixels * 0.85);
        List<Integer> fullOptions = new ArrayList<Integer>();
        List<Integer> confirmedOptions = new ArrayList<Integer>();
        int maxCount = 0;
        int maxIndex = 0;
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < counts.length; i++) {
            if(counts[i] >= fullThreshold)
                fullOptions.add(i);
            if(counts[i]>maxCount){
                maxCount = counts[i];
                maxIndex = i;
            }
            if(counts[i]<min)
                min = counts[i];
        }
        System.out.println("min="+min);
        if(fullOptions.size()==1)
            return maxIndex;
        // Only two or more full options reach this branch; each is kept if it is above 80% of the
        // largest count and 1.1 times the smallest. For 20x10 boxes, counts 180, 175 and 60 keep
        // both full ones, and index 0 wins; if none is kept, the first full option is returned.
        if(fullOptions.size()>=1){//多于一格满涂，启用填充率校准
            for (int i = 0; i < fullOptions.size(); i++) {
                if((counts[fullOptions.get(i)]*1f)/maxCount>0.8 && counts[fullOptions.get(i)]>min*1.1){//最大的0.8以上且比最小的1.1倍更多则认为是有涂
                    confirmedOptions.add(fullOptions.get(i));
                }
            }
            if(confirmedOptions.size()>0){
                return confirmedOptions.get(0);
            }else{
                return fullOptions.get(0);
            }
        }else{
            if(fullOptions.size()==0){
                // With no full option, the largest count must reach 75% of the box and be over 1.4
                // times the integer mean of the others; counts 160, 40 and 60 give a mean of 50
                // and a rate of 3.2, so index 0 wins.
                if(maxCount>=totalPixels*0.75){//一个都没满涂但全部option涂的最多的很多才算
                    //验证是否为误识别
                    int sumExcept = 0;
                    for (int i = 0; i < counts.length; i++) {
                        if(i!=maxIndex)
                            sumExcept += counts[i];
                    }
                    // A zero mean of the others makes the float rate infinite, which passes.
                    float rate = (maxCount*1f/(sumExcept/(counts.length-1)));
                    if(rate>1.4)
                        confirmedOptions.add(maxIndex);
                }
            }
        }
        if(confirmedOptions.size()>0){
            return confirmedOptions.get(0);
        }else{
            return selection;
        }
    }

}
