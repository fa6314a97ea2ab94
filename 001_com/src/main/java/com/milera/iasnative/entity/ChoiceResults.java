/*
 * Decides which answer bubbles of one question were marked, using pixel counts taken from three
 * versions of the same image: srcPix, lightPix and darkPix. First getOptionArea stores area counts
 * on each Option, then checkFill sets isFill through checkAnswer's column test, then checkReflect
 * sets isReflect from the centre count. checkReflect reads isFill, so checkFill must run before
 * it. getMultipleIndex and getSingleChoiceResult run that chain themselves. getMultipleIndex2 and
 * getSingleChoiceResult2 only read counts, and in the latter flags, already stored on the options,
 * until their darkPix fallback calls getOptionArea(2). Every result method returns indices into
 * options, which num2ABCDE turns into letters for the console log.
 */
package com.milera.iasnative.entity;

import com.milera.iasnative.recognition.ImageUtils2;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;

/**
 *
 *  保存选择结果
 *
 */
public class ChoiceResults {
    /**
     * backgroundPix is read only by getBackgroundMean. That method is the only code that sets
     * backgroundMean, which starts at 0 and divides pixel values in the private
     * checkReflect(int[][]).
     */
    public int[][] backgroundPix=null;
    public int backgroundMean=0;
    /**
     * checkAnswer and getOptionMean index these images as [x][y], with the first index running
     * along the horizontal axis. srcPix is read only by getOptionMean and lightPix only by
     * getOptionArea(1). darkPix is read by getOptionArea with any other mark and by checkAnswer.
     */
    public int[][] srcPix=null;
    public int[][] lightPix=null;
    public int[][] darkPix=null;
    public Size optionSize;
    //中心区域
    public Size centerSize;
    //大中心区域
    public Size bigCenterSize;

    /**
     * Options are held in answer order, and every index a result method returns is a position in
     * this array. The constructor leaves it null, so it must be assigned before any method that
     * loops over it.
     */
    public Option[] options;
    public int id;
    /**
     * The bare option area, optionWidth*optionHeight, is the base for the fractional thresholds
     * below (440 for a 22x20 option).
     */
    public int area;
    /**
     * The question label, used only as the prefix of the console message.
     */
    public String num;

    public int optionWidth;
    public int optionHeight;
    /**
     * getMultipleIndex and getSingleChoiceResult set this when they answer with the reflective
     * options, and getSingleChoiceResult2 sets it whenever getReflect finds any. No shown code
     * sets it back to false.
     */
    public boolean isReflect=false;

    /**
     * Stores the images as given and derives the three window sizes from the option dimensions.
     */
    public ChoiceResults(int optionWidth, int optionHeight, int[][] srcPix,int [][]lightPix,int[][]darkPix) {
        this.optionHeight = optionHeight;
        this.optionWidth = optionWidth;
        this.srcPix=srcPix;
        this.lightPix=lightPix;
        this.darkPix=darkPix;
        area=optionHeight*optionWidth;
        // The outer counting window is the option plus 3 pixels on each side, for example 28x26
        // for a 22x20 option.
        optionSize=new Size(optionWidth+6,optionHeight+6);
        // optionWidth/5 and optionHeight/5 are integer divisions done before scaling. So 22x20
        // gives 4*1.5=6.0 by 4*4=16, a 6x16 centre strip with area 96.
        centerSize=new Size(optionWidth/5*1.5,optionHeight/5*4);
        // All of this is integer arithmetic: 22/10=2, times 6 gives width 12, and the height is 16
        // as above, for area 192. Any optionWidth below 10 gives width 0.
        bigCenterSize=new Size(optionWidth/10*6,optionHeight/5*4);
    }

