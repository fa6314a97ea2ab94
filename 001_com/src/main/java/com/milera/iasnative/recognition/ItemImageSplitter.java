/*
 * Turns one mark region of a source image into a list of digit images, normally one per cell,
 * where entries may be null. recognizeMarks locates the cells, finds digit blobs in a red-ink
 * mask, pairs them with cells through matchMarkRects and alignMarkRects, and sends each cell crop
 * through normalizeDigit; extractMarkDigits handles cells or marks that cannot be paired.
 * normalizeDigit cleans a crop and hands it to processDigitRegion, which chains shape tests and
 * may replace the glyph with a drawn one before scaling it to 28x28. Every helper reads the static
 * imageProcessor, so recognizeMarks must assign it first. Points from ImageUtils2.growRegion are
 * treated as ink, and erasing writes 255.
 */
package com.milera.iasnative.recognition;

import com.milera.iasnative.image.ImageProcessor;
import com.milera.iasnative.entity.Mark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Cuts a mark region into one digit image per cell. All state is static: imageProcessor and the two
 * cleanup flags are shared by every call, so calls must not overlap.
 */
public class ItemImageSplitter {
	/**
	 * Sentinel index meaning every cell: extractMarkDigits crops all mark.total cells when index
	 * equals 5. The index tables in fallbackGlyph and fallbackCenterGlyph only act on 0, 1 and 2,
	 * so 5 falls through their branches.
	 */
	private static int defaultIndex = 5;
	/**
	 * Set by recognizeMarks on every call and read by all pixel scans through toPixelMatrix. The
	 * public helpers normalizeDigit, cleanContourNoise, isDigitShape and isDigitShapeSimple depend
	 * on it too, so they need a prior recognizeMarks call.
	 */
	private static ImageProcessor imageProcessor;
	/**
	 * When false, processDigitRegion skips removeHorizontalLine for the current digit.
	 * trimGlyphMargins clears it after cutting a glyph down, and processDigitRegion sets it back
	 * to true before returning its final image.
	 */
	static boolean horizontalCleanup = true;
	/**
	 * When false, processDigitRegion skips removeVerticalLine. removeHorizontalLine clears it
	 * after replacing the glyph with a drawn ring, and processDigitRegion restores it at its end.
	 */
	static boolean verticalCleanup = true;

	// Keeps only saturated, bright red pixels as black; everything else becomes white.
	private static Mat preprocessMark(Mat src, Mark mark){
		// Crops from the full source with mark.rect, so the mask shares coordinates with the crops
		// made in recognizeMarks and can be cut with the same cell rects.
		Mat ret = ImageUtils2.cropToRect(src,mark.rect);

        // Stretches the crop's values to 0..255 before the fixed HSV thresholds below are applied.
        Core.normalize(ret,ret,0,255,Core.NORM_MINMAX,-1,new Mat());

		Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT,
               new  Size(1, 1));
        Imgproc.erode(ret, ret, element);
        Imgproc.dilate(ret, ret, element);

