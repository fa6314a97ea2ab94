/*
 * Reads the bubbled answers of one regular block of choice questions from a scanned sheet.
 * recognize crops the block and binarizes it. findBlockCenters then locates the row of black
 * marker blocks, and checkBlockPair confirms the first one. Each block centre is shifted down to
 * the first option row. recognizeVerticalChoice or recognizeMixChoice steps that row of centres
 * downward, refining each option centre by region growing. For every finished item,
 * recognizeItemAnswer aligns the centres and asks ChoiceResults which options are filled. Every
 * preprocess call replaces resultImage, which the other methods draw their marks on, and any item
 * that reports glare sets reflect.
 */
package com.milera.iasnative.recognition;

import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.ChoiceResults;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.Option;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 规则选择题（填涂）识别
 */
public class ChoiceRecognizer {
	
	private Mat sourceMat;
	private Choice choice;
	private int optionsPerItem;  // 每题几个选项
	/**
	 * 预处理后的图,用于绘制识别标记
	 */
	public Mat resultImage;
	/**
	 * OpenCV scalars are in B, G, R order, so (255,0,0) draws blue and (0,255,0) draws green.
	 */
	public static Scalar BLUE  = new Scalar(255, 0, 0);
	public static Scalar GREEN = new Scalar(0, 255, 0);
	