    /**
     * Multiple-answer decision that recomputes light counts and both flags itself. It then tries,
     * in order: a single fill that stands out, the fills close to their own mean, the darkest
     * option when nothing is flagged, and finally every reflective option. Any path can return an
     * empty list.
     */
    public List<Integer> getMultipleIndex(){
        System.out.println("getMultipleIndex");
        List<Integer> fills =new ArrayList<>();
        List<Integer> result =new ArrayList<>();
        StringBuilder msg =new StringBuilder();
        List<Integer> reflects=new ArrayList<>();
        msg.append(this.num).append(".");
        // checkReflect reads centerArea from this call and isFill from checkFill, so these three
        // calls must stay in this order.
        getOptionArea(1);
        checkFill();
        checkReflect();
        int maxLight=0;
        int maxLightIndex=0;
        if(options!=null){
            int totalArea=0;
            int optionCount=options.length;
            int avgLight=0;
            int sumLight=0;
            StringBuilder fillStr=new StringBuilder();
            StringBuilder reflectStr=new StringBuilder();
            // One pass collects filled and reflective indices, the strongest fill by lightArea,
            // the light sum over fills and the light total over all options. It also logs each
            // option as letter=lightArea.
            for (int i = 0; i < options.length; i++){
                if(options[i].isFill){
                    fills.add(i);
                    if(options[i].lightArea>maxLight){
                        maxLight=options[i].lightArea;
                        maxLightIndex=i;
                    }
                    sumLight+=options[i].lightArea;
                    fillStr.append(num2ABCDE(i));
                }
                if(options[i].isReflect) {
                    reflects.add(i);
                    reflectStr.append(num2ABCDE(i));
                }
                totalArea+=options[i].lightArea;
                msg.append(num2ABCDE(i)).append("=").append(options[i].lightArea).append(" ");
            }
            if(reflects.size()>0)
                System.out.println("发现反光"+reflectStr);
            if(fills.size()>0)
                System.out.println("可能涂了"+fillStr);
            avgLight=totalArea/optionCount;
            msg.append("选了:");

            Option maxLightOption =options[maxLightIndex];
            // A lone fill is accepted when its lightArea beats the mean of the other options by
            // more than 10%. With lightAreas 400, 200, 200 and 200 the others average 200, and the
            // ratio 2.0 passes. Otherwise control skips to the reflect step below.
            if(fills.size()==1){
                Option option =options[fills.get(0).intValue()];
                int avg=(totalArea-option.lightArea)/(optionCount-1);
                double ratio=(option.lightArea*1.0)/avg;
                if(ratio>1.1){
                    msg.append(num2ABCDE(fills.get(0)));
                    System.out.println(msg);
                    return fills;
                }
            }
            // Each fill is kept if it exceeds the bare area, reaches 75% of the fills' mean light,
            // or is reflective. With area 440 and fills at 400 and 200, the mean is 300. The 400
            // fill (ratio 1.33) stays and the 200 fill (0.67) is dropped unless reflective. If
            // none survive, the reflect step decides.
            if(fills.size()>1){
                int avgFillLight=sumLight/fills.size();
                for (int i = 0; i < fills.size(); i++) {
                    Option option =options[fills.get(i)];
                    if(option.lightArea>area||option.lightArea*1.0f/avgFillLight>0.75||option.isReflect){
                        msg.append(num2ABCDE(fills.get(i)));
                        result.add(fills.get(i));
                    }
                }
                System.out.println(msg);
                if(result.size()>0)
                    return result;
            }else if(fills.size()==0&&reflects.size()==0){
                getOptionArea(2);
                int maxDarkArea=0;
                int maxDarkAreaIndex=0;
                totalArea=0;
                for (int i = 0; i < options.length; i++){
                    totalArea=totalArea+options[i].darkArea;
                    if(options[i].darkArea>maxDarkArea){
                        maxDarkArea=options[i].darkArea;
                        maxDarkAreaIndex=i;
                    }
                }
                avgLight=(totalArea-options[maxDarkAreaIndex].darkArea)/(options.length-1);
                if((options[maxDarkAreaIndex].darkArea*1.0)/avgLight>1.3){
                    System.out.println("选了个最大的:"+num2ABCDE(maxDarkAreaIndex));
                    msg.append(num2ABCDE(maxDarkAreaIndex));
                    System.out.println(msg);
                    result.add(maxDarkAreaIndex);
                    return result;
                }
            }
            // Reached when no earlier rule returned an answer: every reflective option becomes the
            // answer, and the question is marked reflective.
            if(reflects.size()>0){
                this.isReflect=true;
                for (int i = 0; i < reflects.size(); i++) {
                    msg.append(num2ABCDE(reflects.get(i)));
                    result.add(reflects.get(i));
                }
                System.out.println(msg);
                return result;
            }

            System.out.println(msg);
        }
        return result;
    }

    /**
     * Counts zero pixels in darkPix per x column over a window optionWidth/10*9 wide and
     * optionHeight+4 high around the centre. Width 22 and height 20 give an 18x24 window. The whole
     * window must lie inside darkPix.
     */
    public boolean checkAnswer(Option option){
        Point center=option.center;
        int width=optionWidth/10*9;
        int height=optionHeight+4;
        // width/2 is integer division, so an odd width loses a column. Width 27 (optionWidth 30 to
        // 39) spans centre-13 to centre+13 exclusive, giving 26 columns.
        int minX=(int)(center.x-width/2);
        int minY=(int)(center.y-height/2);
        int maxX=(int)(center.x+width/2);
        int maxY=(int)(center.y+height/2);
        List<Integer> columns=new ArrayList<>();
        // Columns are added left to right, so list position i holds the count for x=minX+i.
        for (int x = minX; x < maxX; x++) {
            int count=0;
            for (int y = minY; y < maxY; y++) {
                int pixel=darkPix[x][y];
                if(pixel== 0)
                    count++;
            }
            columns.add(count);
        }
        // The column list is split at size/2. With 18 columns, positions 0 to 8 form the left half
        // and 9 to 17 the right. For each half the loop records three things: whether any column
        // has fewer than 2 zero pixels, whether any has none, and the smallest count.
        int leftThreshold=0;
        int rightThreshold=0;
        boolean leftHaveBlank=false;
        boolean rightHaveBlank=false;
        int leftBlackMin=height;
        int rightBlackMin=height;
        for (int i = 0; i <columns.size(); i++) {
            int count =columns.get(i).intValue();
            if(count<2){
                if(i<columns.size()/2){
                    leftThreshold=1;
                }else{
                    rightThreshold=1;
                }
            }
            if(count==0){
                if(i<columns.size()/2){
                    leftHaveBlank=true;
                }else{
                    rightHaveBlank=true;
                }
            }
            if(i<columns.size()/2){
                leftBlackMin=Math.min(leftBlackMin,count);
            }else{
                rightBlackMin=Math.min(rightBlackMin,count);
            }
        }
        // The minima are stored on the option as a side effect, and getSingleChoiceResult reads
        // them later. They start at height, so a window with no columns keeps both at height and
        // the method returns true.
        option.leftBlackMin=leftBlackMin;
        option.rightBlackMin=rightBlackMin;
        // The result is false only when some column has no zero pixel and both halves hold a
        // column with fewer than 2. An empty column at position 0 together with a 1-count column
        // at position 17 fails. An empty left column with every right column at 2 or more passes.
        if(!leftHaveBlank&&!rightHaveBlank)
            return true;
        if(leftThreshold!=0&&rightThreshold!=0)
            return false;
        return true;

    }