        // The HSV image is overwritten pixel by pixel with either (0,0,0) or (255,255,255), so
        // until the blur the Mat keeps three channels but holds only black and white.
        Mat tmp = new Mat(ret.size(), ret.type());
        Imgproc.cvtColor(ret, tmp, Imgproc.COLOR_BGR2HSV);
        int rowNumber = tmp.rows();
        int columNumber = tmp.cols();
        for (int row = 0; row < rowNumber; row++) {
           for (int colum =0; colum < columNumber; colum++) {
               double[] data = tmp.get(row, colum).clone();
               double h = data[0]; // hue, 0-180
               // The last five rows are always forced to white, whatever their colour.
               if(row >=rowNumber-5){
                   data[0] = 255;data[1] = 255;data[2] = 255;
                   tmp.put(row, colum, data);
               } else
               if ((h >= 0&&h< 22) || (h > 150&&h < 200)) {// 红色
                   if(data[1] >95 && (data[1] <240)){

                       if(data[2]>210){
                           data[0] = 0;data[1] = 0;data[2] = 0;
                           tmp.put(row, colum, data);
                       }else {
                           data[0] = 255;data[1] = 255;data[2] = 255;
                           tmp.put(row, colum, data);
                       }

                   }
                   else{
                       data[0] = 255;data[1] = 255;data[2] = 255;
                       tmp.put(row, colum, data);
                   }
               } else{
                   data[0] = 255;data[1] = 255;data[2] = 255;
                   tmp.put(row, colum, data);
               }
           }
        }
        // The black and white result is blurred once before it is returned; recognizeMarks
        // binarizes the cell crops cut from it again later.
        ImageUtils2.blur(tmp,1);
		return tmp;
	}
	

	/**
	 * Sorts the caller's contour list in place with BoundingXComparator, so the caller sees the
	 * new order. It then returns the bounding rect of each contour no wider than maxWidth, in that
	 * sorted order. Example with maxWidth 50: a 62-px-wide contour is dropped and a 48-px one is
	 * kept.
	 */
	private static List<Rect> boundingRectsWithMaxWidth(List<MatOfPoint> contours, int maxWidth) {
		List<Rect> rects = new ArrayList<Rect>();
		Collections.sort(contours,new BoundingXComparator());
		for(int i=0;i<contours.size();i++){
			Rect boundingRect = Imgproc.boundingRect(contours.get(i));
			if (boundingRect.width<=maxWidth) {
				rects.add(boundingRect);
			}
		}
		
		return rects;
	}
	

	/**
	 * Returns a list indexed like the cells, where an entry is null when a cell yields no digit.
	 * On the fallback paths it returns whatever extractMarkDigits returns, which may itself be
	 * null. The order of steps matters: the cell rects come from the untouched crop, the contour
	 * search runs on the red mask, and normalMark is binarized before any cell is cut from it.
	 */
	public static List<Mat> recognizeMarks(Mat src,Mark mark, ImageProcessor ops) {
		// Must come first, because every helper reached from here reads the static field.
		imageProcessor=ops;
	   int letterBlockH=mark.height;
	   int letterBlockW=mark.width;
		Mat preMark = ImageUtils2.cropToRect(src,mark.rect);
		// normalMark keeps an unaltered copy of the crop for the grayscale path, since preMark is
		// reassigned and reshaped further down.
		Mat normalMark = preMark.clone();
		
		// BlockLocator works on a clone and proposes the cell rects. completeMarkRects then
		// returns either exactly mark.total rects or an empty list.
		List<Rect> originRects = new BlockLocator().findRects(preMark.clone(), new Size(letterBlockW, letterBlockH),mark.total);
		originRects=completeMarkRects(originRects,mark);
		
		Mat redMark = preprocessMark(src,mark);
		// clearFrameBorder whitens a fixed margin of the mask. With black ink on white, an 8x8
		// erode followed by a dilate is an opening of the white area: white gaps narrower than
		// about 8 px between strokes turn black, so a digit tends to become one solid blob for the
		// contour search.
		preMark= clearFrameBorder(redMark.clone());
		Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT,
	               new  Size(8,8));
	        Imgproc.erode(preMark, preMark, element);
	        Imgproc.dilate(preMark, preMark, element);
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hierarchy = new Mat();
		// findContours expects a single-channel image, so the mask is converted to gray when it
		// still has colour channels.
		if (preMark.channels() != 1)
				Imgproc.cvtColor(preMark, preMark, Imgproc.COLOR_BGR2GRAY);
		// Keeps contours with an area from 7 up to 45% of one cell. Example: a 40x50 cell gives an
		// upper bound of (int)(2000*0.45) = 900.
		contours = findFilteredContours(contours,preMark.clone(), hierarchy, 7, (int) (letterBlockW*letterBlockH*0.45));
			
		// Both stay null when no contour survives, which sends control to the extractMarkDigits
		// fallback below.
		List<Rect> boundRects = null;
		List<Rect> preciseRects=null;
		if (contours.size() > 0) {
			// Contours wider than 50 px are dropped. matchMarkRects then filters the rest against
			// the cells and merges them.
			boundRects = boundingRectsWithMaxWidth(contours, 50);
						preciseRects = matchMarkRects(boundRects, originRects, mark);
			
		}
		// normalMark is binarized in place, with block size 35 and constant 10, before either path
		// uses it; extractMarkDigits blurs and binarizes it again.
		ImageUtils2.adaptiveBinarize(normalMark, normalMark, 35, 10);
		// With no contour or no cell rect, every cell is cut by extractMarkDigits using the
		// defaultIndex sentinel.
		if (preciseRects == null||originRects.size()==0) {
			return extractMarkDigits(normalMark, originRects, defaultIndex,mark);
		}
		// alignMarkRects returns up to mark.total slots, with null for a cell that has no matched
		// blob. It returns an empty list when a lone blob fits no cell.
		List<Rect> alignedRects = alignMarkRects(preciseRects,mark.total,originRects);
	
		if(alignedRects.size()>0){
			List<Mat> markList = new ArrayList<>();
			for(int i=0;i<alignedRects.size();i++){
				Rect rect=alignedRects.get(i);
			
				if(rect !=null){
					// Slot i of alignedRects pairs with cell i of originRects. originRects holds
					// mark.total entries here, because the empty case has already returned above.
					Rect cellRect = originRects.get(i);
					
					// Changes the Rect held in originRects itself, growing it 6 px up and 6 px
					// down. Example: y=20, height=50 becomes y=14, height=62.
					cellRect.y = cellRect.y - 6;
					cellRect.height = cellRect.height + 12;
					
					// The red crop is cut from redMark, not from the frame-cleared copy.
					// clearBorderMargin then converts it to gray and whitens its outer rows and
					// columns.
					Mat redCell = ImageUtils2.cropToRect(redMark,cellRect);
					redCell=clearBorderMargin(redCell);
					ImageUtils2.adaptiveBinarize(redCell, redCell, 35, 30);
					
					
					Mat normalCell = ImageUtils2.cropToRect(normalMark,cellRect);
					normalCell=cleanBorderNoise(normalCell);
					ImageUtils2.adaptiveBinarize(normalCell, normalCell, 35, 30);
					
					Mat imgMix = new Mat(redCell.size(), redCell.type());
					// Averages the two binarized crops: ink in both gives 0, ink in one gives
					// about 128, and ink in neither gives 255. The next adaptive binarization
					// settles the mid-grey pixels by their neighbourhood.
					Core.addWeighted(redCell, 0.5, normalCell, 0.5, 0, imgMix);
					ImageUtils2.adaptiveBinarize(imgMix, imgMix, 35, 20);
					
					// normalizeDigit may return null, so the list can carry null entries.
					markList.add(normalizeDigit(cellRect,imgMix,i,alignedRects));
					
				
				}else{
					// A cell without a matched blob is cut by extractMarkDigits with index i,
					// which yields a one-element list whose entry may be null. That call passes
					// normalMark as the target of its binarization, so later cells are cut from
					// the re-processed image.
					List<Mat> mats = extractMarkDigits(normalMark, originRects, i,mark);
					if (mats != null) {
						markList.add(mats.get(0));
					}else{
						markList.add(null);
					}
					
					
				}
			}
			
			return markList;
			
		}else{
			return extractMarkDigits(normalMark, originRects, defaultIndex,mark);
		}
		
		
	}

   // Removes frame lines and stray border pixels around a cropped digit cell.
   private static  Mat cleanBorderNoise(Mat clipMat) {
	   // Edits go to this copy. growRegion below is a snapshot of the input and is only recomputed
	   // after the three line-removal passes.
	   Mat result = clipMat.clone();
       int height = clipMat.rows();
       int width = clipMat.cols();
              
       // Collects the value-0 points of the whole crop. The passes below look up neighbours in
       // this list with contains, a linear search on every call.
       List<Point> growRegion = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(result), 0, new Rect(0, 0, result.width(), result.height()), result.width(), result.height(),0);
       
       List<List<Point>> noises = new ArrayList<List<Point>>();
       // Rows 44..49 are checked for horizontal lines. A row counts when it holds ink in more than
       // 70% of the width; example: width 40 needs at least 29 points. These fixed rows sit near
       // the bottom of a 52-row crop such as extractMarkDigits makes.
       for(int row=44;row<50;row++){
    	   List<Point> temp = new ArrayList<Point>();
    	   for(int k=0;k<growRegion.size();k++){
    		   Point point = growRegion.get(k);
    		   if (point.y == row) {
    			   temp.add(point);
    		   }
    	   }
    	   if(temp.size()>result.width()*0.7){
    		   noises.add(temp);
    	   }
       }
       
       // Each point on a detected line is erased only when the ink does not continue vertically
       // past the band. A digit stroke crossing the line therefore keeps its pixels, while bare
       // line segments go.
       if(noises.size()>0){
    	   
    	   for(int i=0;i<noises.size();i++){
    		   List<Point> temp = noises.get(i);
    		   for(int k=0;k<temp.size();k++){
    			   Point point = temp.get(k);
    			   // For the i-th line in a run of n consecutive line rows starting at row r,
    			   // above lands on r-1 and below on r+n, the rows just above and below the
    			   // band. Example: lines at 45, 46 and 47 test rows 44 and 48.
    			   Point above = new Point(point.x,point.y-i-1); 
    			   Point below = new Point(point.x,point.y-i+noises.size());
    			   
    			   // The second test repeats the first one pixel to the side: above shifted by +1
    			   // in x, below by -1.
    			   Point aboveShifted = new Point(above.x+1,above.y); 
    			   Point belowShifted = new Point(below.x-1,below.y); 
    			   
    			   // A point scores when the pixel just past the band above is ink and one of the
    			   // three pixels above that one is ink too. The below side is tried only when
    			   // that pixel above is not ink at all.
    			   int scores=0;
    			   if(growRegion.contains(above)){
    				   if(growRegion.contains(new Point(above.x,above.y-1))
    						   ||growRegion.contains(new Point(above.x+1,above.y-1))
    						   ||growRegion.contains(new Point(above.x-1,above.y-1))){
    					   scores++;
    				   }
    			   }else{
    				   if(growRegion.contains(below)){
    					   if(growRegion.contains(new Point(below.x,below.y+1))
    							   ||growRegion.contains(new Point(below.x+1,below.y+1))
    							   ||growRegion.contains(new Point(below.x-1,below.y+1))){
    						   scores++;
    					   }
    				   }
    			   }
    			   
    			   
    			   // Without a score, the same test runs once more, one pixel to the side.
    			   if(scores==0){
    				   if(growRegion.contains(aboveShifted)){
        				   if(growRegion.contains(new Point(aboveShifted.x,aboveShifted.y-1))
        						   ||growRegion.contains(new Point(aboveShifted.x+1,aboveShifted.y-1))
        						   ||growRegion.contains(new Point(aboveShifted.x-1,aboveShifted.y-1))){
        					   scores++;
        				   }
        			   }else{
        				   if(growRegion.contains(belowShifted)){
        					   if(growRegion.contains(new Point(belowShifted.x,belowShifted.y+1))
        							   ||growRegion.contains(new Point(belowShifted.x+1,belowShifted.y+1))
        							   ||growRegion.contains(new Point(belowShifted.x-1,belowShifted.y+1))){
        						   scores++;
        					   }
        				   }
        			   }
    			   }
    			   
    			   if(scores==0){
    				   result.put((int)point.y, (int)point.x, 255);
		  			   
    			   }
    		   }
    	   }
    	   // Emptied so that the top-band pass starts with no lines.
    	   noises.clear();
       }
       // The top band runs from row 3 up to 21% of the height. Example: height 52 gives rows
       // 3..10, since 52*0.21 = 10.92.
       for(int row=3;(row<=height*0.21);row++){
    	   List<Point> temp = new ArrayList<Point>();
    	   for(int k=0;k<growRegion.size();k++){
    		   Point point = growRegion.get(k);
    		   if (point.y == row) {
    			   temp.add(point);
    		   }
    	   }
    	   if(temp.size()>result.width()*0.7){
    		   noises.add(temp);
    	   }
       }
       if(noises.size()>0){
    	   
    	   for(int i=0;i<noises.size();i++){
    		   List<Point> temp = noises.get(i);
    		   for(int k=0;k<temp.size();k++){
    			   Point point = temp.get(k);
    			   // The top pass tests against the same growRegion snapshot as the bottom pass,
    			   // so pixels erased there still count as ink here.
    			   Point above = new Point(point.x,point.y-i-1); 
    			   Point below = new Point(point.x,point.y-i+noises.size());
    			   
    			   Point aboveShifted = new Point(above.x+1,above.y); 
    			   Point belowShifted = new Point(below.x-1,below.y); 
    			   
    			   int scores=0;
    			   if(growRegion.contains(above)){
    				   if(growRegion.contains(new Point(above.x,above.y-1))
    						   ||growRegion.contains(new Point(above.x+1,above.y-1))
    						   ||growRegion.contains(new Point(above.x-1,above.y-1))){
    					   scores++;
    				   }
    			   }else{
    				   if(growRegion.contains(below)){
    					   if(growRegion.contains(new Point(below.x,below.y+1))
    							   ||growRegion.contains(new Point(below.x+1,below.y+1))
    							   ||growRegion.contains(new Point(below.x-1,below.y+1))){
    						   scores++;
    					   }
    				   }
    			   }
    			   
    			   
    			   if(scores==0){
    				   if(growRegion.contains(aboveShifted)){
        				   if(growRegion.contains(new Point(aboveShifted.x,aboveShifted.y-1))
        						   ||growRegion.contains(new Point(aboveShifted.x+1,aboveShifted.y-1))
        						   ||growRegion.contains(new Point(aboveShifted.x-1,aboveShifted.y-1))){
        					   scores++;
        				   }
        			   }else{
        				   if(growRegion.contains(belowShifted)){
        					   if(growRegion.contains(new Point(belowShifted.x,belowShifted.y+1))
        							   ||growRegion.contains(new Point(belowShifted.x+1,belowShifted.y+1))
        							   ||growRegion.contains(new Point(belowShifted.x-1,belowShifted.y+1))){
        						   scores++;
        					   }
        				   }
        			   }
    			   }
    			   
    			   if(scores==0){
    				   result.put((int)point.y, (int)point.x, 255);
    			   }
    		   }
    		   
    	   }
    	   
       }
       // Wipe long vertical runs near the left and right edges.
       for(int col=0;col<width;col++){
    	   // Only columns in the outer eighth on each side are checked. Example: width 40 checks
    	   // columns 0..5 and 35..39, because 40*0.125 = 5 and 40*0.875 = 35.
    	   if((col>width*0.125)&&(col<width*0.875)){
    	   }else{
    		   List<Point> temp = new ArrayList<Point>();
    		   for(int k=0;k<growRegion.size();k++){
    			   Point point = growRegion.get(k);
    			   if (point.x == col) {
    				   temp.add(point);
    			   }
    		   }
    		   // A column is wiped when it holds ink in more than 65% of the rows. Example: height
    		   // 52 needs at least 34 points.
    		   if(temp.size()>result.height()*0.65){
    			   
    			   for(int k=0;k<temp.size();k++){
    				   Point point = temp.get(k);
    				   result.put((int)point.y, (int)point.x, 255);
    			   }
    			   
    		   }
    	   }
       }
       
       
       // Rescans the edited copy so that the edge passes see the lines already removed.
       // clearEdgeRows and clearEdgeColumns both write into result but read this same snapshot, so
       // erasures by the first do not change the neighbour counts of the second.
       int[][] map = imageProcessor.toPixelMatrix(result);
       growRegion = ImageUtils2.growRegion(map, 0, new Rect(0, 0, result.width(), result.height()), result.width(), result.height(),0);
       
       Collections.sort(growRegion,new PointYFloatComparator());
       result = clearEdgeRows(result, height, map, growRegion);
       result = clearEdgeColumns(result, map, growRegion, width);
       // clearRowNoise takes its own fresh scan of the result.
       result = clearRowNoise(result);
       return result;
}

   // Erases isolated strokes above or below a gap of empty rows.
   private static Mat clearRowNoise(Mat clipMat) {
       int[][] map = imageProcessor.toPixelMatrix(clipMat);
       List<Point> growRegion;
       growRegion = ImageUtils2.growRegion(map, 0, new Rect(0, 0, clipMat.width(), clipMat.height()), clipMat.width(), clipMat.height(),0);
       Collections.sort(growRegion,new PointYDeltaComparator());
       // lastRow is the latest row holding ink. Its start value 0 also means none seen yet, so ink
       // in row 0 never triggers the gap test for the next ink row.
       int lastRow = 0;
       for (int row = 0; row < clipMat.height(); row++) {
           List<Point> rowPoints = new ArrayList<Point>();
           for(int k=0;k<growRegion.size();k++){
        	   Point point = growRegion.get(k);
        	   if (row == point.y) {
        		   rowPoints.add(point);
        	   }
           }
           if(rowPoints.size()>0){
               // A gap means at least one empty row between lastRow and the current ink row.
               if ((row - lastRow >= 2) && lastRow!=0) {
            	   // When the block above the gap ends by row 9, all ink at or above lastRow is
            	   // erased. Example: ink in rows 2..6, rows 7..8 empty and ink again at 9 wipes
            	   // rows up to 6.
            	   if(lastRow<=9){
            		   for(int i=0;i<growRegion.size();i++){
            			   Point point = growRegion.get(i);
            			   if(point.y<=lastRow){
            				   clipMat.put((int)point.y, (int)point.x, 255);
            			   }
            		   }
            	   }else{
            		   // Otherwise the block below is erased when more than three rows separate it
            		   // from lastRow and it starts at row 45 or lower. Example: ink ending at row
            		   // 40 and resuming at 46 wipes everything from row 46 down.
            		   if((row-lastRow)>3 && row>= 45){
                		   for(int i=0;i<growRegion.size();i++){
                			   Point point = growRegion.get(i);
                			   if(point.y>=row){
                				   clipMat.put((int)point.y, (int)point.x, 255);
                			   }
                		   }
                	   }
            	   }
               }
               // Erasing writes to clipMat but not to growRegion, so rows wiped here still count
               // as ink for the remaining rows.
               lastRow = row;
           }
       }
       return clipMat;
   }
   
   // Erases weakly connected pixels in the outer left and right columns.
   private static Mat clearEdgeColumns(Mat clipMat, int[][] map, List<Point> growRegion, int width) {
       // result is the same Mat as clipMat, so pixels are erased in the caller's image.
       Mat result = clipMat;
       Collections.sort(ImageUtils2.growRegion(imageProcessor.toPixelMatrix(clipMat), 0, new Rect(0, 0, clipMat.width(), clipMat.height()), clipMat.width(), clipMat.height(),0),new PointXColumnComparator());
       for (int col = 0; col<width; col++) {
           // Only the outer 7.5% of columns on each side are examined. Example: width 40 checks
           // columns 0..3 and 37..39.
           if (col <= width * 0.075 || col >= width * 0.925) {
        	   List<Point> points = new ArrayList<Point>();
        	   for(int i=0;i<growRegion.size();i++){
        		   Point point = growRegion.get(i);
        		   if (point.x == col) {
        			   points.add(point);
        		   }
        	   }
               if (points.size() > 0) {
            	   for(int i=0;i<points.size();i++){
            		   Point point = points.get(i);
            		   Point right = new Point(point.x + 1, point.y);
                       Point rightUp = new Point(point.x + 1, point.y - 1);
                       Point rightDown = new Point(point.x + 1, point.y + 1);
                       Point left = new Point(point.x - 1, point.y);
                       Point leftDown = new Point(point.x - 1, point.y + 1);
                       Point leftUp = new Point(point.x - 1, point.y - 1);
                       // Counts ink among the six neighbours in the two adjacent columns; the
                       // pixels straight above and below are not counted. A point with fewer than
                       // two is erased. Example: a one-pixel-wide vertical edge line scores 0 at
                       // every point and vanishes, while a point in the middle of a solid
                       // 3-px-wide stroke scores 6.
                       int scores=0;
                       if (growRegion.contains(right)) {
                           scores++;
                       }
                       if (growRegion.contains(rightUp)) {
                           scores++;
                       }
                       if (growRegion.contains(rightDown)) {
                           scores++;
                       }
                       if (growRegion.contains(left)) {
                           scores++;
                       }
                       if (growRegion.contains(leftDown)) {
                           scores++;
                       }
                       if (growRegion.contains(leftUp)) {
                           scores++;
                       }
                       if (scores < 2) {
                           result.put((int)point.y, (int)point.x, 255);
            		   }
            	   }
               
               }
           }
       }
       return result;
   }
   
   // Erases weakly connected pixels in the top and bottom rows.
   private static Mat clearEdgeRows(Mat clipMat, int height, int[][] map, List<Point> growRegion) {
       // Erases in place, like clearEdgeColumns.
       Mat result = clipMat;
       for (int row = 0; row < height; row++) {
           // The bands are rows 2 through 17.4% of the height, and rows from 82.6% of the height
           // through row 51. Example: height 52 gives rows 2..9 and 43..51.
           if ((row >= 2 && row <= height * 0.174) || ((row <= 51 && row >= height * 0.826))) { 
        	   List<Point> points = new ArrayList<Point>();
    		   for(int i=0;i<growRegion.size();i++){
    			   Point point = growRegion.get(i);
    			   if (point.y == row) {
    				   points.add(point);
    			   }
    		   }
               if (points.size() > 0) {
                  
            	   for(int i=0;i<points.size();i++){
            		   Point point = points.get(i);
            		   Point up = new Point(point.x, point.y - 1);
                       Point rightUp = new Point(point.x + 1, point.y - 1);
                       Point leftUp = new Point(point.x - 1, point.y - 1);
                       Point down = new Point(point.x, point.y + 1);
                       Point rightDown = new Point(point.x + 1, point.y + 1);
                       Point leftDown = new Point(point.x - 1, point.y + 1);
                       // Mirrors the column test: only the six neighbours in the rows above and
                       // below count, so a one-pixel-high horizontal line scores 0 and is erased.
                       int scores =0;
                       if (growRegion.contains(up)) {
                           scores++;
                       }
                       if (growRegion.contains(rightUp)) {
                           scores++;
                       }
                       if (growRegion.contains(leftUp)) {
                           scores++;
                       }
                       if (growRegion.contains(down)) {
                           scores++;
                       }
                       if (growRegion.contains(rightDown)) {
                           scores++;
                       }
                       if (growRegion.contains(leftDown)) {
                           scores++;
                       }
                       if (scores < 2) {
                           result.put((int)point.y, (int)point.x, 255);
            		   }
            	   }

               }

           }
       }
       return result;
   }

   
  /**
   * Whitens contours judged to be noise in a digit crop and returns a crop of the input's original
   * size. The second-to-last contour after sorting is taken as the main shape, maxRect. Each
   * contour under cutArea is then kept or filled white depending on where it sits and how much ink
   * joins it to that shape.
   */
  public static Mat cleanContourNoise(Mat clipMat, double cutArea) {
       boolean bottomDigit=false;
      // Width and height are read before padding, so the final crop at (2,2) restores the input
      // size.
      int width = clipMat.width();
      int height = clipMat.height();
		// Adds a 2-px white frame so that shapes touching the crop's edge still have white on
		// every side for findContours.
		Imgproc.copyMakeBorder(clipMat, clipMat, 2, 2, 2, 2, Imgproc.BORDER_CONSTANT, new Scalar(255,255,255));

       Mat result;
       if (clipMat.channels() != 1) {
           Imgproc.cvtColor(clipMat, clipMat, Imgproc.COLOR_BGR2GRAY);
           result = clipMat.clone();
       } else {
           result = clipMat.clone();
       }
       
       List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
       Mat hierarchy = new Mat();
       // Runs on a clone. RETR_LIST returns every contour as a flat list with no nesting.
       Imgproc.findContours(clipMat.clone(), contours, hierarchy, Imgproc.RETR_LIST,
               Imgproc.CHAIN_APPROX_SIMPLE);
       Rect maxRect = null;
       int bottomIndex=-1;
       // With at least two contours, the one at index size-2 after ContourAreaDiffComparator
       // sorting becomes the main contour, and bottomIndex records that index. With one contour or
       // none, maxRect stays null.
       if(contours.size()>1){
    	   Collections.sort(contours,new ContourAreaDiffComparator());
    	   MatOfPoint maxContour = contours.get(contours.size()-2);
           for(int i=0;i<contours.size();i++){
    		   bottomIndex=contours.size()-2;
    	   }
           maxRect = Imgproc.boundingRect(maxContour);
       }
       if(maxRect !=null){
    	   Mat tempMat = ImageUtils2.cropToRect(clipMat,maxRect);
    	   // bottomDigit is true when the main contour's crop passes isDigitShape as a single
    	   // stroke of at least 10 rows. In that case every contour under cutArea is filled white.
    	   bottomDigit=isDigitShape(tempMat,tempMat.width(),tempMat.height(),true,0.2);
       }
       for (int contourIndex = 0; contourIndex < contours.size()-1; contourIndex++) {
           MatOfPoint mop = contours.get(contourIndex);
           // The main contour is whitened only when it sits wholly in the top or bottom third of
           // the padded crop. Example: padded height 56 gives 56/3+2 = 20, so a bottom edge above
           // row 20 is whitened. It also gives 56/3*2+2 = 38, so a top edge below row 38 is
           // whitened.
           if(contourIndex==bottomIndex){
        	   if(maxRect != null){
        		   if((maxRect.y + maxRect.height)<(clipMat.height() / 3+2)){
        			   Imgproc.drawContours(result, contours, contourIndex, new Scalar(255), Core.FILLED);
        		   }else if((maxRect.y)>(clipMat.height() / 3 * 2+2)){
        			   Imgproc.drawContours(result, contours, contourIndex, new Scalar(255), Core.FILLED);
        		   }
        	   }
           }else if ((Imgproc.contourArea(mop) < cutArea)&& maxRect!=null) {
               Rect markRect = Imgproc.boundingRect(mop);
               
               if(bottomDigit) {
                   Imgproc.drawContours(result, contours, contourIndex, new Scalar(255), Core.FILLED);
               }else if((markRect.x>maxRect.x)&&markRect.x>(clipMat.width()/2)
           		&& (markRect.y<(clipMat.height() / 2))&&(Imgproc.contourArea(mop)>6)) {
                   List<Point> growRegion = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(result), 0, new Rect(0, 0, clipMat.width(), clipMat.height()), clipMat.width(), clipMat.height(),0);
                   List<Point> markPoints = new ArrayList<Point>();
                   for(int i=0;i<growRegion.size();i++){
                  	 Point point = growRegion.get(i);
                  	 if(markRect.contains(point)){
                  		 markPoints.add(point);
                  	 }
                   }
                   // With more than four ink points inside the contour's box, a 6-row probe box is
                   // built. It starts 4 px left of the first sorted point's x, at the y of the
                   // point at index numbers/2, and its width is the spread of the sorted x values
                   // plus 5. Example: first x 30 and last x 36 give a probe at x 26, width 11.
                   // Fewer than three ink points in the probe outside the contour's box mark the
                   // contour as detached.
                   if(markPoints.size()>4){
                	   Collections.sort(markPoints,new PointXOrderComparator());
                	   Point fivePoint1 = markPoints.get(0);
                	   double fiveX = fivePoint1.x;
                	   int numbers=0;
                	   for(int i=0;i<markPoints.size();i++){
                    	   if(markPoints.get(i).x==fiveX){numbers++;}
                       }
                	   double fiveY = markPoints.get(numbers/2).y;
                	   Point fivePoint = new Point(fiveX,fiveY);
                	   int range=(int)(markPoints.get(markPoints.size()-1).x-fiveX+5);
                      Rect origin =  new Rect((int)fivePoint.x-4,(int)fivePoint.y,range,6);
                      
                      List<Point> originPoints = new ArrayList<Point>();
                	  for(int i=0;i<growRegion.size();i++){
                 		 Point point = growRegion.get(i);
                 		 if (origin.contains(point)&&(!markPoints.contains(point))) {
                         originPoints.add(point);
                 		 }
                	  }
                      
                      if(originPoints.size()<3){
                    	  Imgproc.drawContours(result, contours, contourIndex, new Scalar(255), Core.FILLED);
                      }
                 	  
                   	}else{
                   		// With four or fewer points in the box, the contour is whitened outright.
                   		Imgproc.drawContours(result, contours, contourIndex, new Scalar(255), Core.FILLED);
                   	}
               }else if(markRect.width>7 && markRect.height>2 && (Imgproc.contourArea(mop)>8)){
            	   
            	   List<Point> growRegion = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(result), 0, new Rect(0, 0, clipMat.width(), clipMat.height()), clipMat.width(), clipMat.height(),0);
            	   List<Point> containNoises = new ArrayList<Point>();
            	   List<Point> originPoints = new ArrayList<Point>();
            	   List<Point> bottomPoints = new ArrayList<Point>();
            	   Rect bordRect = new Rect(markRect.x-3,markRect.y-4,markRect.width+6,markRect.height+8);
            	   for(int i=0;i<growRegion.size();i++){
            		   Point point = growRegion.get(i);
            		   if(markRect.contains(point)){
            			   originPoints.add(point);
            		   }
            		   if(maxRect.contains(point)){
            			   bottomPoints.add(point);
            		   }
            		   if(bordRect.contains(point)){
            			   containNoises.add(point);
            		   }
            	   }
            	   int bottomNoises=0;
            	   for(int i=0;i<containNoises.size();i++){
            		   Point point = containNoises.get(i);
            		   if(bottomPoints.contains(point)&&(!originPoints.contains(point))){
            			   bottomNoises++;
            		   }
            	   }
            	   
            	   if(bottomNoises<3) {
                	   Imgproc.drawContours(result, contours, contourIndex, new Scalar(255), Core.FILLED);
                   }
               }
           } else
           {
        	    // Contours at or above cutArea are filled white. The loop stops before the last
        	    // (largest) contour, the cell's white background, and fills none when maxRect is null.
        	    Imgproc.drawContours(result, contours, contourIndex, new Scalar(255), Core.FILLED);
           }
       }
       // Removes the 2-px padding. The crop is taken from result, where the whitened contours were
       // drawn.
       result=ImageUtils2.cropToRect(result, new Rect(2,2,width,height));	
       return result;
   }
  
   /**
    * Fills in missing cell rects from the one or two found, for marks of 2 or 3 cells. It returns
    * originRects itself when the count already matches. Otherwise it returns a new list holding
    * exactly mark.total rects, or an empty list for any case not handled below. New rects take the
    * found rect's y, mark.width and mark.height, and are placed mark.width apart, or mark.width+12
    * apart where a 12-px separator is added.
    */
   private static List<Rect> completeMarkRects(List<Rect> originRects,Mark mark) {
	   List<Rect> rects = new ArrayList<Rect>();
	   if (mark.total==originRects.size()) {
		   return originRects;
	   }
	   // When one of two cells is found, x below 26 makes it the first cell and x above 50 the
	   // second; x in 26..50 leaves the list empty. Example: x=10 with width 30 adds a second cell
	   // at x=52.
	   if(mark.total==2){
		   if(originRects.size()==1){
			   Rect rect = originRects.get(0);
			   if(rect.x<26){
				   rects.add(rect);
				   rects.add(new Rect(rect.x+mark.width+12, rect.y, mark.width, mark.height));
			   }else if(rect.x>50){
				   rects.add(new Rect(rect.x-mark.width-12, rect.y, mark.width, mark.height));
				   rects.add(rect);
			   }
			   
		   }
	   }else if(mark.total==3){
		   // When one of three cells is found, x below 26 makes it the first cell, x below 60 the
		   // middle one and x above 85 the third; x in 60..85 leaves the list empty. Only the
		   // first and third cases insert the 12-px separator before the third cell.
		   if(originRects.size()==1){
			   Rect rect = originRects.get(0);
			   if(rect.x<26){
				   rects.add(rect);
				   rects.add(new Rect(rect.x+mark.width, rect.y, mark.width, mark.height));
				   rects.add(new Rect(rect.x+mark.width*2+12, rect.y, mark.width, mark.height));
			   }else if(rect.x<60){
				   rects.add(new Rect(rect.x-mark.width, rect.y, mark.width, mark.height));
				   rects.add(rect);
				   rects.add(new Rect(rect.x+mark.width, rect.y, mark.width, mark.height));
			   }else if(rect.x>85){
				   rects.add(new Rect(rect.x-mark.width*2-12, rect.y, mark.width, mark.height));
				   rects.add(new Rect(rect.x-mark.width-12, rect.y, mark.width, mark.height));
				   rects.add(rect);
			   }
			   
		   }else if(originRects.size()==2){
			   Rect rect1 = originRects.get(0);
			   Rect rect2 = originRects.get(1);
			   
			   
			   if(rect1.x>26){
				   rects.add(new Rect(rect1.x-mark.width, rect1.y, mark.width, mark.height));
				   rects.add(rect1);
				   rects.add(rect2);
			   }else if(rect2.x<87){
				   rects.add(rect1);
				   rects.add(rect2);
				   rects.add(new Rect(rect2.x+mark.width+12, rect2.y, mark.width, mark.height));
			   }else{
				   rects.add(rect1);
				   rects.add(new Rect(rect1.x+mark.width, rect1.y, mark.width, mark.height));
				   rects.add(rect2);
			   }
		   }
	   }
	    return rects;
	}

	
	// Crops the digit cells from the binarized mark; locates them by contours when no cell rects are known.
	private static List<Mat> extractMarkDigits(Mat clipMat, List<Rect> boundRects, int index,Mark mark) {
		List<Mat> markList = new ArrayList<>();

		// clipMat is the caller's normalMark and is also the binarization target, so each call
		// re-processes the same image.
		ImageUtils2.blur(clipMat, 1);

		ImageUtils2.adaptiveBinarize(clipMat, clipMat, 31, 8);
		// With known cell rects, index 5 cuts every cell and any other index cuts only that one.
		// boundRects is expected to hold mark.total rects, as completeMarkRects provides.
		if(boundRects.size()>0){
			
			if (index == defaultIndex) {
				for(int i=0;i<mark.total;i++){
					Rect rect = boundRects.get(i);
					// Stretches or shrinks the rect to 52 rows around its centre, editing the Rect
					// inside boundRects. Example: height 40 gives diff 12, so y moves up 6 and the
					// height becomes 52. Height 55 gives diff -3, so y becomes (int)(y+1.5) and
					// the height 52.
					double diff = 52 - rect.height;
					rect.y = (int)(rect.y - diff / 2);
					rect.height = (int)(rect.height + diff);
					Mat temp = ImageUtils2.cropToRect(clipMat,rect);

					// cleanBorderNoise's fixed checks at rows 44..49 fall inside these 52-row
					// crops.
					markList.add(normalizeDigit(rect,cleanBorderNoise(temp),index,boundRects));
				}
			}else{
				  System.out.println(".......markList...single..."  );
				   Rect rect = boundRects.get(index);
					double diff = 52 - rect.height;
					rect.y = (int)(rect.y - diff / 2);
					rect.height = (int)(rect.height + diff);
					Mat temp = ImageUtils2.cropToRect(clipMat,rect);
					markList.add(normalizeDigit(rect,cleanBorderNoise(temp),index,boundRects));
			}
		}else{
			// Without cell rects, cells are found from contours of the binarized crop with an area
			// between 30% and 170% of one cell. Example: a 40x50 cell gives bounds 600 and 3400.
			System.out.println(".......getMatOfPoint......"  );
			Mat copy = clipMat.clone();
			ArrayList<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Mat hierarchy = new Mat();
			if (copy.channels() != 1)
				Imgproc.cvtColor(copy, copy, Imgproc.COLOR_BGR2GRAY);
			List<MatOfPoint> matOfPointList = findFilteredContours(contours,copy, hierarchy, (int)(mark.width*mark.height*0.3),(int)(mark.width*mark.height*1.7));
			System.out.println(".......matOfPointList.size() "+matOfPointList.size());

			if (matOfPointList.size() > 0) {
				// Blobs wider than 53 px are dropped; when none remain, the method returns null.
				List<Rect> relaBoundRects = boundingRectsWithMaxWidth(matOfPointList,53);
				if(relaBoundRects.size()==0){
					return null;
				}
					List<Rect> validList = new ArrayList<Rect>();
					// Walks the rects in sorted order. Each rect1 enters validList at most once,
					// guarded by flag, and a later rect removed as nested is never visited as
					// rect1 itself.
					for (int index1 = 0; index1 < relaBoundRects.size(); index1++) {
						boolean flag = false;
						Rect rect1 = relaBoundRects.get(index1);
						for (int index2 = index1+1; index2 < relaBoundRects.size(); index2++) {
							Rect rect2 = relaBoundRects.get(index2);
							int x=rect2.x;
							int y=rect2.y;
							// When a later rect's top-left lies inside rect1, one of the two is
							// kept (rect2 if wider than 30), and rect2 is dropped from the list.
							if (rect1.contains(new Point(x,y))) {
								relaBoundRects.remove(index2--);
								if (!flag) {
									if (rect2.width>30) {
										validList.add(rect2);
									}else{
										validList.add(rect1);	
									}
									flag = true;
								}
							} else {
								if (!flag) {
									validList.add(rect1);
									flag = true;
								}
							}
						}
						if (!flag) {
							validList.add(rect1);
						}
					}
					
					// completeMarkRects returns validList itself if it already has mark.total
					// rects, and otherwise mark.total new rects or none. The null slots below
					// cover the empty case.
					List<Rect> rects = completeMarkRects(validList,mark);
					
					if (index == defaultIndex) {
						for(int i=0;i<mark.total;i++){
							// With fewer rects than cells, every slot is null, giving mark.total
							// nulls.
							if(rects.size()>=mark.total){
								Rect rect = rects.get(i);
								double diff = 52 - rect.height;
								rect.y = (int)(rect.y - diff / 2);
								rect.height = (int)(rect.height + diff);
								Mat temp = ImageUtils2.cropToRect(clipMat,rect);

								markList.add(normalizeDigit(rect,cleanBorderNoise(temp),index,rects));
						
							}else{
								markList.add(null);
							}
						}
						
					} else {
						// An index past the end of rects yields one null entry.
						if(rects.size()>=index+1){
							Rect rect = rects.get(index);

							double diff = 52 - rect.height;
							rect.y = (int)(rect.y - diff / 2);
							rect.height = (int)(rect.height + diff);
							Mat tempMat = ImageUtils2.cropToRect(clipMat,rect);

							markList.add(normalizeDigit(rect,cleanBorderNoise(tempMat),index,rects));
						}else{
							markList.add(null);
						}
					}
				
			}else{
				return null;
			}
		}
		
		return markList;
	}

	/**
	 * Returns a new single-channel copy in which only the interior survives: rows 5 through rows-9
	 * and columns 4 through cols-7. Every other pixel is set to 255. Example: a 60x100 image keeps
	 * rows 5..51 and columns 4..93. A colour input is first converted to gray in place.
	 */
	private static Mat clearFrameBorder(Mat clipMat) {
		if (clipMat.channels() != 1)
			Imgproc.cvtColor(clipMat, clipMat, Imgproc.COLOR_BGR2GRAY, 1);
		Mat tmp = clipMat.clone();
		Mat mat = new Mat(clipMat.size(), clipMat.type());
		final double WHITE = 255;
        int rowNumber = mat.rows();
        int columNumber = mat.cols();
		for(int row = 0; row<rowNumber;row++){
			for(int col = 0;col < columNumber;col++){
		        double data = WHITE;
		        
				if(row >4 &&row< rowNumber-8 && col <columNumber-6 &&col >3 ) {
					data =tmp.get(row, col).clone()[0];
				}
				mat.put(row, col, data);
			}
		}
		
		return mat;
	}
	
	/**
	 * Works like clearFrameBorder with a deeper vertical margin: it keeps rows 10 through rows-10
	 * and columns 3 through cols-3 and whitens the rest. Example: a 62-row cell keeps rows 10..52,
	 * so the 6-px strips recognizeMarks added above and below are whitened along with a few rows
	 * more.
	 */
	private static Mat clearBorderMargin(Mat clipMat) {
		if (clipMat.channels() != 1)
			Imgproc.cvtColor(clipMat, clipMat, Imgproc.COLOR_BGR2GRAY, 1);
		Mat tmp = clipMat.clone();
		Mat mat = new Mat(clipMat.size(), clipMat.type());
		final double WHITE = 255;
        int rowNumber = mat.height();
        int columNumber = mat.width();
		for(int row = 0; row<rowNumber;row++){
			for(int col = 0;col < columNumber;col++){
		        double data = WHITE;
		        
				if(row >9 &&row< rowNumber-9 && col <columNumber-2 &&col >2 ) {
					data =tmp.get(row, col).clone()[0];
				}
				mat.put(row, col, data);
			}
		}
		return mat;
	}
	
	/**
	 * Cleans the crop with cleanContourNoise at cutArea 70, then tries up to three region-growing
	 * seeds in a box covering the central 60% of the image, widening it by 10 px for the last try.
	 * The first attempt yielding more than 30 points is bounded and passed to processDigitRegion.
	 * It returns null when all three attempts find 30 or fewer points, or when processDigitRegion
	 * returns null. Example: a 40x52 image gives a seed box at (8,10) of size 24x31, and at (3,10)
	 * of size 34x31 on the third try.
	 */
	public static Mat normalizeDigit(Rect rect,Mat image,int index,List<Rect> rects) {
		image=cleanContourNoise( image,70);
		double destWidth = image.width()*0.6;
		double destHeight = image.height()*0.6;
		Size shapeSize = new Size(destWidth,destHeight);
		double originX = image.width()/2-(destWidth)/2;
		double originY = image.height()/2-(destHeight)/2;
		Rect shapeArea = new Rect(new Point(originX,originY),shapeSize);
	    
	    int[][] m = imageProcessor.toPixelMatrix(image.clone());
	    List<Point> growRegion = ImageUtils2.growRegion(m, 0, shapeArea, rect.width, rect.height,4);
	    if (growRegion.size() > 30) {
	    	Rect boundingRect = boundingRectOfPoints(growRegion);
		    return processDigitRegion(image,boundingRect,index,rects);
		}
	    
	    growRegion = ImageUtils2.growRegion(m, 0, shapeArea, rect.width+2, rect.height+2,6);
		if (growRegion.size() > 30) {
			Rect boundingRect = boundingRectOfPoints(growRegion);
    	    return processDigitRegion(image,boundingRect,index,rects);
	    }
		shapeArea.width = shapeArea.width + 10;
		shapeArea.x = shapeArea.x - 5;
		growRegion = ImageUtils2.growRegion(m, 0, shapeArea, rect.width+2, rect.height+2,4);
		if (growRegion.size() > 30) {
			Rect boundingRect = boundingRectOfPoints(growRegion);
    	    return processDigitRegion(image,boundingRect,index,rects);
	    }
		return null;
		
	}
	
	/**
	 * Sorts the caller's list in place twice and takes the first and last points after each sort
	 * as the x and y extremes. Width and height count both end pixels; example: x from 3 to 12
	 * gives width 10. The list must not be empty, since get(0) throws IndexOutOfBoundsException.
	 */
	private static Rect boundingRectOfPoints(List<Point> points) {
		Collections.sort(points, new PointXTruncComparator());
		double minX=points.get(0).x;
		double maxX=points.get(points.size()-1).x;
		double width = maxX-minX;
		
		Collections.sort(points, new PointYComparator4());
		double maxY=points.get(points.size()-1).y;
		double minY=points.get(0).y;
		double height = maxY-minY;
		Point leftUp = new Point(minX,minY);
		return new Rect(leftUp,new Size(width+1,height+1));
	}

	
	/**
	 * Turns a bounded glyph into the final image or null. Small or solid crops may end as null or
	 * as a drawn glyph through the fallback methods. The remaining path trims the glyph, cleans
	 * its strokes and smooths its edges, then pads it to a square, scales it to 20x20, frames it
	 * to 28x28 and binarizes it.
	 */
	private static Mat processDigitRegion(Mat clipMat,Rect boundingRect,int index,List<Rect> rects) {
		Mat digitMat = ImageUtils2.cropToRect(clipMat,boundingRect);
		
		// A crop of fewer than 6 rows is taken as no digit.
		if(digitMat.height()<6){
			return null;
		}
		// Small, almost solid blobs are treated as noise.
		if(digitMat.height()<10 && digitMat.width()<10){
			
			// The fill ratio divides by the area below the top three rows. Example: an 8x8 crop
			// with 33 ink points in its lower 5x8 area gives 33/40 = 0.825, which is over 0.8, so
			// the result is null.
			Rect rect = new Rect(0,3,digitMat.width(),digitMat.height());
			List<Point> points = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(digitMat), 0, rect, digitMat.width(), digitMat.height()-3,0);
			double rate = (double)points.size()/((digitMat.height()-3)*digitMat.width());
		    if(rate>0.8){
		    	return null;
		    }
		}
		// The fallbacks return their input object when they decide nothing, so comparing
		// references tells a replacement apart. A null from them is also returned here.
		if (digitMat.width() > 15 && digitMat.height() > 20) {
			Mat tempMat = fallbackCenterGlyph(digitMat,index,rects);
			if(tempMat !=digitMat){
				return tempMat;
			}
			digitMat=tempMat;
		}
		// A single straight stroke is replaced by a clean vertical line.
		if(isDigitShape(digitMat.clone(),digitMat.width(),digitMat.height(),true,0.2)){
			digitMat = new Mat(new Size(28,28),digitMat.type());
			for (int row = 0; row < 28; row++) {
	        	   for (int col = 0; col < 28; col++) {
	        		   digitMat.put(row, col, 255);
	        	   }
	           }
			Core.line(digitMat, new Point(14,6), new Point(14,22), new Scalar(0,255,0), 2);
			return digitMat;
		}
		
		// Crops under 20x20 and wider than 5 px get the same reference test with fallbackGlyph.
		if(digitMat.height()<20 && (digitMat.width()<20)&& digitMat.width()>5){
			Mat tempMat = fallbackGlyph(digitMat,index,rects);
			if(tempMat !=digitMat){
				return tempMat;
			}
			digitMat=tempMat;
		}
		
		 // trimGlyphMargins may cut off a part of the glyph and clear horizontalCleanup.
		 if(digitMat.height()>24 && (digitMat.width()>10)){
			 digitMat = trimGlyphMargins(digitMat);
		 }
		double preH =digitMat.height();
		double preW =digitMat.width();		
		double preRate=preW/preH;
		
		// Narrow shapes go to trimBottom when they are taller than 32 rows or 11 px wide or less,
		// with a width/height ratio of at most 18/35, about 0.514. Example: 16x36 gives 0.44 and
		// is trimmed; 20x36 gives 0.56 and is not.
		if(((preH>32)||(preW<=11)) && preRate<=(18.0/35.0)){
			digitMat = trimBottom(digitMat);
		}
		digitMat = removeStrokeArtifacts(digitMat);
		
		if(horizontalCleanup){
			digitMat = removeHorizontalLine(digitMat);
		}
		if(verticalCleanup ){
			// removeVerticalLine only runs on glyphs over 15 rows tall.
			if(digitMat.height()>15){
				digitMat = removeVerticalLine(digitMat);
			}
			
		}
		digitMat = smoothDigitEdges(digitMat);
		
        double w = digitMat.width();
        double h = digitMat.height();

        // Pad to a square, then scale to 20x20 inside a 28x28 white frame.
        if (h > w) {
            double delta=(h-w)/2;
            int borderWidth=(int)delta;
            Imgproc.copyMakeBorder(digitMat, digitMat,0,0, borderWidth, borderWidth, Imgproc.BORDER_CONSTANT, new Scalar(255,255,255));
 
        } else {
            double delta=(w-h)/2;
            int borderWidth=(int)delta;
            Imgproc.copyMakeBorder(digitMat, digitMat, borderWidth,borderWidth ,0,0, Imgproc.BORDER_CONSTANT, new Scalar(255,255,255));

        }
        ImageUtils2.adaptiveBinarize(digitMat,digitMat, 35, 20);
        // With the 4 px frame the result is 28x28.
        Imgproc.resize(digitMat, digitMat,new Size(20, 20),0,0,Imgproc.INTER_CUBIC);
        Imgproc.copyMakeBorder(digitMat, digitMat, 4, 4, 4, 4, Imgproc.BORDER_CONSTANT, new Scalar(255,255,255));

        if (digitMat.channels() != 1) {
            Imgproc.cvtColor(digitMat, digitMat, Imgproc.COLOR_BGR2GRAY, 1);
        }

        // A last Otsu pass binarizes the image after the cubic resize.
        ImageUtils2.binarizeOtsu(digitMat,digitMat, 20);

        // Restores both cleanup flags for the next digit. They can only have been cleared earlier
        // in this same call, by trimGlyphMargins or removeHorizontalLine.
        horizontalCleanup = true;verticalCleanup=true;
        return digitMat;
	}
	/**
	 * Looks for a gap in the top rows of a glyph. When the bottom part and the right-hand edge
	 * both read as single strokes, it closes that gap with a 2-px black line between the two
	 * points bordering it. Returns the input Mat, drawn on in place when the line is added.
	 */
	private static Mat removeStrokeArtifacts(Mat clipMat) {
		
		Rect rect = new Rect(0, 0, clipMat.width(), clipMat.height());
		int width = clipMat.width();
		int height = clipMat.height();
		int[][] map = imageProcessor.toPixelMatrix(clipMat);
		List<Point> growRegion = ImageUtils2.growRegion(map, 0, rect, width, height,0);
		
		Collections.sort(growRegion,new PointYComparator());
		List<List<Point>> rowPoints = new ArrayList<List<Point>>();
		boolean isParted=false;
		Point part1 = null;
		Point part2=null;
		// Look for a gap in the first five rows of the glyph.
		done:{
			for (int row = 0; row < height; row++) {
				List<Point> rowPoint = new ArrayList<Point>();
				// Stops after row 4, so at most rows 0..4 are searched.
				if(row>4){ break done;}
				for(int i=0;i<growRegion.size();i++){
					Point point = growRegion.get(i);
					if (point.y == row) {
						rowPoint.add(point);
					}
				}
				rowPoints.add(rowPoint);
				if (rowPoint.size() >2) {
					for (int j = 0; j < rowPoint.size()-1; j++) {
						double left = rowPoint.get(j).x;
						double right = rowPoint.get(j+1).x;
						double range = right-left;
						// A gap counts when it is over 3 px in row 0, or over 1 px in rows 1..4.
						if ((range>3&&row==0 )|| (range>1&&row>0 ) ) {
							part1=rowPoint.get(j);
							part2=rowPoint.get(j+1);
							isParted=true;
							if(row>0){
								right = rowPoint.get(j+1).x;
								left = rowPoint.get(j).x;
								// For a gap below row 0, ink in the row above is counted between
								// the two bordering x values. range == counts+1 means every column
								// strictly inside the gap has ink just above, so the gap is closed
								// there and not treated as parted. Example: points at x=5 and x=8
								// give range 3, and two ink points at x=6 and 7 in the row above
								// cancel the gap.
								List<Point> upRaw = rowPoints.get(row-1);
								int counts=0;
								for(int i=0;i<upRaw.size();i++){
									Point point = upRaw.get(i);
    								if((point.x>left)&&(point.x<right)){
    									counts++;
    								}
								}
								if(range==counts+1){
									isParted=false;break done;
								}
							}
							break done;
						}
					}
				}

			}
		}
		
		
		if(isParted){
			// The test region starts two rows below two-thirds of the height. Example: height 30
			// starts it at row 22.
			Rect bottomRect = new Rect(0, height/3*2+2, width, height);
			Mat mat = ImageUtils2.cropToRect(clipMat,bottomRect);
			if(isDigitShapeSimple(mat,mat.width(),mat.height(),false)){
				Mat copy = clipMat.clone();
				for (int row = 0; row < height; row++) {
					List<Point> rowPoint = new ArrayList<Point>();
					for(int i=0;i<growRegion.size();i++){
	    				Point point = growRegion.get(i);
	    				if (point.y == row) {
	    					rowPoint.add(point);
	    				}
					}
					if(rowPoint.size()>0){
						// On a copy, rows 0..6 are wiped and every later row keeps only its last
						// two points in sorted order, so what survives is the glyph's right-hand
						// edge. That remnant must also read as a single stroke.
						if(row<7){
							for(int j=0;j<rowPoint.size();j++){
								Point point = rowPoint.get(j);
		    					copy.put((int)point.y, (int)point.x, 255);
							}
						}else{
							for (int j = 0; j < rowPoint.size()-1; j++) {
								Point point = rowPoint.get(j);
								if(j==rowPoint.size()-1||j==rowPoint.size()-2){
									continue;
								}
								copy.put((int)point.y, (int)point.x, 255);
							}
						}
						
					}
				}

				Mat digitMat = ImageUtils2.cropToRect(copy,boundingRectOfPoints(ImageUtils2.growRegion(imageProcessor.toPixelMatrix(copy), 0, rect, width, height,0)));
				
				if(isDigitShapeSimple(digitMat,digitMat.width(),digitMat.height(),false)){
					// The gap line is drawn on clipMat itself; the copy only served the test.
					Core.line(clipMat, part1, part2, new Scalar(0,0,0),2);
					return clipMat;
				}
			}
		}
		return clipMat;
	}
	
	
	
	/**
	 * Thins and trims a binarized glyph. It first drops weakly attached pixels. It then erases
	 * caps above or below a hollow run when the rows around it look like outer spurs. Finally it
	 * crops to the ink and rebuilds the left and right strokes of rows split by one gap as thin
	 * lines along their middle points. The Otsu step is given digitMat as both source and target.
	 */
	private static Mat smoothDigitEdges(Mat digitMat){
		ImageUtils2.binarizeOtsu(digitMat,digitMat, 20);
		Mat tmp = new Mat(digitMat.size(), digitMat.type());

		List<Point> growRegion = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(digitMat), 0, new Rect(0, 0, digitMat.width(), digitMat.height()), digitMat.width(), digitMat.height(),0);
		for (int h = 0; h < tmp.height(); h++) {
	        for (int w = 0; w < tmp.width(); w++) {
		        tmp.put(h, w, 255);
	        }
        }

        // Drop pixels with fewer than two 4-neighbours.
        for (int i = 0; i < growRegion.size(); i++) {
        	Point point = growRegion.get(i);
    		Point left = new Point(point.x-1,point.y);
        	Point right = new Point(point.x+1,point.y);
        	Point up = new Point(point.x,point.y-1);
        	Point down = new Point(point.x,point.y+1);
        	int scores=0;
        	if(growRegion.contains(left)){scores++;}
        	if(growRegion.contains(right)){scores++;}
        	if(growRegion.contains(down)){scores++;}
        	if(growRegion.contains(up)){scores++;}
        	if(scores<2){
        		tmp.put((int)point.y, (int)point.x, 255);
        	}else{
 			   // Kept pixels copy their original values; everything else in tmp stays white.
 			   double[] originData = digitMat.get((int)point.y, (int)point.x).clone();
     		   tmp.put((int)point.y, (int)point.x, originData);
        	}
        }
        // Sets the margin below the last hollow row: 1 px, or 2 px when tmp is wider than 19.
        int range=1;
        if(tmp.width()>19){
        	range=2;
        }
    	List<Point> growRegion2 = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(tmp), 0, new Rect(0, 0, tmp.width(), tmp.height()), tmp.width(), tmp.height(),0);		
		Collections.sort(growRegion2,new PointXComparator());
		List<Point> hollowEdgeLeft = new ArrayList<>();
		List<List<Point>> rowPoints = new ArrayList<List<Point>>();
		for (int h = 0; h < tmp.height(); h++) {
			List<Point> rowPoint = new ArrayList<Point>();
			for(int i=0;i<growRegion2.size();i++){
				Point point = growRegion2.get(i);
				if (point.y == h) {
					rowPoint.add(point);
				}
			}
			// Each row with more than two points records the left point of every gap wider than 1
			// px, in row order, so one row can add several entries.
			if (rowPoint.size() > 2) {
				rowPoints.add(rowPoint);
				for (int j = 0; j < rowPoint.size()-1; j++) {
					double left = rowPoint.get(j).x;
					double right = rowPoint.get(j+1).x;
					double range2 = right-left;
					if (range2 > 1) {
						hollowEdgeLeft.add(rowPoint.get(j));
					}
				}
			}
				
		}
		// Needs more than three gap entries. The upper cap qualifies when the first two entries
		// are one row apart, the first lies within the top quarter (height/2*0.5 with integer
		// halving), and no earlier row of more than two points spans wider than the first gap row.
		// The lower cap qualifies when the last two entries are at most one row apart and the last
		// lies in the bottom quarter. Example: height 30 gives 7.5 and 22.5 as the limits.
		if(hollowEdgeLeft.size()>3){
			double firstYLeft = hollowEdgeLeft.get(0).y;
			double lastYLeft = hollowEdgeLeft.get(hollowEdgeLeft.size()-1).y;
			boolean isOuterUpHollowLeft=true;
			boolean isOuterDownHollowLeft=true;
			double DeltaLast= lastYLeft-hollowEdgeLeft.get(hollowEdgeLeft.size()-2).y;
			if(DeltaLast>1) {
				isOuterDownHollowLeft=false;
			}
			if(hollowEdgeLeft.get(1).y-firstYLeft !=1) {
				isOuterUpHollowLeft=false;
			}
			if(firstYLeft>tmp.height()/2*0.5){
				isOuterUpHollowLeft=false;
			}
			if(lastYLeft<tmp.height()/2*1.5){
				isOuterDownHollowLeft=false;
			}
			int firstGapRowSpan=0;
			for(int i=0;i<rowPoints.size();i++){
    			List<Point> temp = rowPoints.get(i);
    			if(temp.get(0).y==firstYLeft){
    				firstGapRowSpan=(int)(temp.get(temp.size()-1).x-temp.get(0).x);
    				break;
    			}
    		}
			if(firstGapRowSpan !=0){
				for(int i=0;i<rowPoints.size();i++){
        			List<Point> temp = rowPoints.get(i);
        			if(temp.get(0).y<firstYLeft){
        				int width = (int)(temp.get(temp.size()-1).x-temp.get(0).x);
        				if(width>firstGapRowSpan ){
        					isOuterUpHollowLeft=false;
        					break;
        				}
        			}
        		}
			}
			// Erases all ink more than two rows above the first gap row, but only when that row is
			// past row 2.
			if((firstYLeft>2) && isOuterUpHollowLeft){
				for (int row = 0; row<growRegion2.size(); row++) {
					Point point = growRegion2.get(row);
					if(point.y<firstYLeft-2){
								   tmp.put((int)point.y, (int)point.x, 255);
					}
				}
			}
			// Erases ink more than range rows below the last gap row, when more than range rows
			// follow it.
			if((tmp.height()-lastYLeft>range)&& isOuterDownHollowLeft){
		        for (int row = 0; row<growRegion2.size(); row++) {
		            Point point = growRegion2.get(row);
		            if(point.y>lastYLeft+range){
		                      tmp.put((int)point.y, (int)point.x, 255);
		            		}
		          	}
		    	}
        }
			
		// Crops to the ink left after the cleanup; the stroke rebuild below works in this crop's
		// coordinates.
		Mat leftTopMat = ImageUtils2.cropToRect(tmp,boundingRectOfPoints(ImageUtils2.growRegion(imageProcessor.toPixelMatrix(tmp), 0, new Rect(0, 0, tmp.width(), tmp.height()), tmp.width(), tmp.height(),0)));
		List<Point> growRegion3 = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(leftTopMat), 0, new Rect(0, 0, leftTopMat.width(), leftTopMat.height()), leftTopMat.width(), leftTopMat.height(),0);		
		Collections.sort(growRegion3,new PointXColumnComparator());		
		List<Point> midPointsLeft = new ArrayList<>();			
		List<Point> midPointsRight = new ArrayList<>(); 					 	
		List<List<Point>> columnPointsLeft = new ArrayList<List<Point>>();
		List<List<Point>> columnPointsRight = new ArrayList<List<Point>>();
		// Split rows with exactly one gap into a left and a right stroke.
		for (int h = 1; h < leftTopMat.height()+1; h++) {
			List<Point> rowPoint = new ArrayList<Point>();
			List<Point> rowPointLeftHalf = new ArrayList<Point>();
			List<Point> rowPointRightHalf = new ArrayList<Point>();
			for(int i=0;i<growRegion3.size();i++){
				Point point = growRegion3.get(i);
				if (point.y == h) {
					rowPoint.add(point);
				}
			}
			// Rows with more than four points and exactly one gap wider than 1 px are split at
			// that gap. Rows 1 through the crop height are scanned, so row 0 is never split.
			if (rowPoint.size() > 4) {
				int splitIndex =0;
				int count=0;
				for (int j = 0; j < rowPoint.size()-1; j++) {
					double left = rowPoint.get(j).x;
					double right = rowPoint.get(j+1).x;
					double delta=right-left;
					if (delta>1) {
						count=count+1;
						splitIndex=j;
					}
				}
				if(count==1){
					for(int k=0;k<=splitIndex;k++){
						rowPointLeftHalf.add(rowPoint.get(k));
					}
					for(int k=splitIndex+1;k<rowPoint.size();k++){
						rowPointRightHalf.add(rowPoint.get(k));
					}
					columnPointsLeft.add(rowPointLeftHalf);
					columnPointsRight.add(rowPointRightHalf);
				}
			}
				
		}
		
		// The rebuild needs more than three split rows on both sides.
		if(columnPointsLeft.size()>3 && columnPointsRight.size()>3){
		
			for(int i=0;i<columnPointsLeft.size();i++){
    			List<Point> temp = columnPointsLeft.get(i);
    			if((temp.size()>3 )&& (temp.size()<10)){
    				// A half row of 4..9 points contributes its middle point.
    				midPointsLeft.add(temp.get(temp.size()/2));
    			}
    		}
			
		    if(midPointsLeft.size()>4){
		    	List<Integer> disConnectionLeft = new ArrayList<>();
		    	for(int i=0;i<midPointsLeft.size()-1;i++){
					double yDelta = midPointsLeft.get(i+1).y-midPointsLeft.get(i).y;
					// A jump of more than one row between successive middle points is a break on
					// the left side. On the right side any step other than exactly 1 is a break,
					// including two entries on the same row.
					if(yDelta>1){
						disConnectionLeft.add(i);
					}
		    	}
		    	if(disConnectionLeft.size()>0){
		    		List<Point> removeLeftPoints = new ArrayList<>();
		        	int totalSize=midPointsLeft.size();
		        	// Short runs are dropped: a leading run of at most three points, a trailing
		        	// run of at most two, and any middle run of at most two. Example: left middle
		        	// rows 3,4,10,11,12,13,14 break at index 1, so rows 3 and 4 are dropped and
		        	// five remain.
		        	for(int i=0;i<disConnectionLeft.size();i++){
		        		if(i==0){
		        			if(disConnectionLeft.get(i)<3){
		        				for(int j=0;j<totalSize;j++){
		        					if(j<= disConnectionLeft.get(i)){
		        						removeLeftPoints.add(midPointsLeft.get(j));
		        					}
		        				}
		        			}
		        		}else if(i==disConnectionLeft.size()-1){
		        			int lastMargin = midPointsLeft.size()-disConnectionLeft.get(i)-1;
		        			if(lastMargin<3){
		        				for(int j=0;j<totalSize;j++){
		            				if(j>disConnectionLeft.get(i)){
		            					removeLeftPoints.add(midPointsLeft.get(j));
		            				}
		            			}
		        			}
		        		}else{
		        			if((disConnectionLeft.get(i)-disConnectionLeft.get(i-1))<3){
		        				for(int j=0;j<totalSize;j++){
		            				if((j>disConnectionLeft.get(i-1))&&(j<=disConnectionLeft.get(i))){
		            					removeLeftPoints.add(midPointsLeft.get(j));
		            				}
		            			}
		        			}
		        		}
		        	}
		        	if(removeLeftPoints.size()>0){
		        		for(int i=0;i<removeLeftPoints.size();i++){
		        			Point point = removeLeftPoints.get(i);
		        			if(midPointsLeft.contains(point)){
			        			midPointsLeft.remove(point);
			        		}
		        		}
		        	}
		    	}
		    	// With more than four middle points kept, each half row whose first point shares a
		    	// y with a kept middle point is erased except for its middle pixel.
		    	if(midPointsLeft.size()>4){
		    		for(int i=0;i<columnPointsLeft.size();i++){
		    			List<Point> temp = columnPointsLeft.get(i);
		    			Point firstPoint=temp.get(0);
		    			boolean inMidPoints=false;
		    			for(int k=0;k<midPointsLeft.size();k++){
		    				Point pt = midPointsLeft.get(k);
		    				if(firstPoint.y==pt.y){
		    					inMidPoints=true;
		    					break;
		    				}
		    			}
		    			if((temp.size()>3 )&& (temp.size()<10) && inMidPoints){
		    				for(int j=0;j<temp.size();j++){
		        				Point point = temp.get(j);
		        				if(j != temp.size()/2){
		        					leftTopMat.put((int)point.y, (int)point.x, 255);
		        				}
		        			}
		    			}
		    		}
		    	}
		    }else{
		    	// With too few middle points, nothing is redrawn on this side.
		    	midPointsLeft.clear();
		    }
			
		    for(int i=0;i<columnPointsRight.size();i++){
    			List<Point> temp = columnPointsRight.get(i);
    			if((temp.size()>3 )&& (temp.size()<10)){
    				midPointsRight.add(temp.get(temp.size()/2));
    			}
    		}
		    if(midPointsRight.size()>4){
		    	List<Integer> disConnectionRight = new ArrayList<>();
		    	for(int i=0;i<midPointsRight.size()-1;i++){
					double yDelta = midPointsRight.get(i+1).y-midPointsRight.get(i).y;
					if(yDelta!=1){
						disConnectionRight.add(i);
					}
		    	}
		    	if(disConnectionRight.size()>0){
		    		List<Point> removeRightPoints = new ArrayList<>();
		        	int totalSize = midPointsRight.size();
		        	for(int i=0;i<disConnectionRight.size();i++){
		        		if(i==0){
		        			if(disConnectionRight.get(i)<3){
		        				for(int j=0;j<totalSize;j++){
		        					if(j<= disConnectionRight.get(i)){
		        						removeRightPoints.add(midPointsRight.get(j));
		        					}
		        				}
		        			}
		        		}else if(i==disConnectionRight.size()-1){
		        			int lastMargin = midPointsRight.size()-disConnectionRight.get(i)-1;
		        			if(lastMargin<3){
		        				for(int j=0;j<totalSize;j++){
		            				if(j>disConnectionRight.get(i)){
		            					removeRightPoints.add(midPointsRight.get(j));
		            				}
		            			}
		        			}
		        		}else{
		        			if((disConnectionRight.get(i)-disConnectionRight.get(i-1))<3){
		        				for(int j=0;j<totalSize;j++){
		            				if((j>disConnectionRight.get(i-1))&&(j<=disConnectionRight.get(i))){
		            					removeRightPoints.add(midPointsRight.get(j));
		            				}
		            			}
		        			}
		        		}
		        	}
		        	if(removeRightPoints.size()>0){
		        		for(int i=0;i<removeRightPoints.size();i++){
		        			Point point = removeRightPoints.get(i);
		        			if(midPointsRight.contains(point)){
			        			midPointsRight.remove(point);
			        		}
		        		}
		        	}
		    	}
		    	if(midPointsRight.size()>4){
		    		for(int i=0;i<columnPointsRight.size();i++){
		    			List<Point> temp = columnPointsRight.get(i);
		    			Point firstPoint=temp.get(0);
		    			boolean inMidPoints=false;
		    			for(int k=0;k<midPointsRight.size();k++){
		    				Point pt = midPointsRight.get(k);
		    				if(firstPoint.y==pt.y){
		    					inMidPoints=true;
		    					break;
		    				}
		    			}
		    			if((temp.size()>3 )&& (temp.size()<10) && inMidPoints){
		    				for(int j=0;j<temp.size();j++){
		        				Point point = temp.get(j);
		        				if(j != temp.size()/2){
		        					leftTopMat.put((int)point.y, (int)point.x, 255);
		        				}
		        			}
		    			}
		    		}
		    	}
		    }else{
		    	midPointsRight.clear();
		    }
			
			// Redraw the kept stroke centres with a thin, even width.
			for(int i=0;i<midPointsLeft.size();i++){
				Point point = midPointsLeft.get(i);
				Point start=null;Point end=null;
				Point leftPoint = new Point(point.x-1,point.y);
				Point rightPoint = new Point(point.x+1,point.y);
				// Each kept middle point is widened to three pixels in its row. A pair of pixels
				// above and below is added, leaning with the x step to the next middle point; the
				// last point gets no pair.
				leftTopMat.put((int)leftPoint.y, (int)leftPoint.x, 0); 
				leftTopMat.put((int)rightPoint.y, (int)rightPoint.x, 0); 
				if(i!=midPointsLeft.size()-1){
					double delta = midPointsLeft.get(i+1).x-point.x;
					if(delta>0){
						start = new Point(point.x-1,point.y+1);
						end = new Point(point.x+1,point.y-1);
					}else if(delta<0){
						start = new Point(point.x-1,point.y-1);
						end = new Point(point.x+1,point.y+1);
					}else{
						start = new Point(point.x,point.y+1);
						end = new Point(point.x,point.y-1);
					}
		     		leftTopMat.put((int)start.y, (int)start.x, 0); 
		    		leftTopMat.put((int)end.y, (int)end.x, 0); 
				}
			}
			for(int i=0;i<midPointsRight.size();i++){
				Point point = midPointsRight.get(i);
				Point start=null;Point end=null;
				Point leftPoint = new Point(point.x-1,point.y);
				Point rightPoint = new Point(point.x+1,point.y);
				leftTopMat.put((int)leftPoint.y, (int)leftPoint.x, 0); 
				leftTopMat.put((int)rightPoint.y, (int)rightPoint.x, 0); 
				if(i!=midPointsRight.size()-1){
					double delta = midPointsRight.get(i+1).x-point.x;
					if(delta>0){
						start = new Point(point.x-1,point.y+1);
						end = new Point(point.x+1,point.y-1);
					}else if(delta<0){
						start = new Point(point.x-1,point.y-1);
						end = new Point(point.x+1,point.y+1);
					}else{
						start = new Point(point.x,point.y+1);
						end = new Point(point.x,point.y-1);
					}
		     		leftTopMat.put((int)start.y, (int)start.x, 0); 
		    		leftTopMat.put((int)end.y, (int)end.x, 0); 
				}
			}
		}
		
		return leftTopMat;
		
	}
	
	/**
	 * Decides small or dense crops by cell position alone. When the crop is under 9 rows, under
	 * 10x10, or more than 65% ink, a three-cell mark returns a drawn 28x28 ring of radius 8 for
	 * index 1 (null if rects.get(0) is null) and null for indexes 0 and 2. Any other mark returns
	 * null for indexes 0 and 1. Every other case, index 5 included, returns clipMat itself.
	 * Example: a 12x12 crop with 100 ink points has a ratio of 0.69 and is decided.
	 */
	private static Mat fallbackGlyph(Mat clipMat,int index,List<Rect> rects){
		double area  = clipMat.width()*clipMat.height();

		int[][] map = imageProcessor.toPixelMatrix(clipMat);
		List<Point> growRegion = ImageUtils2.growRegion(map, 0, new Rect(0, 0, clipMat.width(), clipMat.height()), clipMat.width(), clipMat.height(),0);
		if((clipMat.height()<9)||(clipMat.width()<10 && clipMat.height()<10)){
			if(rects.size()==3){
				if(index==2){
					return null;
				}else if(index==1){
					if(rects.get(0) ==null){
						return null;
					}
					clipMat = new Mat(new Size(28,28),clipMat.type());
					for (int row = 0; row < 28; row++) {
						for (int col = 0; col < 28; col++) {
							clipMat.put(row, col, 255);
						}
					}
					Core.circle(clipMat, new Point(14,14), 8, new Scalar(0,0,0),2);
					return clipMat;
				}else if(index==0){
					return null;
				}
			}else{
				if(index==1){
					return null;
				}else if(index==0){
					return null;
				}
			}
		}else if(growRegion.size()/area>0.65){
			if(rects.size()==3){
				if(index==2){
					return null;
				}else if(index==1){
					if(rects.get(0) ==null){
						return null;
					}
					clipMat = new Mat(new Size(28,28),clipMat.type());
					for (int row = 0; row < 28; row++) {
						for (int col = 0; col < 28; col++) {
							clipMat.put(row, col, 255);
						}
					}
					Core.circle(clipMat, new Point(14,14), 8, new Scalar(0,0,0),2);
					return clipMat;
				}else if(index==0){
					return null;
				}
			}else{
				if(index==1){
					return null;
				}else if(index==0){
					return null;
				}
			}
		}
		
		return clipMat;
		
	}
	/**
	 * Examines the centre of a large crop, cut with margins of 19% of the width and 15% of the
	 * height on each side, and either returns clipMat unchanged or decides the cell with the same
	 * index table as fallbackGlyph. Once it decides, any index outside that table yields null.
	 * Example: a 20x30 crop has margins 3 and 4 and a centre of 14x22.
	 */
	private static Mat fallbackCenterGlyph(Mat clipMat,int index,List<Rect> rects){
		int marginX = (int)(clipMat.width()*0.19);
		int marginY = (int)(clipMat.height()*0.15);
		Point leftTop = new Point(marginX,marginY);

		Point rightBottom = new Point(clipMat.width()-marginX,clipMat.height()-marginY);
		Rect rect = new Rect(leftTop,rightBottom);
		Mat centerMat = ImageUtils2.cropToRect(clipMat,rect);
		
		List<Point> centerGrowRegion = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(centerMat), 0, new Rect(0, 0, centerMat.width(), centerMat.height()), centerMat.width(), centerMat.height(),0);			
		List<Point> growRegion = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(clipMat), 0, new Rect(0, 0, clipMat.width(), clipMat.height()), clipMat.width(), clipMat.height(),0);			
		

		Collections.sort(centerGrowRegion,new PointYComparator3());
		Collections.sort(growRegion, new PointYRowComparator());
		
		// Rows in the centre that hold one short, unbroken run.
		int targetRows=0;
		for(int row=0;row<centerMat.height();row++){
			List<Point> rowPoints = new ArrayList<Point>();
			for(int j=0;j<centerGrowRegion.size();j++){
				Point pt = centerGrowRegion.get(j);
				if(row==pt.y){
					rowPoints.add(pt);
				}
			}
			if(rowPoints.size()>0){
				double range = rowPoints.get(rowPoints.size()-1).x-rowPoints.get(0).x;
				if(range<5){
					// A run is unbroken when its span equals its point count minus one. Example:
					// points at x 4, 5 and 6 span 2 with three points, so the gap is 0.
					double gap = range-(rowPoints.size()-1);
					if(gap==0){
						targetRows++;
					}
				}
			}
		}
		// Enough narrow rows mean a thin stroke and no decision. Example: a 22-row centre needs 7
		// such rows, since 22*0.28 = 6.16.
		if(targetRows > centerMat.height()*0.28){
			return clipMat;
		}
		
		
		// splitGraph grows by one for every gap after the first in a row, and once more for each
		// jump of more than one row between successive gap entries.
		int splitGraph=0;
		List<Integer> rowNumbers = new ArrayList<Integer>();
		for(int row=0;row<clipMat.height();row++){
			List<Point> rowPoints = new ArrayList<Point>();
			for(int j=0;j<centerGrowRegion.size();j++){
				Point pt = centerGrowRegion.get(j);
				if(row==pt.y){
					rowPoints.add(pt);
				}
			}
			if(rowPoints.size()>0){
				int count=0;
				for (int j = 0; j < rowPoints.size()-1; j++) {
					double left = rowPoints.get(j).x;
					double right = rowPoints.get(j+1).x;
					double range = right-left;
					if (range > 1) {
						count=count+1;
						rowNumbers.add((int) rowPoints.get(j+1).y);
						if(count>1){
							splitGraph++;
						}
					}
				}
				
			}
		}
		for(int i=0;i<rowNumbers.size()-1;i++){
			Integer num1 = rowNumbers.get(i);
			Integer num2 = rowNumbers.get(i+1);
			if((num2-num1)>1){
				splitGraph++;
			}
		}
		boolean hit =false;
		double occupy = (centerMat.width()*centerMat.height());
		double rate=centerGrowRegion.size()/occupy;
		// Decides when at least 70% of the centre is ink, or at least 60% with more than one
		// split.
		if(rate>=0.7||(rate>=0.6&& splitGraph>1)){
			hit=true;
		}else{
			return clipMat;
		}
		if(hit){
			if(rects.size()==3){
				if(index==2){
					return null;
				}else if(index==1){
					if(rects.get(0) ==null){
						return null;
					}
					clipMat = new Mat(new Size(28,28),clipMat.type());
					for (int row = 0; row < 28; row++) {
						for (int col = 0; col < 28; col++) {
							clipMat.put(row, col, 255);
						}
					}
					Core.circle(clipMat, new Point(14,14), 8, new Scalar(0,0,0),2);
					return clipMat;
				}else if(index==0){
					return null;
				}
			}else{
				if(index==1){
					return null;
				}else if(index==0){
					return null;
				}
			}
		}
		
		
		return null;
	}
	
	/**
	 * Tests the bottom 30% of the glyph for a single stroke and, when it passes, drops the last
	 * three rows. Example: height 36 tests from row 25 and returns 33 rows.
	 */
	private static Mat trimBottom(Mat digitMat) {
		double preH =digitMat.height();
		Mat testMat = ImageUtils2.cropToRect(digitMat,new Rect(0,(int)(preH*0.7),digitMat.width(),(int)preH));
		
		boolean digit = isDigitShape(testMat,testMat.width(),testMat.height(),false,0.2);
		
		if(digit){
			return ImageUtils2.cropToRect(digitMat,new Rect(0,0,digitMat.width(),(int)(preH-3)));
		}
		return digitMat;
	}
	
	/**
	 * Looks for a glyph whose rows are split by one gap across its middle, checking the gap rows
	 * against the widths of nearby rows and requiring the gap points to lie on one straight line.
	 * Such a glyph is replaced by a drawn ring and verticalCleanup is cleared; otherwise the input
	 * is returned unchanged.
	 */
	private static Mat removeHorizontalLine(Mat clipMat) {
		int width = clipMat.width();
		int height = clipMat.height();
		List<Point> growRegion = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(clipMat), 0, new Rect(0, 0, width, height), width, height,0);
		
		Collections.sort(growRegion,new PointYLineComparator());
		List<Integer> rowPointCounts=new ArrayList<Integer>();
		List<Point> erasePoints = new ArrayList<Point>();
		List<Integer> eraseRowNumbers = new ArrayList<Integer>();
		List<Integer> eraseWidthList = new ArrayList<Integer>();
		int statCounts=0;
		boolean hit=false;
		row:{
		for (int row = 0; row < height; row++) {
			List<Point> rowPoints = new ArrayList<Point>();
			for(int j=0;j<growRegion.size();j++){
				Point pt = growRegion.get(j);
				if(row==pt.y){
					rowPoints.add(pt);
				}
			}
			if(rowPoints.size()!=0){
				rowPointCounts.add(rowPoints.size());
			}
			// Only the first gap wider than 1 px in each row is recorded: its left point, its row
			// and its width.
			for (int j = 0; j < rowPoints.size()-1; j++) {
				double left = rowPoints.get(j).x;
				double right = rowPoints.get(j+1).x;
				double range = right-left;
				if (range > 1) {
					statCounts=statCounts+1;
					erasePoints.add(rowPoints.get(j));
					eraseRowNumbers.add(row);
					eraseWidthList.add((int)range);
					break;
				}
			}
			
		}
		}
		// Between 5 and 17 gap rows are required. With at least five, erasePoints.get(3) below
		// always exists.
		if(statCounts>4&&statCounts<18){
			int firstRow = eraseRowNumbers.get(0);
			int topRows=0;
			for(int i=0;i<rowPointCounts.size();i++){
				int points = rowPointCounts.get(i);
				// Rows with fewer than four points count as sparse; five or more sparse rows rule
				// the glyph out.
				if(points<4){
					topRows++;
				}
				else if(points>11 && (i>firstRow || i<(height-5))){
					return clipMat;
				}
			}
			// Requires fewer than five sparse rows and a first gap row other than 0. The entry
			// just before firstRow in rowPointCounts must exceed the first gap width by more than
			// 2. The fourth gap's left x must lie left of the first gap's right end.
			if(topRows<5 && firstRow !=0){
				int preRowWidth = rowPointCounts.get(firstRow-1);
				int firstGapWidth = eraseWidthList.get(0);
				int targetX = (int)(erasePoints.get(0).x+firstGapWidth);
				double centerXAxis = erasePoints.get(3).x;
				if(preRowWidth>firstGapWidth+2 && centerXAxis<targetX){
					hit=true;
				}
			}

			if(hit){
				int lastRow = eraseRowNumbers.get(eraseRowNumbers.size()-1);
				// The gap rows must straddle the middle row; if they end before it or start after
				// it, the glyph is left as is.
				if(lastRow<height/2){
					return clipMat;
				}else if(firstRow>height/2){
					return clipMat;
				}
				Mat color = clipMat.clone();
				Imgproc.cvtColor(color, color, Imgproc.COLOR_GRAY2BGRA, 3);

				Point part1 = erasePoints.get(0);
				Point part2=erasePoints.get(erasePoints.size()-1);
				Mat line = new Mat(new Size(width,height),clipMat.type());
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						line.put(row, col, 255);
					}
				}
				
				
				// A 3-px line from the first to the last gap point is rasterized, and more than
				// 80% of the gap points must fall on it.
				Core.line(line, part1, part2, new Scalar(0,0,0),3);
				Core.line(color, part1, part2, new Scalar(0,255,0),1);
				
				boolean isHorizontalLine=true;
				List<Point> linePoints = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(line), 0, new Rect(0, 0, width, height), width, height,0);
				int count=0;
				for(int k =0;k<erasePoints.size();k++){
					Point pt =  erasePoints.get(k);
					if(linePoints.contains(pt)){
						count++;
					}
				}
				double rate = (double)count/erasePoints.size();
				if(rate>0.8){
					// Successive gap rows must also be at most 3 rows apart.
					for(int m=0;m<eraseRowNumbers.size()-1;m++){
						int delta = eraseRowNumbers.get(m+1)-eraseRowNumbers.get(m);
						if(delta>3){
							isHorizontalLine=false;
							break;
						}
					}
					
					if(isHorizontalLine){
						line = new Mat(new Size(width,height),clipMat.type());
						for (int row = 0; row < height; row++) {
							for (int col = 0; col < width; col++) {
								line.put(row, col, 255);
							}
						}
						// The white canvas is padded toward 22 px in each direction before the
						// ring is drawn. Example: width 16 gets 3 px per side and reaches 22;
						// width 15 also gets 3 and reaches 21.
						if(width<22){
							int borderWidth=(22-width)/2;
							Imgproc.copyMakeBorder(line, line,0,0, borderWidth,borderWidth, Imgproc.BORDER_CONSTANT, new Scalar(255,255,255));
						}
						if(height<22){
							int borderWidth=(22-height)/2;
							Imgproc.copyMakeBorder(line, line,borderWidth,borderWidth,0,0, Imgproc.BORDER_CONSTANT, new Scalar(255,255,255));
						}
						Point center = new Point(line.width()/2,line.height()/2);
						Core.circle(line, center, 9, new Scalar(0,0,0),2);

						// The result is cropped to the ring's bounding box, so its size follows
						// the ring rather than the input.
						Mat digitMat = ImageUtils2.cropToRect(line,boundingRectOfPoints(ImageUtils2.growRegion(imageProcessor.toPixelMatrix(line), 0, new Rect(0, 0, line.width(), line.height()), line.width(), line.height(),0)));
						verticalCleanup=false;
						
						return digitMat;
					}
				}
			}
		}
		
		return clipMat;
	}
	
	/**
	 * Looks for a band of rows split by a gap in one half of the glyph and closed by wider rows
	 * above and below. When drawSeparatorGlyph accepts the band, it returns a drawn 20x20 glyph;
	 * otherwise it returns the input.
	 */
	private static Mat removeVerticalLine(Mat clipMat) {
		int[][] map = imageProcessor.toPixelMatrix(clipMat);
		int rows = clipMat.height();
		int columns = clipMat.width();
		List<Point> growRegion = ImageUtils2.growRegion(map, 0, new Rect(0, 0, clipMat.width(), rows), clipMat.width(), rows);
		
		Collections.sort(growRegion,new PointYGapComparator());
		
		List<Integer> rowPointCounts=new ArrayList<Integer>();
		List<Point> maxLeftList = new ArrayList<Point>();
		List<Point> maxRightList = new ArrayList<Point>();
		List<Integer> maxGapList = new ArrayList<Integer>();
		List<Integer> validRowNumbers = new ArrayList<Integer>();

		boolean isContinous=true;

		// Per row: pixel count and the widest gap with its bordering points.
		for (int row = 0; row < rows; row++) {
			List<Point> rowPoint = new ArrayList<Point>();
    		for(int i=0;i<growRegion.size();i++){
    			Point point = growRegion.get(i);
    			if (point.y == row) {
    				rowPoint.add(point);
    			}
    		}
			boolean hasParted=false;
			int maxGap=0;
			int maxGapIndex=0;
			// rowPointCounts gets one entry per row, empty rows included, so row numbers index it
			// directly. maxGapList, maxLeftList, maxRightList and validRowNumbers get one entry
			// per split row and stay aligned with each other.
			rowPointCounts.add(rowPoint.size());
			for (int j=0;j<rowPoint.size()-1;j++) {
    			int gap = (int)(rowPoint.get(j+1).x-rowPoint.get(j).x);
				// Any row with 12 or more points rules the glyph out.
				if(rowPoint.size()>=12){
					isContinous=false;
					break;
				}
				if(gap>1){
					if(!hasParted){
						validRowNumbers.add(row);
						hasParted=true;
					}
					if(gap>maxGap){
						maxGapIndex=j;
						maxGap=gap;
					}
				}
			}
			
			if(maxGap>1){
				maxLeftList.add(rowPoint.get(maxGapIndex));
				maxRightList.add(rowPoint.get(maxGapIndex+1));
				maxGapList.add(maxGap);
			}
		}
		int partedRows = maxGapList.size();
		
		int countUpper=0;
		int countLower=0;
		for(int i=0;i<validRowNumbers.size();i++){
			if(validRowNumbers.get(i)<rows/2){
				countUpper++;
			}else{
				countLower++;
			}
		}
		boolean isUpperLine= countUpper>countLower;
		// The glyph is also out when split rows make up more than 40% of all rows, or when there
		// are fewer than 2. Example: 30 rows allow 2..12 split rows.
		if(!isContinous||partedRows>rows*0.4||partedRows<2){
			return clipMat;
		}
		List<Integer> tempRowNumbers= new ArrayList<Integer>();
		// Records each index in validRowNumbers where the row sequence jumps, which is where a new
		// run of consecutive split rows begins.
		for(int i=0;i<validRowNumbers.size()-1;i++){
			int delta = validRowNumbers.get(i+1)-validRowNumbers.get(i);
			if(delta!=1){
				tempRowNumbers.add(i+1);
			}
		}

		int tempStart=0;
		int tempEnd=0;
		// Pick the longest run of consecutive split rows.
		if(tempRowNumbers.size()>1){
			// The runs before the first break and after the last count too.
			tempRowNumbers.add(0, 0);
			tempRowNumbers.add(validRowNumbers.size());
			int gap=0;
			for(int i=0;i<tempRowNumbers.size()-1;i++){
				if(tempRowNumbers.get(i+1)-tempRowNumbers.get(i)>gap){
					gap = tempRowNumbers.get(i+1)-tempRowNumbers.get(i);
					tempStart=tempRowNumbers.get(i);
				}
			}
			tempEnd=tempStart+gap;
		}else if(tempRowNumbers.size()==1){
			// With a single break, the run after it is used when it is longer than the run before;
			// otherwise isUpperLine picks the upper or the lower run. Example: split rows
			// 3,4,5,9,10,11,12 break at index 3, and the later run has 4 entries against 3, so
			// rows 9..12 are used.
			Integer position = tempRowNumbers.get(0);

			if((validRowNumbers.size()-position)>position){
				tempStart= tempRowNumbers.get(0);
				tempEnd = validRowNumbers.size();
			}else{
				if(isUpperLine){
					tempStart=0;
					tempEnd= tempRowNumbers.get(0);
				}else{
					tempStart= tempRowNumbers.get(0);
					tempEnd = validRowNumbers.size();
				}
			}
		}else{
			tempStart=0;tempEnd=validRowNumbers.size();
		}
		
		List<Integer> rowNumbers = validRowNumbers.subList(tempStart, tempEnd);
		List<Integer> validGapList = maxGapList.subList(tempStart, tempEnd);
		List<Point> leftPointList = maxLeftList.subList(tempStart, tempEnd);
		List<Point> rightPointList = maxRightList.subList(tempStart, tempEnd);
		
		int splitPosition=0;
		
		// Walking from the top for an upper band, or from the bottom otherwise, the band stops at
		// the first pair of neighbouring rows whose gaps do not overlap. That is when one row's
		// left border is at or right of the other's right border, or the reverse.
		if(isUpperLine){
			for (int i = 0; i < leftPointList.size()-1; i++) {
				Point leftPart1 = leftPointList.get(i);
				Point leftPart2 = leftPointList.get(i+1);

				Point rightPart1 = rightPointList.get(i);
				Point rightPart2 = rightPointList.get(i+1);	
				
				boolean isConnected=true;
				if(leftPart2.x>=rightPart1.x || rightPart2.x<=leftPart1.x){
					isConnected=false;
				}
				if(!isConnected){
					splitPosition=i+1;
					break;
				}
			}
		}else{
			for (int i=leftPointList.size()-1; i>0; i--) {
				Point leftPart1 = leftPointList.get(i);
				Point leftPart2 = leftPointList.get(i-1);

				Point rightPart1 = rightPointList.get(i);
				Point rightPart2 = rightPointList.get(i-1);	
				
				boolean isConnected=true;
				if(leftPart2.x>=rightPart1.x || rightPart2.x<=leftPart1.x){
					isConnected=false;
				}
				if(!isConnected){
					splitPosition=i;
					break;
				}
			}
		}
		List<Integer> newRowNumbers = null;
		List<Integer> newGapLists = null;
		
		
		if(isUpperLine){
			if(splitPosition!=0){
				newRowNumbers = rowNumbers.subList(0, splitPosition);
				newGapLists = validGapList.subList(0, splitPosition);
			}else{
				newRowNumbers = rowNumbers;
				newGapLists = validGapList;
			}
		
		}else{
			if(splitPosition!=0){

				newRowNumbers = rowNumbers.subList(splitPosition, rowNumbers.size());
				newGapLists = validGapList.subList(splitPosition, validGapList.size());
			}else{
				newRowNumbers = rowNumbers;
				newGapLists = validGapList;
			}
		
		}

		
		// A band of one row gives up. Otherwise the band must lie in one half, with 4 rows of
		// slack across the middle.
		int separateStart=newRowNumbers.get(0);
		int separateEnd=newRowNumbers.get(newRowNumbers.size()-1);

		if(separateEnd == separateStart){
			return clipMat;
		}
		
		
		else if( (separateStart<rows/2 && separateEnd<=rows/2+4 ) || (separateStart>=rows/2-4 && separateEnd>rows/2 ) ){

			// The rows just outside the separation must exist. rowPointCounts has one count per
			// row, so row numbers index it directly.
			if((separateStart-1)<0||(separateEnd+1)>=(rowPointCounts.size()-1)){
				return clipMat;
			}
			int pointsAbove = rowPointCounts.get(separateStart-1);
			int pointsBelow = rowPointCounts.get(separateEnd+1);
			int firstGapWidth = newGapLists.get(0);
			int lastGapWidth = newGapLists.get(newGapLists.size()-1);
			
			// The rows just above and below the band must be wider than the band's first and last
			// gaps by more than 2, so the gap is closed at both ends.
			if(pointsAbove>firstGapWidth+2 && pointsBelow>lastGapWidth+2 ){
				
				Mat returnMat = drawSeparatorGlyph(clipMat,rows,columns,growRegion,isUpperLine,newGapLists,separateStart,separateEnd);
				if(returnMat !=null){
					return returnMat;
				}
			}
				
		
		}
		return clipMat;
	}
	
	
	/**
	 * With more than nine gap rows the band must be mixed: fewer than 90% of its gaps may exceed 4
	 * px, or the result is null. Example: 10 rows with 9 gaps over 4 px give 0.9 and return null.
	 * Shorter bands go straight to drawStrokeGlyph.
	 */
	private static Mat drawSeparatorGlyph(Mat clipMat,int height,int columns,List<Point> growRegion,boolean isUpper,List<Integer> gapList,int separateStart,int separateEnd){

		double validRows=0;
		if(gapList.size()>9){
			for(int i=0;i<gapList.size();i++){
				if(gapList.get(i)>4){
					validRows++;
				}
			}
			if(validRows/gapList.size()<0.9){
				Mat returnMat = drawStrokeGlyph(clipMat,height,columns,growRegion,separateStart,separateEnd,isUpper);
				if(returnMat !=null){
					return returnMat;
				}
			}
		}else{
			Mat returnMat = drawStrokeGlyph(clipMat,height,columns,growRegion,separateStart,separateEnd,isUpper);
			if(returnMat !=null){
				return returnMat;
			}
		}
		
		
		return null;
	}
	/**
	 * Takes the glyph on the far side of the band: from 3 rows past its end for an upper band, or
	 * up to 3 rows before its start for a lower one. It bounds that part's ink and, when the part
	 * is a single stroke, returns a drawn 20x20 glyph. An upper band gets a 2-px vertical line at
	 * x=14 with a radius-4 ring centred at (10,5); a lower band gets the line at x=6 with the ring
	 * at (10,15). Otherwise it returns null.
	 */
	private static Mat drawStrokeGlyph(Mat clipMat,int height,int columns,List<Point> growRegion,int separateStart,int separateEnd,boolean isUpper){
		Mat mat=null;
		int width=20;
		if(isUpper){
			mat = ImageUtils2.cropToRect(clipMat,new Rect(0,separateEnd+3,columns,height));
		}else{
			mat = ImageUtils2.cropToRect(clipMat,new Rect(0,0,columns,separateStart-3));
		}
		
		
		Mat splitMat = ImageUtils2.cropToRect(mat,boundingRectOfPoints(ImageUtils2.growRegion(imageProcessor.toPixelMatrix(mat), 0, new Rect(0, 0, mat.width(), mat.height()), mat.width(), mat.height(),0)));
		if(isDigitShape(splitMat,splitMat.width(),splitMat.height(),false,0.2)){
			Mat lineMat = new Mat(new Size(width,width),splitMat.type());
			for (int row = 0; row < lineMat.height(); row++) {
				for (int col = 0; col < lineMat.width(); col++) {
					lineMat.put(row, col, 255);
				}
			}
			Point start;Point end;Point point;
			
			if(isUpper){
				start = new Point(width/2+4,0);
				end = new Point(width/2+4,width);
				point = new Point(width/2,width/4);
				Core.line(lineMat, start, end, new Scalar(0,0,0), 2);
				Core.circle(lineMat, point, 4, new Scalar(0,0,0), 2);

			}else{
				start = new Point(width/2-4,0);
				end = new Point(width/2-4,width);
				point = new Point(width/2,width*0.75);
				Core.line(lineMat, start, end, new Scalar(0,0,0), 2);
				Core.circle(lineMat, point, 4, new Scalar(0,0,0), 2);
				
			}
			return lineMat;
		}
		return null;
	}
		
	
	
	/**
	 * Tests whether the points form one thin stroke. An empty or one-point region passes, since
	 * every test sits inside the size check. rate is the minimum share of points on the
	 * top-to-bottom line; requireMinHeight rejects crops under 10 rows.
	 */
	public static boolean isDigitShape(Mat clipMat,double cols,double rows,boolean requireMinHeight,double rate) {
		
		if(requireMinHeight && rows<10){
			return false;
		}
		double height = rows;
	    double width = cols;

		List<Point> growRegion = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(clipMat), 0, new Rect(0, 0, (int)width, (int)height), (int)width, (int)height,0);
		// Only regions of two or more points are tested. Each check below can reject, and a region
		// that survives all of them returns true.
		if(growRegion.size()>1){
			Collections.sort(growRegion,new PointYIntComparator());
			int counts=0;
			int statRows=0;
			List<Point> leftPoints = new ArrayList<Point>();
			List<Point> rightPoints = new ArrayList<Point>();
			for (int row = 0; row < height; row++) {
				List<Point> rowPoints = new ArrayList<Point>();
				for(int j=0;j<growRegion.size();j++){
					Point pt = growRegion.get(j);
					if(row==pt.y){
						rowPoints.add(pt);
					}
				}
				if(rowPoints.size()>0){
					leftPoints.add(rowPoints.get(0));
					rightPoints.add(rowPoints.get(rowPoints.size()-1));
				}
				// Any row with more than 7 points rejects the shape.
				if(rowPoints.size()>7){
					return false;
				}
				// Rows 0..4 with five or more points count as wide top rows, and two of them
				// reject. Any other row rejects on a gap over 2 px and counts gaps of exactly 2;
				// more than one such gap in total rejects. Example: points at x 3, 4 and 6 give
				// one gap of 2.
				if(rowPoints.size()>=5 && row<=4 ){
					statRows++;
				}else{
					for (int j = 0; j < rowPoints.size()-1; j++) {
						Point leftPoint = rowPoints.get(j);
						double left = leftPoint.x;
						double right = rowPoints.get(j+1).x;
						double cutRange = right-left;
						if (cutRange > 2) {
							return false;
						}
						if (cutRange > 1) {
							counts=counts+1;
						}
					}
				}
				
			}
			
			if(counts>1){
				return false;
			}
			if(statRows>=2){
				return false;
			}
			
			// Consecutive rows must overlap horizontally.
			for(int m=0;m<leftPoints.size()-1;m++){
				
				Point left1 = leftPoints.get(m);
				Point left2 = leftPoints.get(m+1);
				Point right1 = rightPoints.get(m);
				Point right2 = rightPoints.get(m+1);

 			    // Allows one pixel of slack: a row may start at most 1 px right of the previous
 			    // row's right end and end at most 1 px left of its left end.
 			    if (!((right2.x - left1.x >= -1 )&&(left2.x - right1.x <= 1))) {
			    	return false;
			    }

			}
			
			// topY and bottomY come from the first and last points after sorting, and middleY is
			// their truncated midpoint. Points are grouped by those three rows, and exactly one
			// point in the middle row rejects the shape.
			double topY = growRegion.get(0).y;
			double bottomY = growRegion.get(growRegion.size()-1).y;
			int middleY = (int)((bottomY+topY)/2);
			List<Point> topPoints = new ArrayList<Point>();
			List<Point> bottomPoints = new ArrayList<Point>();
			List<Point> verticalPoints = new ArrayList<Point>();
			for(int i=0;i<growRegion.size();i++){
				Point point = growRegion.get(i);
				if(point.y==topY){
					topPoints.add(point);
				}else if(point.y==bottomY){
					bottomPoints.add(point);
				}else if(point.y==middleY){
					verticalPoints.add(point);
				}
			}
			
			if(topPoints.size()==0 || bottomPoints.size()==0 ||verticalPoints.size()==1){
				return false;
			}
			Point topPoint = topPoints.get(0);
			Point bottomPoint = bottomPoints.get(0);
			Mat imgDiagonal = new Mat(new Size(width,height),clipMat.type());
			for (int row = 0; row < height; row++) {
		    	for (int col = 0; col < width; col++) {
		    		imgDiagonal.put(row, col, 255);
		    	}
		    }
			
			// Share of pixels on the line from the top to the bottom point.
			Core.line(imgDiagonal, topPoint, bottomPoint, new Scalar(0,0,0),2);
			List<Point> linePoints = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(imgDiagonal), 0, new Rect(0, 0, (int)width, (int)height), (int)width, (int)height,0);
			double validPoints = 0;
			for (int i=0;i<growRegion.size();i++) {
				Point pt = growRegion.get(i);
				if(linePoints.contains(pt)){
					validPoints++;
				}
			}
			// rate is compared with the share of ink points that lie on that 2-px line.
			double hitRate = validPoints/growRegion.size();
			if(hitRate < rate){
				return false;
			}
			
			if(verticalPoints.size()==0){
				return false;
			}
			// Chooses index (n+1)/2 among the middle-row points, or the last one when that index
			// is out of range. Example: 2 points pick index 1; 4 points pick index 2.
			Point verticalPoint = verticalPoints.get( (verticalPoints.size()+1)/2<verticalPoints.size()? (verticalPoints.size()+1)/2:verticalPoints.size()-1);

			Mat imgDiagonalUp = new Mat(new Size(width,height),clipMat.type());
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					imgDiagonalUp.put(row, col, 255);
		    	}
		    }
			Core.line(imgDiagonalUp, topPoint, verticalPoint, new Scalar(0,0,0),2);
			List<Point> upperLinePoints = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(imgDiagonalUp), 0, new Rect(0, 0, (int)width, (int)height), (int)width, (int)height,0);
			double upperValidPoints = 0;
			// upperRegion is the ink in the top height/2 rows. The ratio is the number of line
			// pixels that are ink there over that ink count, and it must reach 0.5. With no ink in
			// the top half the ratio is 0/0, which is NaN, and NaN < 0.5 is false, so the test
			// passes.
			List<Point> upperRegion = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(clipMat), 0, new Rect(0, 0,(int) width, (int)height/2), (int)width, (int)height/2,0);
			for(int i=0;i<upperLinePoints.size();i++){
				Point point = upperLinePoints.get(i);
				if(upperRegion.contains(point)){
					upperValidPoints++;
				}
			}
			
			double upperHitRate = upperValidPoints/upperRegion.size();
			if(upperHitRate<0.5){
				return false;
			}
			Mat imgDiagonalDown = new Mat(new Size(width,height),clipMat.type());
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					imgDiagonalDown.put(row, col, 255);
		    	}
		    }
			Core.line(imgDiagonalDown, verticalPoint, bottomPoint, new Scalar(0,0,0),2);
			List<Point> lowerLinePoints = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(imgDiagonalDown), 0, new Rect(0, 0, (int)width, (int)height), (int)width, (int)height,0);
			double lowerValidPoints = 0;
			// The lower half gets the same test, using the line from the middle point to the
			// bottom point.
			List<Point> lowerRegion = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(clipMat), 0, new Rect(0, (int)( height/2),(int) width, (int)height), (int)width, (int)height/2,0);
			for(int i=0;i<lowerLinePoints.size();i++){
				Point point = lowerLinePoints.get(i);
				if(lowerRegion.contains(point)){
					lowerValidPoints++;
				}
			}
			
			double lowerHitRate = lowerValidPoints/lowerRegion.size();
			if(lowerHitRate<0.5){
				return false;
			}
			double upDelta=verticalPoint.x-topPoint.x;
			double downDelta=bottomPoint.x-verticalPoint.x;
			// Rejects a glyph that leans right by more than 3 px toward the middle and back left
			// by more than 3 px below it, when the return exceeds half the outward lean. Example:
			// +6 then -4 rejects, since 4 > 3.
			if(upDelta>3 && downDelta<-3){
				if(Math.abs(downDelta)>upDelta/2){
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Runs the same single-stroke test as isDigitShape with fixed thresholds: 60% of the ink must
	 * lie on the top-to-bottom line, and each half-line test needs 65% instead of 50%.
	 */
	public static boolean isDigitShapeSimple(Mat clipMat,double cols,double rows,boolean requireMinHeight) {
		
		if(requireMinHeight && rows<10){
			return false;
		}
		double height = rows;
	    double width = cols;

		List<Point> growRegion = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(clipMat), 0, new Rect(0, 0, (int)width, (int)height), (int)width, (int)height,0);
		if(growRegion.size()>1){
			Collections.sort(growRegion,new PointYTruncComparator());
			int counts=0;
			int statRows=0;
			List<Point> leftPoints = new ArrayList<Point>();
			List<Point> rightPoints = new ArrayList<Point>();
			for (int row = 0; row < height; row++) {
				List<Point> rowPoints = new ArrayList<Point>();
				for(int j=0;j<growRegion.size();j++){
					Point pt = growRegion.get(j);
					if(row==pt.y){
						rowPoints.add(pt);
					}
				}
				if(rowPoints.size()>0){
					leftPoints.add(rowPoints.get(0));
					rightPoints.add(rowPoints.get(rowPoints.size()-1));
				}
				if(rowPoints.size()>7){
					return false;
				}
				if(rowPoints.size()>=5 && row<=4 ){
					statRows++;
				}else{
					for (int j = 0; j < rowPoints.size()-1; j++) {
						Point leftPoint = rowPoints.get(j);
						double left = leftPoint.x;
						double right = rowPoints.get(j+1).x;
						double cutRange = right-left;
						if (cutRange > 2) {
							return false;
						}
						if (cutRange > 1) {
							counts=counts+1;
						}
					}
				}
				
			}
			
			if(counts>1){
				return false;
			}
			if(statRows>=2){
				return false;
			}
			
			for(int m=0;m<leftPoints.size()-1;m++){
				
				Point left1 = leftPoints.get(m);
				Point left2 = leftPoints.get(m+1);
				Point right1 = rightPoints.get(m);
				Point right2 = rightPoints.get(m+1);

 			    if (!((right2.x - left1.x >= -1 )&&(left2.x - right1.x <= 1))) {
			    	return false;
			    }
				
			}
			
			double topY = growRegion.get(0).y;
			double bottomY = growRegion.get(growRegion.size()-1).y;
			int middleY = (int)((bottomY+topY)/2);
			List<Point> topPoints = new ArrayList<Point>();
			List<Point> bottomPoints = new ArrayList<Point>();
			List<Point> verticalPoints = new ArrayList<Point>();
			for(int i=0;i<growRegion.size();i++){
				Point point = growRegion.get(i);
				if(point.y==topY){
					topPoints.add(point);
				}else if(point.y==bottomY){
					bottomPoints.add(point);
				}else if(point.y==middleY){
					verticalPoints.add(point);
				}
			}
			
			if(topPoints.size()==0 || bottomPoints.size()==0 ||verticalPoints.size()==1){
				return false;
			}
			Point topPoint = topPoints.get(0);
			Point bottomPoint = bottomPoints.get(0);
			Mat imgDiagonal = new Mat(new Size(width,height),clipMat.type());
			for (int row = 0; row < height; row++) {
		    	for (int col = 0; col < width; col++) {
		    		imgDiagonal.put(row, col, 255);
		    	}
		    }
			
			Core.line(imgDiagonal, topPoint, bottomPoint, new Scalar(0,0,0),2);
			List<Point> linePoints = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(imgDiagonal), 0, new Rect(0, 0, (int)width, (int)height), (int)width, (int)height,0);
			double validPoints = 0;
			for (int i=0;i<growRegion.size();i++) {
				Point pt = growRegion.get(i);
				if(linePoints.contains(pt)){
					validPoints++;
				}
			}
			double hitRate = validPoints/growRegion.size();
			if(hitRate < 0.6){
				return false;
			}
			
			if(verticalPoints.size()==0){
				return false;
			}
			Point verticalPoint = verticalPoints.get( (verticalPoints.size()+1)/2<verticalPoints.size()? (verticalPoints.size()+1)/2:verticalPoints.size()-1);

			Mat imgDiagonalUp = new Mat(new Size(width,height),clipMat.type());
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					imgDiagonalUp.put(row, col, 255);
		    	}
		    }
			Core.line(imgDiagonalUp, topPoint, verticalPoint, new Scalar(0,0,0),2);
			List<Point> upperLinePoints = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(imgDiagonalUp), 0, new Rect(0, 0, (int)width, (int)height), (int)width, (int)height,0);
			double upperValidPoints = 0;
			List<Point> upperRegion = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(clipMat), 0, new Rect(0, 0,(int) width, (int)height/2), (int)width, (int)height/2,0);
			for(int i=0;i<upperLinePoints.size();i++){
				Point point = upperLinePoints.get(i);
				if(upperRegion.contains(point)){
					upperValidPoints++;
				}
			}
			
			double upperHitRate = upperValidPoints/upperRegion.size();
			if(upperHitRate<0.65){
				return false;
			}
			Mat imgDiagonalDown = new Mat(new Size(width,height),clipMat.type());
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					imgDiagonalDown.put(row, col, 255);
		    	}
		    }
			Core.line(imgDiagonalDown, verticalPoint, bottomPoint, new Scalar(0,0,0),2);
			List<Point> lowerLinePoints = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(imgDiagonalDown), 0, new Rect(0, 0, (int)width, (int)height), (int)width, (int)height,0);
			double lowerValidPoints = 0;
			List<Point> lowerRegion = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(clipMat), 0, new Rect(0, (int)( height/2),(int) width, (int)height), (int)width, (int)height/2,0);
			for(int i=0;i<lowerLinePoints.size();i++){
				Point point = lowerLinePoints.get(i);
				if(lowerRegion.contains(point)){
					lowerValidPoints++;
				}
			}
			
			double lowerHitRate = lowerValidPoints/lowerRegion.size();
			if(lowerHitRate<0.65){
				return false;
			}
			double upDelta=verticalPoint.x-topPoint.x;
			double downDelta=bottomPoint.x-verticalPoint.x;
			if(upDelta>3 && downDelta<-3){
				if(Math.abs(downDelta)>upDelta/2){
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Cuts a tall glyph down to one part when the other part reads as a single stroke, and clears
	 * horizontalCleanup whenever it cuts. A narrow tall glyph is first tested below row 7.
	 * Otherwise, a glyph with gaps and at least five rows spanning more than 6 px has its lower
	 * and then its upper part tested with isDigitShape at rate 0.4.
	 */
	private static Mat trimGlyphMargins(Mat clipMat) {
		final int THICK=1;
		double width =clipMat.width();
		double height =clipMat.height();
		// For heights of 30 or more and widths of 10..20, if everything from row 7 down is a
		// single stroke, only the top width*1.7 rows are kept. Example: width 16 keeps 27 rows.
		if(height>=30 && width <=20 && width>9){
			Mat bottomMat = ImageUtils2.cropToRect(clipMat,new Rect(new Point(0, 7),new Size(width,height)));
			Mat splitMat = ImageUtils2.cropToRect(bottomMat,boundingRectOfPoints(ImageUtils2.growRegion(imageProcessor.toPixelMatrix(bottomMat), 0, new Rect(0, 0, bottomMat.width(), bottomMat.height()), bottomMat.width(), bottomMat.height(),0)));

			if(isDigitShapeSimple(splitMat,splitMat.width(),splitMat.height(),false)){
				horizontalCleanup=false;
				return ImageUtils2.cropToRect(clipMat,new Rect(new Point(0, 0),new Size(width,width*1.7)));
			}
		}
		
		List<Point> growRegion = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(clipMat), 0, new Rect(0, 0, (int)width, (int)height), (int)width, (int)height,0);
		
		Collections.sort(growRegion,new PointYCastComparator());
		int disRows=0;
		List<Integer> rowSpaningRange = new ArrayList<Integer>();
		for(int row=0;row<height;row++){
			List<Point> rowPoints = new ArrayList<Point>();
			for(int i=0;i<growRegion.size();i++){
				Point point = growRegion.get(i);
				if(row==point.y){
					rowPoints.add(point);
				}
			}
			if(rowPoints.size()>0){
				rowSpaningRange.add( (int)(rowPoints.get(rowPoints.size()-1).x-rowPoints.get(0).x) );
			}
			for(int j=0;j<rowPoints.size()-1;j++){
				Point left = rowPoints.get(j);
				double deltaX = rowPoints.get(j+1).x-left.x;
				// Every step between sorted neighbours other than 1 counts; with none at all, the
				// glyph is returned unchanged.
				if(deltaX!=1){
					disRows++;
				}
			}
		}
		if(disRows==0){
			return clipMat;
		}
		int rowSpaningRangeCount=0;
		for(int i=0;i<rowSpaningRange.size();i++){
			if(rowSpaningRange.get(i)>6){
				rowSpaningRangeCount=rowSpaningRangeCount+1;
			}
		}
		// Fewer than five rows spanning more than 6 px also leave the glyph unchanged.
		if(rowSpaningRangeCount<5){
			return clipMat;
		}
		// Test the lower half, then the upper half, for a single stroke.
		Rect lowerRect = null;
		// The lower part starts 3 rows above the middle for glyphs wider than 22, and otherwise
		// one row below it. The upper part ends 4 or 2 rows past the middle. Example: height 30
		// and width 18 test rows 16 onward, then rows 0..16.
		if(width>22){
			lowerRect= new Rect(new Point(0,height/2-(THICK+2)),new Size(width,height));
		}else{
			lowerRect= new Rect(new Point(0,height/2+THICK),new Size(width,height));
		}
		Mat part = ImageUtils2.cropToRect(clipMat,lowerRect);
		Mat splitMat = ImageUtils2.cropToRect(part,boundingRectOfPoints(ImageUtils2.growRegion(imageProcessor.toPixelMatrix(part), 0, new Rect(0, 0, part.width(), part.height()), part.width(), part.height(),0)));

		boolean digitShape = isDigitShape(splitMat,splitMat.width(),splitMat.height(),false,0.4);
		if(digitShape){
			horizontalCleanup=false;
			// A stroke in the lower part keeps the top (part 2); one in the upper part keeps the
			// bottom (part 1).
			return keepGlyphPart(clipMat,2);
		}
		
		Rect upperRect;
		if(width>22){
			upperRect= new Rect(new Point(0,0),new Size(width,height/2+4));
		}else{
			upperRect= new Rect(new Point(0,0),new Size(width,height/2+2));
		}
		part = ImageUtils2.cropToRect(clipMat,upperRect);
		Mat upperSplitMat = ImageUtils2.cropToRect(part,boundingRectOfPoints(ImageUtils2.growRegion(imageProcessor.toPixelMatrix(part), 0, new Rect(0, 0, part.width(), part.height()), part.width(), part.height(),0)));
		digitShape = isDigitShape(upperSplitMat,upperSplitMat.width(),upperSplitMat.height(),false,0.4);
		if(digitShape){
			horizontalCleanup=false;
			return keepGlyphPart(clipMat,1);
		}
		return clipMat;
	}

	
	/**
	 * Keeps cutHeight rows at the top (part 2) or bottom (part 1), whitens the rest in place and
	 * returns a crop to what is left. Any other part whitens nothing.
	 */
	private static Mat keepGlyphPart(Mat clipMat,int part){
		int height =clipMat.height();
		int width =clipMat.width();
		List<Point> growRegion = ImageUtils2.growRegion(imageProcessor.toPixelMatrix(clipMat), 0, new Rect(0, 0, width, height), width, height,0);			
		Collections.sort(growRegion,new PointYCutComparator());
		
	    int numHeight=0;
	    boolean isLine=false;
	    int lineHeight=0;
		int cutHeight=0;
		int startRow=0,endRow=0;
		// Part 2 scans rows 0..height/2 and part 1 rows height/2..height, both ends included.
		if(part==2){
			endRow=height/2;
		}else if(part==1){
			startRow=height/2;
			endRow=height;
		}
		out:
		for(int row=startRow;row<=endRow;row++){
			List<Point> rowPoints = new ArrayList<Point>();
			for(int i=0;i<growRegion.size();i++){
				Point point = growRegion.get(i);
				if(point.y==row){
					rowPoints.add(point);
				}
			}
			// numHeight counts rows of 10 or more points, which also set isLine and lineHeight =
			// 2*height-2. It also counts rows of 5..9 points and sparse rows with a gap over 1 px.
			if(rowPoints.size()>0){
				if(rowPoints.size()>=10){
					isLine=true;
					lineHeight=2*height-2;
					numHeight++;
				}else if(rowPoints.size()>=5){
					numHeight++;
				}else{
					for(int k=0;k<rowPoints.size()-1;k++){
						if((rowPoints.get(k+1).x-rowPoints.get(k).x)>1){
							numHeight++;
							continue out;
						}
					}
				}
				
			}
		}
		
		System.out.println("numHeight  = "+numHeight);
		// With a wide row and numHeight in 2..10, cutHeight is lineHeight capped at 34; example:
		// height 30 gives 58, capped to 34. Other counts use twice numHeight, raised to 24 when it
		// is 22 or less and set to 35 above 36. Without a wide row, two rows are added first and
		// the doubled value is kept between 24 and 34. Example: numHeight 9 gives 22, raised to
		// 24; numHeight 14 gives 32.
		if(isLine){
			if(numHeight<2||numHeight>10){
				cutHeight=numHeight*2;
				if(cutHeight<=22){
					cutHeight=24;
				}else if(cutHeight>36){
					cutHeight=35;
				}
				
			}else{
				if(lineHeight>35){
					lineHeight=34;
				}
				cutHeight=lineHeight;
			}
		}else{
			numHeight=numHeight+2;
			cutHeight=numHeight*2;
			if(cutHeight<=22){
				cutHeight=24;
			}else if(cutHeight>34){
				cutHeight=34;
			}
		
		}
		// Part 1 whitens every row above height-cutHeight, and part 2 every row from cutHeight
		// down; a cutHeight at or above the height whitens nothing. Example: height 40 and
		// cutHeight 24 whiten rows 0..15 for part 1.
		if(part==1){
			int targetRow=height-cutHeight;
			for (int row = 0; row <height; row++) {
				for (int col = 0; col < width; col++) {
					if(row<targetRow){
						clipMat.put(row, col, 255);
					}
				}
	    	}
		}else if(part==2){
			for (int row = 0; row <height; row++) {
				for (int col = 0; col < width; col++) {
					if(row>=cutHeight){
						clipMat.put(row, col, 255);
					}
				}
	    	}
		}
		

		
		Rect bound = boundingRectOfPoints(ImageUtils2.growRegion(imageProcessor.toPixelMatrix(clipMat), 0, new Rect(0, 0, width, height), width, height,0));
		return ImageUtils2.cropToRect(clipMat,bound);
	}
	
	/**
	 * Places matched blobs into cell slots by each blob's centre, computed as (2x+width)/2 with
	 * integer division; example: x=10, width 25 gives 22. With known cells, a full match is
	 * returned as is and a single blob goes to the cell containing its centre. For three cells,
	 * two blobs fill slots 1-2, 2-3 or 1-3 depending on which outer cell lacks them; other counts
	 * give all nulls. Totals other than 2 or 3 give an empty list.
	 */
	private static List<Rect> alignMarkRects(List<Rect> matchedRects,int total, List<Rect> originRects) {
		List<Rect> rects = new ArrayList<Rect>(total);
		if(originRects.size()>0){
			if(total == 2){
				if(total == matchedRects.size()){
					rects=matchedRects;
				}else if(matchedRects.size()==1){
					Rect rect = matchedRects.get(0);
					int x = (rect.x*2+rect.width)/2;
					int y = (rect.y*2+rect.height)/2;
					Rect rectOrigin = originRects.get(0);
					Rect rectOrigin2 = originRects.get(1);
					// A centre that lies in no cell leaves the list empty.
					if(rectOrigin.contains(new Point(x,y))){
						rects.add(rect);rects.add(null);
					}
					else if(rectOrigin2.contains(new Point(x, y))){
						rects.add(null);rects.add(rect);
					}
				}else{
					System.out.println("没有检测到数字或检测到的过多...");
					rects.add(null);rects.add(null);
				}
			}else if(total == 3){
				Rect rectOrigin = originRects.get(0);
				Rect rectOrigin2 = originRects.get(1);
				Rect rectOrigin3 = originRects.get(2);
				
				if(total == matchedRects.size()){
					rects=matchedRects;
				}else if(matchedRects.size()==1){
					Rect rect = matchedRects.get(0);
					int x = (rect.x*2+rect.width)/2;
					int y = (rect.y*2+rect.height)/2;
					
					if(rectOrigin.contains(new Point(x,y))){
						rects.add(rect);rects.add(null);rects.add(null);
					}
					else if(rectOrigin2.contains(new Point(x, y))){
						rects.add(null);rects.add(rect);rects.add(null);
					}else if(rectOrigin3.contains(new Point(x, y))){
						rects.add(null);rects.add(null);rects.add(rect);
					}
				}else if(matchedRects.size()==2){
					Rect rect1 = matchedRects.get(0);
					int x1 = (rect1.x*2+rect1.width)/2;
					int y1 = (rect1.y*2+rect1.height)/2;
					
					Rect rect2 = matchedRects.get(1);
					int x2 = (rect2.x*2+rect2.width)/2;
					int y2 = (rect2.y*2+rect2.height)/2;
					
					
					// If the second blob is outside the third cell, slots 1 and 2 are used.
					// Otherwise, if the first blob is outside the first cell, slots 2 and 3 are
					// used; failing both, slots 1 and 3.
					if(!rectOrigin3.contains(new Point(x2,y2))){
						rects.add(rect1);rects.add(rect2);rects.add(null);
					}else if(!rectOrigin.contains(new Point(x1,y1))){
						rects.add(null);rects.add(rect1);rects.add(rect2);
					}else {
						rects.add(rect1);rects.add(null);rects.add(rect2);
					}
					
				}else{
					System.out.println("没有检测到数字或检测到的过多...");
					rects.add(null);rects.add(null);rects.add(null);

				}
				

			}	
		
		}else{
			// Without cells, fixed centre-x bands decide the slot. For two cells the bands are
			// under 60 and 66..109; for three they are under 50, 56..89 and over 100. A centre in
			// a gap between bands leaves the list empty.
			if(total==2){
				if(total == matchedRects.size()){
					rects=matchedRects;
				}else if(matchedRects.size()==1){
					Rect rect = matchedRects.get(0);
					int x = (rect.x*2+rect.width)/2;
					
					if((x<60)){
						rects.add(rect);rects.add(null);
					}
					else if((x<110)&&x>65){
						rects.add(null);rects.add(rect);
					}
				}else{
					System.out.println("没有检测到数字或检测到的过多...");
					rects.add(null);rects.add(null);
				}
			}else if(total==3){
			
				if(total == matchedRects.size()){
					rects=matchedRects;
				}else if(matchedRects.size()==1){
					Rect rect = matchedRects.get(0);
					int x = (rect.x*2+rect.width)/2;
					
					if((x<50)){
						rects.add(rect);rects.add(null);rects.add(null);
					}
					else if((x<90)&&x>55){
						rects.add(null);rects.add(rect);rects.add(null);
					}
					else if((x>100)){
						rects.add(null);rects.add(null);rects.add(rect);
					}
				}else if(matchedRects.size()==2){
					Rect rect1 = matchedRects.get(0);
					int x1 = (rect1.x*2+rect1.width)/2;
					
					Rect rect2 = matchedRects.get(1);
					int x2 = (rect2.x*2+rect2.width)/2;
					
					
					if((x1<50)&&(x2<90)){
						rects.add(rect1);rects.add(rect2);rects.add(null);
					}else if(x1>50&&(x1<90)){
						rects.add(null);rects.add(rect1);rects.add(rect2);
					}else if((x1<50)&&(x2>100)){
						rects.add(rect1);rects.add(null);rects.add(rect2);
					}
					
				}else{
					System.out.println("没有检测到数字或检测到的过多...");
					rects.add(null);rects.add(null);rects.add(null);

				}
				

			}	
		}
		
		return rects;
		
	}
	
	/**
	 * Filters contour rects down to those touching a cell and removes any rect whose centre lies
	 * in an earlier one. It then merges neighbouring rects that share a cell, keeping the input
	 * order and dropping rects that match no cell.
	 */
	private static List<Rect> matchMarkRects(List<Rect> boundRects, List<Rect> originRects,Mark mark) {
		List<Rect> rects = new ArrayList<Rect>();
		boolean isContain=false;
		// Default cell layout when no cells were detected.
		if(originRects.size()==0){
			List<Rect> list = new ArrayList<Rect>();
			if(mark.total==2){
				// Example: width 30 places two default cells at x=15 and x=57.
				list.add(new Rect(15, 15, mark.width, mark.height));
				list.add(new Rect(15+mark.width+12, 15, mark.width, mark.height));
			}else{
				list.add(new Rect(15, 15, mark.width, mark.height));
				list.add(new Rect(15+mark.width, 15, mark.width, mark.height));
				list.add(new Rect(15+mark.width*2+12, 15, mark.width, mark.height));
			}
			originRects = list;
		}
		
		if(originRects.size()>0){
			List<Rect> cutRectList = new ArrayList<Rect>();
			// Keep contour rects whose centre lies in, or that overlap, a cell.
			for(int i=0;i<boundRects.size();i++){
				Rect boundRect = boundRects.get(i);
				
				isContain=false;
				// A rect is kept when its centre lies in some cell, or when it starts past x=10
				// and y=5 and its box overlaps the cell. It is added once even if several cells
				// match.
				int midX=(boundRect.x*2+boundRect.width)/2;
				int midY=(boundRect.y*2+boundRect.height)/2;
				for(int j=0;j<originRects.size();j++){
					Rect preMarkRect = originRects.get(j);
					if(preMarkRect.contains(new Point(midX,midY))){
						if(!isContain){
							isContain=true;
							cutRectList.add(boundRect);
						}	
					}else if(boundRect.x > 10 && boundRect.y>5 && (boundRect.x+boundRect.width)>preMarkRect.x &&
							(preMarkRect.x+preMarkRect.width)>boundRect.x && (boundRect.y+boundRect.height)>preMarkRect.y && 
							(preMarkRect.y+preMarkRect.height)> boundRect.y	){
						if(!isContain){
							isContain=true;
							cutRectList.add(boundRect);
						}
					}
				}
			}
			boundRects = cutRectList;
		}

		for(int i=0;i<boundRects.size();i++){
			boolean isIn=false;
			Rect rect = boundRects.get(i);
			for(int j=i+1;j<boundRects.size();j++){
				Rect targetRect = boundRects.get(j);
				
				int midX=(targetRect.x*2+targetRect.width)/2;
				int midY=(targetRect.y*2+targetRect.height)/2;
				// A later rect whose centre lies in this one is dropped from the list; this rect is
				// added once.
				if(rect.contains(new Point(midX,midY))){
					boundRects.remove(j--);
					if(!isIn){
						isIn=true;
						rects.add(rect);
					}
				}else{
					if(!isIn){
						isIn=true;
						rects.add(rect);
					}
				}	
			}
			if(!isIn){
				rects.add(rect);
			}
			isIn=false;
		}
		// Merge neighbouring rects that fall into the same cell.
		List<Rect> rectList = new ArrayList<>();
		List<Integer> used = new ArrayList<>();
		for (int i = 0; i < rects.size(); i++) {
			Rect markRect = rects.get(i);
			Rect nextMark = null;
			int nextMidX = 0;
			int nextMidY = 0;
			
			int midX=(markRect.x*2+markRect.width)/2;
			int midY=(markRect.y*2+markRect.height)/2;
			for (int j = 0; j < originRects.size(); j++) {
				Rect rect = originRects.get(j);
				// The last rect has no successor, so it is placed by its centre shifted 2 px left,
				// in an unused cell.
				if (i == rects.size() - 1) {
					if (!used.contains(j) && rect.contains(new Point(midX - 2, midY))) {
						rectList.add(markRect);
						break;
					} 
				} else {
					nextMark = rects.get(i + 1);
					nextMidX = (nextMark.x * 2 + nextMark.width) / 2;
					nextMidY = (nextMark.y * 2 + nextMark.height) / 2;
				}
				
				// Merges rect i with rect i+1 when one cell holds both the point 2 px right of i's
				// centre and the point 2 px left of and 2 px below the next rect's centre. The
				// union box replaces both, and i skips the next rect. Example: (10,20,12,30) and
				// (24,22,10,30) merge to (10,20,24,32).
				if (rect.contains(new Point(midX + 2, midY)) && rect.contains(new Point(nextMidX - 2, nextMidY + 2))) {
					int rectLeftX = 0;
					if (markRect.x < nextMark.x) {
						rectLeftX = markRect.x;
					} else {
						rectLeftX = nextMark.x;
					}
					int rectWidth = 0;
					if (markRect.x + markRect.width > nextMark.x + nextMark.width) {
						rectWidth = markRect.x + markRect.width - rectLeftX;
					} else {
						rectWidth = nextMark.x + nextMark.width - rectLeftX;
					}
					
					int rectLeftY = 0;
					if (markRect.y < nextMark.y) {
						rectLeftY = markRect.y;
					} else {
						rectLeftY = nextMark.y;
					}
					int rectHeight = 0;
					if (markRect.y + markRect.height > nextMark.y + nextMark.height) {
						rectHeight = markRect.y + markRect.height - rectLeftY;
					} else {
						rectHeight = nextMark.y + nextMark.height - rectLeftY;
					}
					rectList.add(new Rect(rectLeftX, rectLeftY, rectWidth, rectHeight));
					used.add(j);
					i++;
					break;
				} else if(!used.contains(j) &&rect.contains(new Point(midX + 2, midY))){
					rectList.add(markRect);
					used.add(j);
					break;
				}
			}
		}
		
		return rectList;
	}
	
	/**
	 * Finds the contours of src, keeps those ImageUtils2.filterContoursByArea passes, and
	 * simplifies each with approxPolyDP at a 2-px tolerance. It returns those whose simplified
	 * area, truncated to int, still lies in areaMin..areaMax. The caller's contours list is
	 * cleared and refilled with the simplified polygons. Example: a simplified area of 6.9 counts
	 * as 6 and fails a minimum of 7.
	 */
	private static List<MatOfPoint> findFilteredContours(List<MatOfPoint> contours, Mat src, Mat hierarchy,
			int areaMin, int areaMax) {
		Imgproc.findContours(src, contours, hierarchy, Imgproc.RETR_LIST,
				Imgproc.CHAIN_APPROX_SIMPLE);
		
		List<MatOfPoint2f> approxContours = ImageUtils2.filterContoursByArea(contours, areaMin, areaMax);
		
		for (MatOfPoint2f f : approxContours) {
			Imgproc.approxPolyDP(f, f, 2, true);
		}
		contours.clear();
		
		
		for (MatOfPoint2f f : approxContours) {
			Point[] arr = f.toArray();
			MatOfPoint p = new MatOfPoint(arr);
			contours.add(p);
		}
		
		List<MatOfPoint> areaValid = new ArrayList<MatOfPoint>();
		for (int i = 0; i < contours.size(); i++) {
			MatOfPoint mop = contours.get(i);
			int area = (int) Imgproc.contourArea(mop);
			if(area>=areaMin && area <= areaMax ){
				areaValid.add(mop);
			}
		}
		
		return areaValid;
	}
	
	
	
}