	/**
	 * 识别结果中出现反光时置为true
	 */
	public boolean reflect =false;
	
	
	/**
	 * 找出整个规则选择区域的所有黑块的中心点，通过单块连续增长来进行识别
	 * 适用于横向、纵向单块混排的填涂 
	 * @param gray_column 二值图(列优先)
	 * @param blockPiecesRect 混排区域
	 * @param optionWidth 选项宽
	 * @param optionHeight 选项高
	 * @param optionCount  选项总数
	 * @return 黑块中心点列表List<Point>
	 */
	public List<Point> findBlockCenters(int[][] gray_column,Rect blockPiecesRect,int optionWidth, int optionHeight, int optionCount) {
		List<Point> centroids = new ArrayList<>();
		int groupedFoundCount=0; //已找到的黑块计数
		
		//规则整体识别区域,这个区域包括各种选项类型
		Rect rect = blockPiecesRect.clone();
		
		//区域右下边界,不超出二值图范围
		int endX = rect.x + rect.width;
		int endY = rect.y + rect.height;
		// The grid is column-major, so the first index is x and the second is y; endX and endY are
		// clipped to these sizes.
		int gray_column_width = gray_column.length;	//二值图已经被转换为列优先
		int gray_column_height = gray_column[0].length;
		if (endX >= gray_column_width) {
			endX = gray_column_width;
		}
		if (endY >= gray_column_height) {
			endY = gray_column_height;
		}
		
		// These are the search extents passed to growRegionByColumn, four pixels larger than an
		// option in each direction.
		int searchHeight = optionHeight +4;
		int searchWidth = optionWidth +4;
		
		//正常填涂黑块的像素点数范围
		int maxDataCount = (int) (optionHeight * optionWidth *1.6);//最大像素点
		int minDataCount = (int) (optionHeight * optionWidth *0.85);//最小像素点

		//用三分之二能容忍的误差
		int minRunHeight = (int) Math.ceil(optionHeight * 2 / (double) 3);	
		int startY=rect.y;
		int stopY=endY; 
		//一列一列识别整个混排区域
		for (int x = rect.x; x < endX; x++) {
			//计数竖向连续值为0的点
			int darkRun = 0;
			// Once a block is found, the rows searched shrink to a band around the last centroid.
			// With last y 100 and optionHeight 12, startY becomes at least 86 and stopY becomes
			// 118. Because of the max, startY never moves back up.
			if (groupedFoundCount>0) {
				startY=Math.max((int)centroids.get(groupedFoundCount-1).y-optionHeight-2, startY);
				stopY=(int) (centroids.get(groupedFoundCount-1).y+optionHeight*1.5);
			}
			for (int y = startY; y < stopY; y++) {
				if (gray_column[x][y] == 0) {
					darkRun++;
					// The test uses == rather than >=, so a long dark run fires only once until a
					// white pixel resets darkRun.
					if (darkRun == minRunHeight) {
						// The seed rectangle is half the option size and sits a quarter option
						// width right of the column. For x=40, y=60, width 20 and height 12, it is
						// 10×6 at (45, 56).
						Point startPoint = new Point(x+optionWidth/2, y);
			        	int startWidth=optionWidth/2;
						int startHeight=optionHeight/2; 
						startPoint.x=startPoint.x-startWidth/2;
						startPoint.y=startPoint.y-startHeight*2.0/3;
						Rect seedRect = new Rect(startPoint, new Size(startWidth, startHeight));
						//试卷的混排区域周围会有很多散点,妨碍中心点筛选,先找到第一个黑块之后,剩下都按顺序依次找到
						Core.rectangle(resultImage, seedRect.tl(), seedRect.br(),BLUE, 1);
						List<Point> regionPixels = ImageUtils2.growRegionByColumn(gray_column, 0, seedRect, searchWidth,searchHeight, 2);
						// Both bounds are strict, so a region exactly at the minimum or maximum
						// count is rejected.
						if (regionPixels.size() > minDataCount && regionPixels.size()< maxDataCount) {
							//黑色填涂集合
							Point rectCenterPoint = ImageUtils2.centroid(regionPixels);
							//中心点须在搜索范围内
							if(rectCenterPoint.y>startY && rectCenterPoint.y<stopY){
								if (groupedFoundCount > 0) {
									//判断间隔,略大最好,不然可能识别到同行的一黑一白
									if(rectCenterPoint.x-centroids.get(groupedFoundCount-1).x>optionWidth*1.3){
									//与上一个黑块纵向偏差过大视为倾斜
										if(Math.abs(rectCenterPoint.y-centroids.get(groupedFoundCount-1).y)>optionHeight){
											System.out.println("倾斜黑块"+groupedFoundCount+"="+rectCenterPoint);
											System.out.println("倾斜太厉害了,放弃了");
										}else{
											centroids.add(rectCenterPoint);
											Core.circle(resultImage, rectCenterPoint, 1, GREEN, 2);
											System.out.println("黑块"+groupedFoundCount+"="+centroids.get(groupedFoundCount));
											groupedFoundCount++;
										    // After an accepted block, the column scan jumps past
										    // the seed's right edge. The outer loop's x++ then
										    // adds one more column.
										    x=seedRect.x+seedRect.width+2;
										}
									}else{
										System.out.println("间隔太短了");
									}
								} else {
									//判断第一个黑块是否准确
									if(checkBlockPair(gray_column, blockPiecesRect, optionWidth, optionHeight,rectCenterPoint)){
										centroids.add(rectCenterPoint);
										System.out.println("黑块"+groupedFoundCount+"="+centroids.get(groupedFoundCount));
										groupedFoundCount++;
									    x+=optionWidth;
									}else{
										//第一个异常结束本次循环
										x+=2;
										y+=optionHeight+2;
										darkRun=0;
										continue;
									}
									
								}
							}
						} else {
							// When the region size is wrong after blocks are found, the rest of
							// this column is abandoned. Before any block is found, only
							// optionHeight rows are skipped.
							if (groupedFoundCount != 0) {
								x+=4;
								break;
							}else{
								y+=optionHeight;
								darkRun=0;
								continue;
							}
						}
					}

				} else {
					darkRun = 0;
				}
			}
			// Scanning stops as soon as optionCount centres are collected; otherwise the list may
			// be shorter when the region runs out.
			if (groupedFoundCount == optionCount) {
				return centroids;
			}
		}
		return centroids;
	}

	
	/**
	 * 检查第一个黑块右侧是否有平行且挨着的黑块
	 * @param gray_column 二值图(列优先)
	 * @param blockPiecesRect 混排区域
	 * @param optionWidth
	 * @param optionHeight
	 * @param firstCentroid 第一个黑块中心点
	 */
	private boolean checkBlockPair(int[][] gray_column, Rect blockPiecesRect, int optionWidth, int optionHeight, Point firstCentroid) {
		System.out.println("checkBlockPiecesCenter");
		
		Rect rect = blockPiecesRect.clone();
		// Searches one option width to the right of the first centroid. For centroid (50,100),
		// width 20 and height 12, it scans columns 70 to 89 and rows 86 to 113, clipped to the
		// region top and the grid size.
		int searchStartX = (int)firstCentroid.x+optionWidth;
		int searchEndX = (int)firstCentroid.x+optionWidth*2;
		
		int searchStartY = Math.max((int)firstCentroid.y-optionHeight-2,rect.y);
		int searchEndY=(int)firstCentroid.y+optionHeight+2;
		
		int gray_column_width = gray_column.length;
		int gray_column_height = gray_column[0].length;
		
		if (searchEndX >= gray_column_width) {
			searchEndX=gray_column_width;
		}
		if (searchEndY >= gray_column_height) {
			searchEndY = gray_column_height;
		}
		
		int searchHeight = optionHeight +4;
		int searchWidth = optionWidth +4;
		
		int maxDataCount = (int) (optionHeight * optionWidth *1.6);
		int minDataCount = (int) (optionHeight * optionWidth *0.85);
		int minRunHeight = (int) Math.ceil(optionHeight * 2 / (double) 3);	//误差
		Point checkPoint;
		for (int x = searchStartX; x < searchEndX; x++) {
			//计数竖向连续值为0的点
			int darkRun =0;
			for (int y = searchStartY; y < searchEndY; y++) {
				if (gray_column[x][y] == 0) {
					darkRun++;
					if (darkRun == minRunHeight) {
						checkPoint = new Point(x+optionWidth/2, y);
						int checkWidth=optionWidth/2;
						int checkHeight=optionHeight/2;
						checkPoint.x=checkPoint.x-checkWidth/2;
						checkPoint.y=checkPoint.y-checkHeight*2.0/3;
						Rect seedRect = new Rect(checkPoint, new Size(checkWidth, checkHeight));
						List<Point> regionPixels = ImageUtils2.growRegionByColumn(gray_column, 0, seedRect, searchWidth,searchHeight, 2);
						if (regionPixels.size() > minDataCount && regionPixels.size()< maxDataCount) {
							//黑色填涂集合
							Point rectCenterPoint = ImageUtils2.centroid(regionPixels);
							//判断间隔,略大最好,不然可能识别到同行的一黑一白
							if(rectCenterPoint.y>searchStartY && rectCenterPoint.y<searchEndY && rectCenterPoint.x-firstCentroid.x>optionWidth){
								//判断是否平行且挨着:纵向差距不超过1.5个黑块高,横向不超过2个黑块宽
								if(!(Math.abs(rectCenterPoint.y-firstCentroid.y)>(int)(optionHeight*1.5))
										&& !(Math.abs(rectCenterPoint.x-firstCentroid.x)>optionWidth*2)){
									return true;
								}
								System.out.println("不是平行且挨着的两个黑块");
								return false;
							}
							
						}
						// When the region size or position does not qualify, the rest of this
						// column is skipped along with four more columns.
						x+=4;
						break;
					}

				} else {
					darkRun = 0;
				}
			}
		}
		return false;
		
	}
	