    /**
     * 根据选项情况，选出选择题结果
     */

    public List<Integer> getMultipleIndex2(){
        // This method uses lightArea as already stored and does not recompute it. A fill is any
        // option at 65% or more of the bare area, which is 286 for a 22x20 option. checkAnswer
        // takes the place of the isFill flag throughout.
        int threshold=(int)(optionHeight*optionWidth*0.65);
        List<Integer> fills =new ArrayList<>();
        List<Integer> result =new ArrayList<>();
        StringBuilder msg =new StringBuilder();
        msg.append(this.num).append(".");
        //求出面积最大的一个位置
        int maxLight=0;
        int maxLightIndex=0;
        int sumLight=0;
        if(options!=null) {
            // maxLight is taken over all options, not only fills. So when exactly one option
            // reaches the threshold, it is also the maximum, and the check below tests that same
            // option.
            for (int i = 0; i < options.length; i++) {
                if (options[i].lightArea >= threshold) {
                    fills.add(i);
                    sumLight+=options[i].lightArea;
                }
                msg.append(num2ABCDE(i)).append("=").append(options[i].lightArea).append(" ");
                if(options[i].lightArea>maxLight){
                    maxLight=options[i].lightArea;
                    maxLightIndex=i;
                }
            }

            msg.append("选了:");
            //只涂了一个
            if(fills.size()==1&&checkAnswer(options[maxLightIndex])) {
                msg.append(num2ABCDE(fills.get(0)));
                System.out.println(msg);
                return fills;
            }
            // Also reached when a lone fill fails checkAnswer: its ratio to itself is then 1.0, it
            // is checked again, fails again, and the list comes back empty. Otherwise each fill
            // needs more than 90% of the bare area or of the fills' mean, plus checkAnswer. With
            // area 440 and fills 400 and 300 (mean 350), 400 qualifies and 300 (0.86) does not.
            if(fills.size()>=1){
                int avgFillLight=sumLight/fills.size();
                for (int i = 0; i < fills.size(); i++) {
                    Option option =options[fills.get(i)];
                    System.out.println(option.lightArea*1.0f/avgFillLight);
                    if(option.lightArea>area*0.9||((option.lightArea*1.0f)/avgFillLight)>0.9){
                        if(checkAnswer(option)) {
                            msg.append(num2ABCDE(fills.get(i)));
                            result.add(fills.get(i));
                        }else
                            System.out.println("没涂好");
                    }
                }
                System.out.println(msg);
                return result;
            }else if(fills.size()==0){
                // No option reached 65%, so the strongest is compared with the mean of the
                // remaining options. With area 440 the tiers start at 220 (50%) and at 198 (45%).
                // A maxLight of 230 against a mean of 180 gives 1.28, which enters the first tier,
                // still subject to checkAnswer.
                int totalArea=0;
                for (int i = 0; i < options.length; i++){
                    if(i!=maxLightIndex)
                        totalArea=totalArea+options[i].lightArea;
                }
                int avgLight=totalArea/(options.length-1);
                if(maxLight>=area*0.5&&maxLight*1.0f/avgLight>=1.2){
                    if(checkAnswer(options[maxLightIndex])) {
                        msg.append(num2ABCDE(maxLightIndex));
                        result.add(maxLightIndex);
                    }else{
                        System.out.println("没涂好");
                    }
                }else if(maxLight>=area*0.45){
                    Option option =options[maxLightIndex];
                    if(maxLight*1.0f/avgLight>1.4) {
                        if(checkAnswer(option)) {
                            msg.append(num2ABCDE(maxLightIndex));
                            result.add(maxLightIndex);
                        }else
                            System.out.println("没涂好");
                    }else if(option.centerArea<centerSize.area()*0.35&&maxLight*1.0f/avgLight>=1.2) {
                        //反光
                        System.out.println("反光比较厉害");
                        msg.append(num2ABCDE(maxLightIndex));
                        result.add(maxLightIndex);
                    }else {
                        // getReflect uses the current centerArea. A single reflective option is
                        // accepted if its light is at least 1.05 times the others' mean, or if its
                        // centre count is under 10% of the centre window (under 9.6 for 96). Two
                        // or more reflective options give no answer.
                        List<Integer> reflects = getReflect();
                        if (reflects.size() > 0) {
                            if (reflects.size() == 1) {
                                double ratio=options[reflects.get(0)].lightArea*1.0f/avgLight;
                                if(ratio>=1.05) {
                                    System.out.println("反光很厉害");
                                    msg.append(num2ABCDE(reflects.get(0)));
                                    result.add(reflects.get(0));
                                }else if(options[reflects.get(0)].centerArea<centerSize.area()*0.1){
                                    System.out.println("反光超级厉害");
                                    msg.append(num2ABCDE(reflects.get(0)));
                                    result.add(reflects.get(0));
                                }
                            } else {
                                System.out.println("多个反光");
                            }
                        } else {
                            // As a last resort the counts are redone from darkPix, and
                            // maxLightIndex is reused for the option with the largest
                            // bigCenterArea. It is accepted through checkAnswer above 95% of the
                            // big centre window, or above 75% with a ratio over 1.2. For a 12x16
                            // window those limits are 182.4 and 144.
                            System.out.println("没发现反光");
                            getOptionArea(2);
                            System.out.println("最后的一招");
                            int maxBigArea=0;
                            for (int i = 0; i < options.length; i++) {
                                if (options[i].bigCenterArea > maxBigArea) {
                                    maxBigArea = options[i].bigCenterArea;
                                    maxLightIndex = i;
                                }
                            }
                            int totalBigArea=0;
                            for (int i = 0; i < options.length; i++){
                                if(i!=maxLightIndex)
                                    totalBigArea +=options[i].bigCenterArea;
                            }
                            avgLight=totalBigArea/(options.length-1);
                            option=options[maxLightIndex];
                            System.out.println(option.bigCenterArea*1.0/avgLight);
                            System.out.println(option.bigCenterArea>bigCenterSize.area()*0.95);
                            if (option.bigCenterArea > bigCenterSize.area() * 0.95 ||( option.bigCenterArea > bigCenterSize.area() * 0.75&&option.bigCenterArea*1.0/avgLight>1.2)) {
                                if(checkAnswer(option)) {
                                    System.out.println("拍得淡");
                                    msg.append(num2ABCDE(maxLightIndex));
                                    result.add(maxLightIndex);
                                }else{
                                    System.out.println("没涂好");
                                }
                            }
                        }
                    }
                }else{
                    // Below 45% of the bare area the same darkPix fallback runs at once, with a
                    // 70% floor instead of 75%: 134.4 for a 12x16 big centre window.
                    getOptionArea(2);
                    System.out.println("最后的一招");
                    int maxBigArea=0;
                    for (int i = 0; i < options.length; i++) {
                        if (options[i].bigCenterArea > maxBigArea) {
                            maxBigArea = options[i].bigCenterArea;
                            maxLightIndex = i;
                        }
                    }
                    int totalBigArea=0;
                    for (int i = 0; i < options.length; i++){
                        if(i!=maxLightIndex)
                            totalBigArea +=options[i].bigCenterArea;
                    }
                    avgLight=totalBigArea/(options.length-1);
                    Option option=options[maxLightIndex];
                    System.out.println(option.bigCenterArea*1.0/bigCenterSize.area());
                    System.out.println(avgLight);
                    if (option.bigCenterArea > bigCenterSize.area() * 0.95 ||( option.bigCenterArea > bigCenterSize.area() * 0.7&&option.bigCenterArea*1.0/avgLight>1.2)) {
                        if(checkAnswer(option)) {
                            System.out.println("拍得淡");
                            msg.append(num2ABCDE(maxLightIndex));
                            result.add(maxLightIndex);
                        }else{
                            System.out.println("没涂好");
                        }
                    }
                }
            }
            System.out.println(msg);
        }
        return result;
    }