	/**
	 * @param sourceMat 图片Mat
	 * @param choice 本组选择题信息
	 * @return 各大题的作答结果
	 */
	public List<Exam.ExerciseAnswer> recognize(Mat sourceMat,Choice choice){
		this.sourceMat=sourceMat;
		this.choice=choice;
		// All coordinates in choice (blockPiecesRect, option sizes) are relative to this crop of
		// choice.rect.
		Mat choiceMat = ImageUtils2.cropToRect(sourceMat, choice.rect);
		if (choiceMat.channels() != 1) {
			Imgproc.cvtColor(choiceMat, choiceMat, Imgproc.COLOR_BGR2GRAY, 1);
		}
		//模糊化
		ImageUtils2.blur(choiceMat, 2);
		
		//生成用于识别圆的矩阵
		int[][] gray_column = ImageUtils2.toColumnGrid(choiceMat);
		int blockSize=45;
		double ranges = 12;
		// preprocessImage assigns resultImage, so the rectangle drawn on the next line lands on
		// this binary copy. Block detection uses threshold offset 12, and option reading below
		// uses 9.
		int[][] gray_choice = ImageUtils2.toColumnGrid(preprocessImage(choiceMat,2, blockSize, ranges));
		Core.rectangle(resultImage, choice.blockPiecesRect.tl(), choice.blockPiecesRect.br(), BLUE, 1);
		List<Point> blockPoint=findBlockCenters(gray_choice, choice.blockPiecesRect, choice.optionWidth,choice.optionHeight, choice.optionCount);
		// Order types 0 and 1 need exactly optionCount blocks, and every other type needs at least
		// that many. After one retry, a shortfall throws a RuntimeException.
		if(choice.orderType==0||choice.orderType==1){
	    	if(blockPoint.size()!=choice.optionCount){
	    		System.out.println("recognizeChoice "+blockPoint.size());
	    		//黑块数目不对,可能图模糊导致漏识别,重新处理识别一次
	    		Mat choiceMat2 = ImageUtils2.cropToRect(sourceMat, choice.rect);
	    		// The retry re-crops the source, passes the block region and 60 to
	    		// suppressDarkPixels, and preprocesses the crop in place with preprocessToMatrix.
	    		// That call replaces resultImage.
	    		ImageUtils2.suppressDarkPixels(choiceMat2, choice.blockPiecesRect, 60);
	    		System.out.println("type:"+choiceMat2.type());
		    	gray_choice = preprocessToMatrix(choiceMat2,2, blockSize, ranges);
		    	blockPoint=findBlockCenters(gray_choice, choice.blockPiecesRect, choice.optionWidth,choice.optionHeight, choice.optionCount);
		    	if(blockPoint.size()!=choice.optionCount){
		    		throw new RuntimeException();
		    	}
	    	}
    	}else{
    		//混排
    		if(blockPoint.size()<choice.optionCount){
    			Mat choiceMat2 = ImageUtils2.cropToRect(sourceMat, choice.rect);
    			ImageUtils2.suppressDarkPixels(choiceMat2, choice.blockPiecesRect, 60);
        		System.out.println("type:"+choiceMat2.type());
		    	gray_choice = preprocessToMatrix(choiceMat2,2, blockSize, ranges);
		    	blockPoint=findBlockCenters(gray_choice, choice.blockPiecesRect, choice.optionWidth,choice.optionHeight, choice.optionCount);
		    	if(blockPoint.size()<choice.optionCount){
		    		throw new RuntimeException();
		    	}
    		}
    	}
    	
    	//得到二值图
		int[][] gray=ImageUtils2.toColumnGrid(preprocessImage(choiceMat,2, blockSize, 9));
		//黑块到选项的垂直偏移量
		int blockToOptionOffsetY=(choice.optionHeight/2+choice.blockPieceOptionSpace+(choice.optionHeight/2));
		Point [] centerPoints=new Point[choice.optionCount];
		for(int i=0;i<blockPoint.size();i++){
			// centerPoints[i] is the same Point as blockPoint.get(i). The circle marks the block
			// position before the shift, and the shift also changes the list entry.
			centerPoints[i]=blockPoint.get(i);
			Core.circle(resultImage, centerPoints[i],1 , BLUE, 1);
			centerPoints[i].y=blockPoint.get(i).y+blockToOptionOffsetY;
		}
    	
		// Only order types 1, 2 and 3 produce answers; any other value returns null.
		if(choice.orderType==1){
    		 return recognizeVerticalChoice(choice,centerPoints,gray_column,gray_choice,gray);
		}else if(choice.orderType==2||choice.orderType==3){
			return recognizeMixChoice(choice, centerPoints,gray_column,gray_choice,gray);
		}
    	 System.out.println("null--");
		return null;
	}
	
	/**
	 * 依次识别每一小题,面向整个大组
	 * @param choice 本组选择题信息
	 * @param centerPoints 已矫正的中心点数组
	 * @param gray_column 
	 * @param gray_choice 
	 * @param gray
	 * @return 各大题的作答结果
	 */
	private List<Exam.ExerciseAnswer> recognizeVerticalChoice(Choice choice,Point[] centerPoints,int[][] gray_column,int[][] gray_choice,int[][] gray){
		System.out.println("recognizeVChoiceItem");
		int offsetY=0;
		int optionHeight=choice.optionHeight;
    	int optionWidth=choice.optionWidth;
    	int optionVSpace=choice.optionVSpace;
	
    	int centerCount=0;//记录识别中心点位
    	// For example, 20 blocks over 5 items per row gives 4 options per item. centerPoints[0..3]
    	// is the first column of items, [4..7] the second, and so on.
    	optionsPerItem=choice.optionCount/choice.itemCount;//每题的选项个数
    	Point[] centerPointsTemp =new Point[choice.optionCount]; //校正后的选项中心点
    	Option[] rectOption = new Option[choice.optionCount];//选项信息And中心点,用于填涂识别
    	//相邻两行中心点的纵向距离
    	int rowHeight=optionHeight+optionVSpace;
    	int itemIndex=0;
    	int groupStart=0;
    	int groupEnd=optionsPerItem;
    	int countDo=0;//已识别选项计数
    	
    	//大组数
    	int groupCount=(int) Math.ceil(choice.total*1.0/choice.groupItemCount);
    	//列--列--列...
    	List<Exam.ExerciseAnswer> exerciseAnswers = new ArrayList<>();
    	List<Exam.ItemAnswer> itemAnswers = new ArrayList<>();//学生作答
    	List<Item> items_temp = new ArrayList<>();//答案
    	List<Exercise> choiceExercise= choice.exercise;
    	int exerciseCount=choiceExercise.size();
    	for(int exerciseIndex=0;exerciseIndex<exerciseCount;exerciseIndex++){
    		Exercise exercise = choiceExercise.get(exerciseIndex);
    		List<Item> itemList=exercise.item;
    		Exam.ExerciseAnswer exerciseAnswer=new Exam.ExerciseAnswer(exercise.id,exercise.type,exercise.num,exercise.itemCount);
    		int itemCount=itemList.size();
    		for(int k=0;k<itemCount;k++){
    			Exam.ItemAnswer itemAnswer=new Exam.ItemAnswer();
    			Item item = itemList.get(k);
				int type = item.type;
				// Only types 1, 6, 7 and 9 get a slot in itemAnswers, which later pairs them with
				// positions in scan order. Any item without optionsIDs throws, whatever its type.
				if(type==1||type==6||type==7||type==9){
    				items_temp.add(item);
    				itemAnswers.add(itemAnswer);
    			}
    			if(item.optionsIDs.size()>0){
    				itemAnswer.optionsIDs=item.optionsIDs;
    				itemAnswer.num=item.num;
    				itemAnswer.exerciseItemID=item.id;
    				itemAnswer.type=item.type;
    				itemAnswer.optionsnum=item.optionsnum;
    				exerciseAnswer.items.add(itemAnswer);
    			}else{
    				throw new RuntimeException();
    			}
    			
    		}
    		exerciseAnswers.add(exerciseAnswer);
    	}
    	
		// Each group pass reads one column of items for groupItemCount rows, using the centres in
		// [groupStart, groupEnd). The centres are then moved down for the next row.
		for(int i=0;i<groupCount;i++){//组
			itemLoop:
			for(int j=0;j<choice.groupItemCount;j++){//当前大组中的小题
				for(int k=groupStart;k<groupEnd;k++){//每个中心点
					Point searchOrigin = centerPoints[k].clone();
					double y_standard=searchOrigin.y;
					double x_standard=searchOrigin.x;
					// The search box is 80% of the option height and 120% of its width, centred on
					// the predicted point.
					double searchHeight=optionHeight*0.8;
					double searchWidth=optionWidth*1.2;
					searchOrigin.x=searchOrigin.x-searchWidth/2;
					searchOrigin.y=searchOrigin.y-searchHeight/2;
					Rect searchRect=new Rect(searchOrigin, new Size(searchWidth, searchHeight));
					List<Point> growRegion = ImageUtils2.growRegionByColumn(gray_choice, offsetY, searchRect, optionWidth+6, optionHeight+4, 1);
					centerPoints[k]=ImageUtils2.centroid(growRegion);
					if(centerPoints[k].x!=0&&centerPoints[k].y!=0){
						//x最多偏移2个像素,y最多偏移1个像素
						if(Math.abs(centerPoints[k].x-x_standard)>=2){
							if(centerPoints[k].x<x_standard){
								centerPoints[k].x=x_standard-2;
							}else{
								centerPoints[k].x=x_standard+2;
							}
						}
						if(Math.abs(centerPoints[k].y-y_standard)>=2){
							if(centerPoints[k].y<y_standard){
								centerPoints[k].y=y_standard-1;
							}else{
								centerPoints[k].y=y_standard+1;
							}
						}
						// The corrected point is kept for this row, and the prediction for the
						// next row is rowHeight lower.
						centerPointsTemp[k]=new Point(centerPoints[k].x, centerPoints[k].y);
						centerPoints[k]=new Point(centerPoints[k].x, centerPoints[k].y+rowHeight);
					}else{
						centerPoints[k]=new Point(x_standard, y_standard+rowHeight);
						centerPointsTemp[k]=new Point(x_standard, y_standard);
					}
					rectOption[k]=new Option(growRegion.size(),searchRect,centerPointsTemp[k]);
					Core.circle(resultImage, centerPointsTemp[k],1 , GREEN, 1);
					// After a group's last row, the next prediction moves down a full group gap
					// instead of the normal row gap, adding groupVSpace minus optionVSpace.
					if(j==choice.groupItemCount-1){
						//大组最后一行,下移组间距
						centerPoints[k]=new Point(centerPoints[k].x, centerPoints[k].y+(choice.groupVSpace-choice.optionVSpace));
					}
					Core.rectangle(resultImage, searchRect.tl(), searchRect.br(), GREEN, 1);
					countDo++;
					centerCount++;
					// Every optionsPerItem centres complete one item, whose options occupy
					// rectOption[groupStart..groupStart+optionsPerItem).
					if(centerCount%optionsPerItem==0){
						System.out.println("第"+(itemIndex+1)+"题");
						// Answers are filled in scan order, so itemAnswers must list the items
						// column by column in the same order.
						Exam.ItemAnswer item = itemAnswers.get(itemIndex);
						Option[] options_item = new Option[optionsPerItem];
						for(int m=0;m<optionsPerItem;m++){
							options_item[m]=rectOption[groupStart+m];
						}
						recognizeItemAnswer(choice,options_item, item, gray_column, gray_choice, gray);
						itemIndex++;
					}
					// Stops once total×optionsPerItem options are read, even in the middle of a
					// group.
					if(countDo==choice.total*optionsPerItem){
						break itemLoop;
					}
				}
			}
			// Moves to the next column of items. After the last column it wraps to 0, and those
			// centres have already been moved down past the finished group.
			groupStart=groupEnd;
			if(groupStart==choice.optionCount){
				groupStart=0;
			}
			groupEnd=groupStart+optionsPerItem;
		}
		return exerciseAnswers;
	}
	private List<Exam.ExerciseAnswer> recognizeMixChoice(Choice choice,Point[] centerPoints,int[][] gray_column,int[][] gray_choice,int[][] gray){
		System.out.println(".............recognizeMixChoiceItem..................");
		// Horizontal distance between adjacent option centres, for example 20 + 10 = 30 px.
		double optionPitch=choice.optionWidth+choice.optionHSpace;
		//相邻两行中心点的纵向距离
		int rowHeight=choice.optionHeight+choice.optionVSpace;
		int answerHeight=choice.optionHeight;
    	int answerWidth=choice.optionWidth;
    	int offsetY=0;
    	//列--列--列...
    	List<Exam.ExerciseAnswer> exerciseAnswers = new ArrayList<>();
    	List<Exam.ItemAnswer> itemAnswers = new ArrayList<>();//学生作答
    	List<Item> items_temp = new ArrayList<>();//答案
    	List<Item> layoutItems = new ArrayList<>();//答案
    	List<Exercise> choiceExercise= choice.exercise;
    	int exerciseCount=choiceExercise.size();
    	System.out.println("size="+exerciseCount);
    	for(int exerciseIndex=0;exerciseIndex<exerciseCount;exerciseIndex++){
    		Exercise exercise = choiceExercise.get(exerciseIndex);
    		List<Item> itemList=exercise.item;
    		Exam.ExerciseAnswer exerciseAnswer=new Exam.ExerciseAnswer(exercise.id,exercise.type,exercise.num,exercise.itemCount);
    		int itemCount=itemList.size();
    		for(int k=0;k<itemCount;k++){
    			Exam.ItemAnswer itemAnswer=new Exam.ItemAnswer();
    			Item item = itemList.get(k);
    			int type = item.type;
				if(type==1||type==6||type==7||type==9){
    				items_temp.add(item);
    				layoutItems.add(item);
    				itemAnswers.add(itemAnswer);
    			}
    			if(item.optionsIDs.size()>0){
    				itemAnswer.optionsIDs=item.optionsIDs;
    				itemAnswer.num=item.num;
    				itemAnswer.exerciseItemID=item.id;
    				itemAnswer.type=item.type;
    				itemAnswer.optionsnum=item.optionsnum;
    				exerciseAnswer.items.add(itemAnswer);
    			}else{
    				throw new RuntimeException();
    			}
    			
    		}
    		exerciseAnswers.add(exerciseAnswer);
    	}
		
		// Only items of type 1, 6, 7 or 9 are laid out, and itemAnswers holds their answers in
		// the same order, so itemAnswers.get(k) pairs with entry k here.
		int lastRow=layoutItems.get(layoutItems.size()-1).row;//最后一行的行数
		for(int k=0;k<layoutItems.size();k++){
			Item item = layoutItems.get(k);
    		int x=item.col;//选择的列
    		Option[] options_items = new Option[item.optionsnum];//本题选项识别结果
    		Point [] points_temp=new Point[item.optionsnum];//本题选项中心点
    		//本题第一个选项在中心点数组中的下标
    		int index=x-1>=0?x-1:0;
    		int optionIndex=0;//本题已识别的选项数
    		// The row's y comes from the item's first centre. That centre can never trip the check
    		// below, so r-1 is always an option of the same item.
    		double y_standard=centerPoints[index].clone().y;
    		for(int r=index;r<item.optionsnum+index;r++){
    			Point searchOrigin = centerPoints[r].clone();
    			Point foundCenter = searchOrigin.clone();
    			// A centre more than 5 px off the row is rebuilt from the previous one. With pitch
    			// 30 and previous x 80, it becomes (110, y_standard).
    			if(Math.abs(searchOrigin.y-y_standard)>5){
    				searchOrigin=new Point(centerPoints[r-1].x+optionPitch,y_standard);
    				System.out.println("手动计算");
    			}
    			double y_center=searchOrigin.y;
    			double x_center=searchOrigin.x;
    			double searchHeight=answerHeight*0.8;
    			double searchWidth=answerWidth*1.2;
    			searchOrigin.x=searchOrigin.x-searchWidth/2;
    			searchOrigin.y=searchOrigin.y-searchHeight/2;
    			Rect searchRect=new Rect(searchOrigin, new Size(searchWidth, searchHeight));
    			List<Point> growRegion = ImageUtils2.growRegionByColumn(gray_choice, offsetY, searchRect, answerWidth+6, answerHeight+4, 1);
    			// With no grown pixels, foundCenter stays the unrefined stored centre and is still
    			// clamped against x_center and y_center.
    			if(growRegion.size()>0){
    				foundCenter = ImageUtils2.centroid(growRegion);
    			}
    			centerPoints[r]=foundCenter;
    			if(centerPoints[r].x!=0&&centerPoints[r].y!=0){
    				//x最多偏移2个像素,y最多偏移1个像素
    				if(Math.abs(centerPoints[r].x-x_center)>=2){
    					if(centerPoints[r].x<x_center){
    						centerPoints[r].x=x_center-2;
    					}else{
    						centerPoints[r].x=x_center+2;
    					}
    				}
    				if(Math.abs(centerPoints[r].y-y_center)>=2){
    					if(centerPoints[r].y<y_center){
    						centerPoints[r].y=y_center-1;
    					}else{
    						centerPoints[r].y=y_center+1;
    					}
    				}
    				points_temp[optionIndex]=new Point(centerPoints[r].x, centerPoints[r].y);
    				centerPoints[r]=new Point(centerPoints[r].x, centerPoints[r].y+rowHeight);
    			}else{
    				System.out.println("保留原中心点");
    				centerPoints[r]=new Point(x_center, y_center+rowHeight);
    				points_temp[optionIndex]=new Point(x_center, y_center);
    			}
    			options_items[optionIndex]=new Option(growRegion.size(), searchRect, points_temp[optionIndex]);
    			optionIndex++;
    			// (k+1) divisible by groupItemCount marks the last item of a group among the
    			// laid-out items. Its option centres then drop a full group gap.
    			if(k>0&&(k+1)%choice.groupItemCount==0){//大组最后一题,下移组间距
    				centerPoints[r]=new Point(centerPoints[r].x, centerPoints[r].y+(choice.groupVSpace-choice.optionVSpace));
    				if(item.row<lastRow){//该组不是最后一组
    					if(r==item.optionsnum+index-1){//本题最后一个选项
    						if(!(r==(centerPoints.length-1))){//不是最后一个点
    							//用本题已识别的点和当前点估算下一行的点
    							int x_afterNextRow=layoutItems.get(k+1).col;
    							if(x_afterNextRow<r){//换行
    								x_afterNextRow=centerPoints.length+1;//表示没有下一个
    							}
    							for(int j=r+1;j<x_afterNextRow-1;j++){
    								if(j==(r+1)){
    									//间距与标准间距相差较大时按实际间距推算
    									double pointSpacing=centerPoints[j].x-centerPoints[j-1].x;
    									if(Math.abs(pointSpacing-optionPitch)>3){
    										//使用上一行已偏移的点
    										double x3=points_temp[points_temp.length-1].x+(pointSpacing*(j-r));
    										double y3=points_temp[points_temp.length-1].y+answerHeight+choice.groupVSpace;
    										
    										double y4=centerPoints[r].y;
    										double x4=centerPoints[r].x+(pointSpacing*(j-r));
    										
    										centerPoints[j]=new Point((x3+x4)/2, (y3+y4)/2);
    									}else{
    										//使用上一行已偏移的点
    										double x3=points_temp[points_temp.length-1].x+(pointSpacing*(j-r));
    										double y3=points_temp[points_temp.length-1].y+answerHeight+choice.groupVSpace;
    										
    										double y4=centerPoints[r].y;
    										double x4=centerPoints[r].x+(optionPitch*(j-r));
    										
    										centerPoints[j]=new Point((x3+x4)/2, (y3+y4)/2);
    										Core.circle(resultImage, centerPoints[j],1 , GREEN, 1);
    									}
        							}else{
        								// Later gap centres keep their x and copy the y just set
        								// on their left neighbour.
        								double xj =centerPoints[j].x;
        								double yj_1=centerPoints[j-1].y;
        								centerPoints[j]=new Point(xj, yj_1);
        							}
        						}
    						}
    					}
    				}
    			}
    			// Once all optionsnum centres of the item are refined, it is read against
    			// itemAnswers entry k.
    			if(optionIndex==item.optionsnum){
    				System.out.println("第"+(k+1)+"题");
    				recognizeItemAnswer(choice,options_items, itemAnswers.get(k), gray_column, gray_choice, gray);
    			}
    		}
    	}
		return exerciseAnswers;
	}
	