    /**
     * 根据选项情况，选出选择题结果
     */

    public List<Integer> getSingleChoiceResult(){
        // Single-answer decision with the same preparation as getMultipleIndex. It checks a lone
        // reflective option first, and for weak fills it relies on the column minima that
        // checkAnswer stored during checkFill.
        System.out.println("getSingleChoiceResult");
        List<Integer> fills =new ArrayList<>();
        List<Integer> result =new ArrayList<>();
        StringBuilder msg =new StringBuilder();
        List<Integer> reflects=new ArrayList<>();
        msg.append(this.num).append(".");
        getOptionArea(1);
        checkFill();
        checkReflect();
        //求出面积最大的一个位置
        int maxLight=0;
        int maxLightIndex=0;
        if(options!=null){
            int totalArea=0;
            int optionCount=options.length;
            int avgLight=0;
            StringBuilder fillStr=new StringBuilder();
            StringBuilder reflectStr=new StringBuilder();
            for (int i = 0; i < options.length; i++){
                if(options[i].isFill){
                    fills.add(i);
                    if(options[i].lightArea>maxLight){
                        maxLight=options[i].lightArea;
                        maxLightIndex=i;
                    }
                    fillStr.append(num2ABCDE(i));
                }
                if(options[i].isReflect) {
                    reflects.add(i);
                    reflectStr.append(num2ABCDE(i));
                }
                totalArea+=options[i].lightArea;
                msg.append(num2ABCDE(i)).append("=").append(options[i].lightArea).append(" ");
            }
            avgLight=totalArea/optionCount;
            msg.append("选了:");
            if(reflects.size()>0)
                System.out.println("发现反光"+reflectStr);
            if(fills.size()>0)
                System.out.println("可能涂了"+fillStr);
            // A sole reflective option wins at once if it is also filled, or if its centre count
            // is under 5% of the centre window (under 4.8 for 96).
            if(reflects.size()==1&&(options[reflects.get(0)].isFill||options[reflects.get(0)].centerArea<centerSize.area()*0.05)){
                msg.append(num2ABCDE(reflects.get(0)));
                result.add(reflects.get(0));
                System.out.println(msg);
                return result;
            }
            Option maxLightOption =options[maxLightIndex];
            if(fills.size()==1){
                Option option =options[fills.get(0).intValue()];
                int avg=(totalArea-option.lightArea)/(optionCount-1);
                double ratio=(option.lightArea*1.0)/avg;
                if(ratio>1.1){
                    msg.append(num2ABCDE(fills.get(0)));
                    System.out.println(msg);
                    return fills;
                }
                //没涂密的
                if(option.leftBlackMin>2||option.rightBlackMin>2){
                    System.out.println("拍得比较淡--");
                    msg.append(num2ABCDE(fills.get(0)));
                    System.out.println(msg);
                    return fills;
                }
            }
            // With several fills, the strongest wins alone if it is also reflective. Otherwise
            // fills over 90% of the strongest are kept when both column minima exceed 1; if none
            // qualify, fills with either minimum above 2 are kept. With fills 400 at minima (3,3)
            // and 380 at (3,1), only the 400 fill stays.
            if(fills.size()>1){
                if(maxLightOption.isReflect&&maxLightOption.isFill){
                    msg.append(num2ABCDE(maxLightIndex));
                    result.add(maxLightIndex);
                    System.out.println(msg);
                    return result;
                }
                for (int i = 0; i < fills.size(); i++) {
                    Option option =options[fills.get(i)];
                    //如果涂了2个，其中一个淡
                    if((option.lightArea*1.0f)/maxLight>0.9&&option.rightBlackMin>1&&option.leftBlackMin>1){
                        msg.append(num2ABCDE(fills.get(i)));
                        result.add(fills.get(i));
                    }
                }
                if(result.size()==0){
                    for (int i = 0; i < fills.size(); i++) {
                        Option option =options[fills.get(i).intValue()];
                        if(option.leftBlackMin>2||option.rightBlackMin>2){
                            msg.append(num2ABCDE(fills.get(i)));
                            result.add(fills.get(i));
                        }
                    }

                }
                System.out.println(msg);
                if(result.size()>0)
                    return result;
            }else if(fills.size()==0&&reflects.size()==0){
                // This is the same darkPix rule as in getMultipleIndex, with a 30% margin over the
                // others' mean.
                getOptionArea(2);
                int maxDarkArea=0;
                int maxDarkAreaIndex=0;
                totalArea=0;
                for (int i = 0; i < options.length; i++){
                    totalArea=totalArea+options[i].darkArea;
                    if(options[i].darkArea>maxDarkArea){
                        maxDarkArea=options[i].darkArea;
                        maxDarkAreaIndex=i;
                    }
                }
                avgLight=(totalArea-options[maxDarkAreaIndex].darkArea)/(options.length-1);
                if((options[maxDarkAreaIndex].darkArea*1.0)/avgLight>1.3){
                    System.out.println("选了个最大的:"+num2ABCDE(maxDarkAreaIndex));
                    msg.append(num2ABCDE(maxDarkAreaIndex));
                    System.out.println(msg);
                    result.add(maxDarkAreaIndex);
                    return result;
                }
            }
            // Reached when no earlier step returned, which includes several reflective options or
            // a sole one that is neither filled nor nearly empty. All of them are returned.
            if(reflects.size()>0){
                this.isReflect=true;
                for (int i = 0; i < reflects.size(); i++) {
                    System.out.println("反光的");
                    msg.append(num2ABCDE(reflects.get(i)));
                    result.add(reflects.get(i));
                }
                System.out.println(msg);
                return result;
            }

            System.out.println(msg);
        }
        return result;
    }