	private void recognizeItemAnswer(Choice choice,Option[] options,Exam.ItemAnswer answerItem,int[][] gray_column,int[][] gray_choice,int[][] gray){
		int optionHeight=choice.optionHeight;
		int optionWidth=choice.optionWidth;
		//二次校正
		adjustOptionCenters( options,choice);
		
		// Types 6 and 9 are read as multiple selection, and all other types as single selection.
		ChoiceResults ch= new ChoiceResults(optionWidth, optionHeight, gray_column, gray_choice, gray);
		ch.id=answerItem.exerciseItemID;
		ch.num=answerItem.num;
		ch.options=options;
		List<Integer> indexList;//填涂列表的下标
		if(answerItem.type==6||answerItem.type==9){
			indexList=ch.getMultipleIndex();
		}else{
			indexList=ch.getSingleChoiceResult();
		}
		// Any item that reports glare sets reflect, and nothing in this class sets it back to
		// false.
		if(ch.isReflect){
			this.reflect=true;
		}
		
		//开始填涂
		for(int indexOfList=0;indexOfList<indexList.size();indexOfList++){
			int indexOfFill=indexList.get(indexOfList);//题中选项下标的值
			// Each filled option index is mapped to its option ID. Indices beyond the optionsIDs
			// list are dropped.
			if(indexOfFill<answerItem.optionsIDs.size()){
				answerItem.option.add(answerItem.optionsIDs.get(indexOfFill));
			}
		}
		
	}
	
	/**
	 * 对一道题的各选项中心点做校准,纵坐标向平均值靠拢,横坐标向等间距位置靠拢
	 * @param rectOption 本题选项
	 * @param choice 本组选择题信息
	 */
	private void adjustOptionCenters(Option [] rectOption,Choice choice){
		
		double avgY=0;
		double avgFirstX=0;
		int optionsCount=rectOption.length;
		int optionPitch=choice.optionHSpace+choice.optionWidth;
		
		for(int k=0;k<optionsCount;k++){
			avgY+=rectOption[k].center.y;
			// Subtracting k pitches gives each option's implied x for the first option. Their mean
			// anchors an evenly spaced row.
			avgFirstX+=rectOption[k].center.x-k*optionPitch;
		}
		
		avgY= avgY/optionsCount;
		avgFirstX= avgFirstX/optionsCount;
		for(int k=0;k<optionsCount;k++){
			Point temp = rectOption[k].center;
			// Each y moves toward the mean by the whole part of the gap. With ys 120, 121, 123 the
			// mean is 121.33, so 120 becomes 121 and 123 becomes 122.
			if(avgY-temp.y>=1){
				temp.y=temp.y+(int)(avgY-temp.y);
			}else if(temp.y-avgY>=1){
				temp.y=temp.y-(int)(temp.y-avgY);
			}
			
			// With pitch 30 and xs 50, 81, 109, the implied first x values are 50, 51, 49 and the
			// mean is 50. The targets are 50, 80, 110, so 81 becomes 80 and 109 becomes 110. The
			// centres are changed in place on the Option objects.
			double w=avgFirstX+k*optionPitch;
			if(w-temp.x>=1){
				temp.x=temp.x+(int)(w-temp.x);
			}else if(temp.x-w>=1){
				temp.x=temp.x-(int)(temp.x-w);
			}
			Core.circle(resultImage, temp,1 , GREEN, 1);
			
			Rect optionRect=new Rect(temp, new Size(choice.optionWidth+6,choice.optionHeight+6));
			optionRect.x=optionRect.x-optionRect.width/2;
			optionRect.y=optionRect.y-optionRect.height/2;
			Core.rectangle(resultImage, optionRect.tl(), optionRect.br(), GREEN,1);
			
			// Integer division first: width 20 gives 20/10*6 = 12 and height 12 gives 12/5*4 = 8.
			// This box is only drawn.
			Rect bigCenterRect=new Rect(temp, new Size(choice.optionWidth/10*6,choice.optionHeight/5*4));
			bigCenterRect.x=bigCenterRect.x-bigCenterRect.width/2;
			bigCenterRect.y=bigCenterRect.y-bigCenterRect.height/2;
			Core.rectangle(resultImage, bigCenterRect.tl(), bigCenterRect.br(), GREEN,1);
		}
	}