    /**
     * Flags an option as reflective when its centre count is at most 30% of the centre window, or
     * at most 25% for index 2. A filled option is also flagged under 45%. For a window of 96 the
     * cuts are 28, 24 and 43. Flags are only set, never cleared, so repeated calls accumulate.
     */
    public void checkReflect(){
        int min_center_area=(int)(centerSize.area()*0.30);
        for (int i = 0; i < options.length; i++) {
            Option option=options[i];
            if(i==2) {
                if (option.centerArea <= (int) (centerSize.area() * 0.25))
                    option.isReflect = true;
            }else{
                if(option.centerArea<=min_center_area){
                    option.isReflect=true;
                }
            }
            if(!option.isReflect&&option.isFill) {
                if (option.centerArea <= (int) (centerSize.area() * 0.45))
                    option.isReflect = true;
            }
        }
    }

    /**
     * Sets isFill on each option that passes checkAnswer against darkPix, and refreshes every
     * option's column minima along the way. It never sets isFill back to false.
     */
    public void checkFill(){
        for (int i = 0; i < options.length; i++) {
            if(checkAnswer(options[i]))
                options[i].isFill=true;
        }
    }


    /**
     * Applies the same 30% centre cut as checkReflect to every index alike, in ascending order,
     * without touching the flags. It uses whichever centerArea the last getOptionArea call left,
     * from the light or the dark image.
     */
    public List<Integer> getReflect(){
        List<Integer> reflects=new ArrayList<>();
        int min_center_area=(int)(centerSize.area()*0.3);
        for (int i = 0; i < options.length; i++) {
            if(options[i].centerArea<=min_center_area){
                reflects.add(i);
            }
        }
        return reflects;
    }

    /**
     * 检查是否反光
     * @param optionPix
     * @return
     */
    private boolean checkReflect(int[][]optionPix){
        // Counts pixels more than 2% brighter than backgroundMean that are not 10% brighter than
        // any of their four neighbours, and reports reflection at 10 or more. The scan starts at
        // index 2 and stops 4 short of each end, so every neighbour read stays inside the array.
        int w=optionPix.length-4;
        int h=optionPix[0].length-4;
        int count=0;
        for (int i = 2; i < w; i++) {
            for (int j = 2; j < h; j++) {
                double ratio=(optionPix[i][j]*1.0)/backgroundMean;
                if(ratio>1.02) {
                    if(isNotBrighterThanNeighbours(optionPix,i,j)) {
                        count++;
                    }
                }
            }
        }
        System.out.println("checkReflect:"+count);
        if(count>=10)
            return true;
        return false;
    }

    private boolean isNotBrighterThanNeighbours(int[][]optionPix,int row,int col){
        // Ratios are computed in double. A zero neighbour under a positive pixel gives Infinity
        // and rejects the pixel, while 0 over 0 gives NaN, which fails every >= test. A pixel of
        // 110 over a neighbour of 100 gives exactly 1.1 and is rejected.
        double value=optionPix[row][col]*1.0;
        //上判断
        double otherRatio=value/optionPix[row-1][col];
        if(otherRatio>=1.1)
            return false;
        //左判断
        otherRatio=value/optionPix[row][col-1];
        if(otherRatio>=1.1)
            return false;
        //右判断
        otherRatio=value/optionPix[row][col+1];
        if(otherRatio>=1.1)
            return false;
        //下判断
        otherRatio=value/optionPix[row+1][col];
        if(otherRatio>=1.1)
            return false;
        return true;
    }

    /**
     * Stores in pixMean the integer mean of srcPix over the ring between the outer window and the
     * centre window. It takes the outer sum, subtracts the centre sum, and divides by the
     * difference of their areas.
     */
    private void getOptionMean(){
        System.out.println(srcPix[0].length);
        System.out.println(srcPix.length);
        for (int i = 0; i < options.length; i++) {
            int sum=0;
            Option option=options[i];
            Point center=option.center;
            // new Rect(Point, Size) puts the top-left corner at the centre point, so half the
            // width and half the height are subtracted to centre the window. A centre of (100,50)
            // with a 28x26 window covers x 86 to 113 and y 37 to 62.
            Rect rect =new Rect(center,optionSize);
            rect.x=rect.x-rect.width/2;
            rect.y=rect.y-rect.height/2;
            int startX=rect.x;
            int endX=rect.x+rect.width;
            int startY=rect.y;
            int endY=rect.y+rect.height;
            System.out.println(rect);
            for (int j =startX; j < endX; j++) {
                for (int k = startY; k < endY; k++) {
                    sum+=srcPix[j][k];
                }
            }
            Rect rect2 =new Rect(center,centerSize);
            rect2.x=rect2.x-rect2.width/2;
            rect2.y=rect2.y-rect2.height/2;
            startX=rect2.x;
            endX=rect2.x+rect2.width;
            startY=rect2.y;
            endY=rect2.y+rect2.height;
            for (int j =startX; j < endX; j++) {
                for (int k = startY; k < endY; k++) {
                    sum-=srcPix[j][k];
                }
            }
            // With a 28x26 outer window and a 6x16 centre window the divisor is 728-96=632.
            option.pixMean=sum/(rect.width*rect.height-rect2.width*rect2.height);
            System.out.println("pixMean:"+option.pixMean);
        }
    }

    /**
     * 统计每一个选项的面积
     * @param mark
     */
    private void getOptionArea(int mark){
        // Each call overwrites centerArea and bigCenterArea with counts from whichever image mark
        // picks. lightArea (mark 1) and darkArea (any other mark) are stored separately, so after
        // getOptionArea(2) the centre counts come from darkPix. Each count is the size of the list
        // that ImageUtils2.growRegionByColumn returns for that window.
        int[][]pix;
        if(mark==1)
            pix=lightPix;
        else
            pix=darkPix;
        for (int i = 0; i < options.length; i++) {
            Option option=options[i];
            Point center=option.center;
            Rect rect =new Rect(center,optionSize);
            rect.x=rect.x-rect.width/2;
            rect.y=rect.y-rect.height/2;
            // All three windows are centred on option.center just as in getOptionMean. The same 0
            // and 1 arguments go to each growRegionByColumn call, so the only input that changes
            // between marks is the image.
            List<?> pixels = ImageUtils2.growRegionByColumn(pix,0,rect,rect.width,rect.height,1);
            Rect rect2 =new Rect(center,centerSize);
            rect2.x=rect2.x-rect2.width/2;
            rect2.y=rect2.y-rect2.height/2;
            List<?> centerPixels = ImageUtils2.growRegionByColumn(pix,0,rect2,rect2.width,rect2.height,1);
            option.centerArea=centerPixels.size();
            Rect rect3 =new Rect(center,bigCenterSize);
            rect3.x=rect3.x-rect3.width/2;
            rect3.y=rect3.y-rect3.height/2;
            // The big centre window is passed with its height plus 2, which is 18 for a 12x16
            // window, while its width stays as in bigCenterSize.
            List<?> bigCenterPixels = ImageUtils2.growRegionByColumn(pix,0,rect3,rect3.width,rect3.height+2,1);
            option.bigCenterArea=bigCenterPixels.size();
            int size=pixels.size();
            if(mark==1)
                option.lightArea=size;
            else
                option.darkArea=size;
        }
    }