	/**
	 * 灰度化、模糊、二值化(在原图上处理),返回列优先的二维数组
	 */
	public int[][] preprocessToMatrix(Mat mat,int blurSize,int blockSize,double ranges){
		// Works on the caller's Mat itself, so the input is converted, blurred and binarized in
		// place.
		Mat binaryMat=mat;
		if (binaryMat.channels() != 1) {
			Imgproc.cvtColor(binaryMat, binaryMat, Imgproc.COLOR_BGR2GRAY, 1);
		}
		if(blurSize>0){
			ImageUtils2.blur(binaryMat, blurSize);
		}
		ImageUtils2.adaptiveBinarize(binaryMat, binaryMat, blockSize, ranges);
		// The grid must be read before the in-place BGRA conversion, because resultImage is the
		// same Mat.
		int[][] grid=ImageUtils2.toColumnGrid(binaryMat);
		resultImage=binaryMat;
		Imgproc.cvtColor(resultImage, resultImage, Imgproc.COLOR_GRAY2BGRA, 4);
		return grid;
	}

	/**
	 * 灰度化、模糊、二值化(在副本上处理),返回处理后的图
	 */
	public Mat preprocessImage(Mat mat,int blurSize,int blockSize,double ranges){
		// Works on a copy, leaving the input unchanged. The result is single-channel, while
		// resultImage is a separate BGRA copy for drawing.
		Mat binaryMat=mat.clone();
		if (binaryMat.channels() != 1) {
			Imgproc.cvtColor(binaryMat, binaryMat, Imgproc.COLOR_BGR2GRAY, 1);
		}
		if(blurSize>0){
			ImageUtils2.blur(binaryMat, blurSize);
		}
		ImageUtils2.adaptiveBinarize(binaryMat, binaryMat, blockSize, ranges);
		resultImage=binaryMat.clone();
		Imgproc.cvtColor(resultImage, resultImage, Imgproc.COLOR_GRAY2BGRA, 4);
		return binaryMat;
	}

}