    /**
     * 获取背景的平均值
     */
    private void getBackgroundMean(){
        // Works in two passes: a plain integer mean, then the mean of only the pixels strictly
        // within 15% of it. With a first mean of 200, values 171 to 229 count and values such as
        // 120 or 255 are left out. If no pixel falls in the band, count stays 0 and the integer
        // division throws ArithmeticException.
        int sum=0;
        int count=0;
        int width=backgroundPix.length;
        int height=backgroundPix[0].length;
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                sum+=backgroundPix[i][j];
            }
        }
        int mean=sum/width/height;
        int sum2=0;
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                double ratio=(backgroundPix[i][j]*1.0)/mean;
                if(ratio>0.85&&ratio<1.15) {
                    sum2+=backgroundPix[i][j];
                    count++;
                }
            }
        }
        this.backgroundMean=sum2/count;
        System.out.println("backgroundMean="+backgroundMean);
    }

    /**
     * Uses the same tiers as getMultipleIndex2, but most branches test the stored isFill or
     * isReflect flags instead of calling checkAnswer. So checkFill and checkReflect must already
     * have run on these options. Only the darkPix fallback calls checkAnswer. The console still
     * prints the name getSingleChoiceResult.
     */
    public List<Integer> getSingleChoiceResult2(){
        System.out.println("getSingleChoiceResult");
        int threshold=(int)(optionHeight*optionWidth*0.65);
        List<Integer> fills =new ArrayList<>();
        List<Integer> result =new ArrayList<>();
        StringBuilder msg =new StringBuilder();
        msg.append(this.num).append(".");

        //求出面积最大的一个位置
        int maxLight=0;
        int maxLightIndex=0;
        if(options!=null) {
            for (int i = 0; i < options.length; i++) {
                if (options[i].lightArea >= threshold) {
                    fills.add(i);
                }
                msg.append(num2ABCDE(i)).append("=").append(options[i].lightArea).append(" ");
                if(options[i].lightArea>maxLight){
                    maxLight=options[i].lightArea;
                    maxLightIndex=i;
                }
            }
            msg.append("选了:");
            // getReflect is evaluated here, from the centre counts as they stand before any
            // getOptionArea(2) call below.
            List<Integer> reflects=getReflect();
            Option bigOption =options[maxLightIndex];
            //只涂了一个
            if(fills.size()==1&&(bigOption.isFill||bigOption.isReflect)) {
                msg.append(num2ABCDE(fills.get(0)));
                System.out.println(msg);
                return fills;
            }

            // Each of several fills above 90% of the strongest is kept if it carries either flag,
            // so flagged fills at 400 and 380 (0.95) both qualify. An empty result here, or a lone
            // fill without flags, falls past the fills==0 block and returns empty.
            if(fills.size()>1){
                for (int i = 0; i < fills.size(); i++) {
                    Option option =options[fills.get(i)];
                    if((option.lightArea*1.0f)/maxLight>0.9){
                            if(option.isFill||option.isReflect) {
                                msg.append(num2ABCDE(fills.get(i)));
                                result.add(fills.get(i));
                            }else
                                System.out.println("没涂好");
                    }
                }
                System.out.println(msg);
                if(result.size()>0)
                    return result;
            }
            //该题未涂
            if(fills.size()==0){
                //看看是不是涂了
                int totalArea=0;
                // The tier logic matches getMultipleIndex2. The flags take the place of
                // checkAnswer, and isReflect takes the place of the 35% centre test.
                for (int i = 0; i < options.length; i++){
                    if(i!=maxLightIndex)
                        totalArea=totalArea+options[i].lightArea;
                }
                int avgLight=totalArea/(options.length-1);
                if(maxLight>=area*0.5&&maxLight*1.0f/avgLight>=1.2){
                    if(bigOption.isFill||bigOption.isReflect) {
                        msg.append(num2ABCDE(maxLightIndex));
                        result.add(maxLightIndex);
                    }else{
                        System.out.println("没涂好");
                    }
                }else if(maxLight>=area*0.45){
                    Option option =options[maxLightIndex];
                    if(maxLight*1.0f/avgLight>1.4) {
                        if(option.isFill||option.isReflect) {
                            msg.append(num2ABCDE(maxLightIndex));
                            result.add(maxLightIndex);
                        }else
                            System.out.println("没涂好");
                    }else if(option.isReflect&&maxLight*1.0f/avgLight>=1.2) {
                        //反光
                        System.out.println("反光比较厉害");
                        msg.append(num2ABCDE(maxLightIndex));
                        result.add(maxLightIndex);
                    }else {
                        if (reflects.size() > 0) {
                            // Any reflective option found here marks the whole question as
                            // reflective, even when two or more of them give no answer.
                            this.isReflect=true;
                            if (reflects.size() == 1) {
                                double ratio=options[reflects.get(0)].lightArea*1.0f/avgLight;
                                if(ratio>=1.05) {
                                    System.out.println("反光很厉害");
                                    msg.append(num2ABCDE(reflects.get(0)));
                                    result.add(reflects.get(0));
                                }else if(options[reflects.get(0)].centerArea<centerSize.area()*0.1){
                                    System.out.println("反光超级厉害");
                                    msg.append(num2ABCDE(reflects.get(0)));
                                    result.add(reflects.get(0));
                                }
                            } else {
                                System.out.println("多个反光");
                            }
                        } else {
                            System.out.println("没发现反光");
                            // This is the darkPix fallback from getMultipleIndex2 with a 70%
                            // floor. It and the branch below are the only places this method calls
                            // checkAnswer.
                            getOptionArea(2);
                            System.out.println("最后的一招");
                            int maxBigArea=0;
                            for (int i = 0; i < options.length; i++) {
                                if (options[i].bigCenterArea > maxBigArea) {
                                    maxBigArea = options[i].bigCenterArea;
                                    maxLightIndex = i;
                                }
                            }
                            int totalBigArea=0;
                            for (int i = 0; i < options.length; i++){
                                if(i!=maxLightIndex)
                                    totalBigArea +=options[i].bigCenterArea;
                            }
                            avgLight=totalBigArea/(options.length-1);
                            option=options[maxLightIndex];
                            System.out.println(option.bigCenterArea*1.0/avgLight);
                            if (option.bigCenterArea > bigCenterSize.area() * 0.95 ||( option.bigCenterArea > bigCenterSize.area() * 0.7&&option.bigCenterArea*1.0/avgLight>1.2)) {
                                if(checkAnswer(option)) {
                                    System.out.println("拍得淡");
                                    msg.append(num2ABCDE(maxLightIndex));
                                    result.add(maxLightIndex);
                                }else{
                                    System.out.println("没涂好");
                                }
                            }
                        }
                    }
                }else{
                    getOptionArea(2);
                    System.out.println("最后的一招");
                    int maxBigArea=0;
                    for (int i = 0; i < options.length; i++) {
                        if (options[i].bigCenterArea > maxBigArea) {
                            maxBigArea = options[i].bigCenterArea;
                            maxLightIndex = i;
                        }
                    }
                    int totalBigArea=0;
                    for (int i = 0; i < options.length; i++){
                        if(i!=maxLightIndex)
                            totalBigArea +=options[i].bigCenterArea;
                    }
                    avgLight=totalBigArea/(options.length-1);
                    Option option=options[maxLightIndex];
                    System.out.println(option.bigCenterArea*1.0/bigCenterSize.area());
                    System.out.println(avgLight);
                    if (option.bigCenterArea > bigCenterSize.area() * 0.95 ||( option.bigCenterArea > bigCenterSize.area() * 0.7&&option.bigCenterArea*1.0/avgLight>1.2)) {
                        if(checkAnswer(option)) {
                            System.out.println("拍得淡");
                            msg.append(num2ABCDE(maxLightIndex));
                            result.add(maxLightIndex);
                        }else{
                            System.out.println("没涂好");
                        }
                    }
                }
            }
            System.out.println(msg);
        }
        return result;
    }

    /**
     * Returns an integer floor of the bare area chosen by option index: 88% for indexes 0 and 1,
     * and 90% for every other index. With area 440 these are 387 and 396.
     */
    private int getMinArea(int index){
        int minArea=0;
        if(index==0)
            minArea=(int)(area*0.88);
        else if(index==1)
            minArea=(int)(area*0.88);
        else if(index==2)
            minArea=(int)(area*0.9);
        else if(index==3)
            minArea=(int)(area*0.90);
        else
            minArea=(int)(area*0.90);
        return minArea;
    }

    /**
     * Same shape with 75% for indexes 0 to 2 and 80% for every other index: 330 and 352 for area
     * 440.
     */
    private int getMultipleMinArea(int index){
        int minArea=0;
        if(index==0)
            minArea=(int)(area*0.75);
        else if(index==1)
            minArea=(int)(area*0.75);
        else if(index==2)
            minArea=(int)(area*0.75);
        else if(index==3)
            minArea=(int)(area*0.8);
        else
            minArea=(int)(area*0.8);
        return minArea;
    }

    /**
     * 用ABCDE表示
     * @param num
     * @return
     */
    private String num2ABCDE(int num){
        // Indexes 0 to 9 map to A to J. Any other value, such as 10 or -1, gives "-".
        switch (num){
            case 0:
                return "A";
            case 1:
                return "B";
            case 2:
                return "C";
            case 3:
                return "D";
            case 4:
                return "E";
            case 5:
                return "F";
            case 6:
                return "G";
            case 7:
                return "H";
            case 8:
                return "I";
            case 9:
                return "J";
        }
        return "-";

    }

}
