/*
 * Reads marks from a scanned answer sheet: choice blocks aligned to black timing blocks, per-item
 * option rows, subjective answer crops, score digits and student ID grids. Each reader binarizes a
 * region into an int matrix with 0 as black, finds timing blocks or an option frame, steps a
 * cursor per option column by a fixed gap, measures black area with ImageUtils2.growRegion and
 * lets ChoiceResult pick the selected indices. Each binarization replaces overlayImage, which
 * later drawing calls mark up. The second passes read currentImage, set by recognizeChoice, and
 * optionsPerItem, set by the choice readers, so they depend on that order.
 */
package com.milera.iasnative.recognition;

import cn.aofeng.threadpool4j.ThreadPoolManager;

import com.milera.iasnative.Config;
import com.milera.iasnative.api.DigitClassifier;
import com.milera.iasnative.entity.CallableAnsyTask;
import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.ChoiceResult;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.ItemNumber;
import com.milera.iasnative.entity.Mark;
import com.milera.iasnative.entity.Option;
import com.milera.iasnative.entity.OptionTopic;
import com.milera.iasnative.entity.StudentIDInfo;
import com.milera.iasnative.entity.Topic;
import com.milera.iasnative.image.ImageProcessor;
import com.milera.iasnative.net.MiscUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class OmrRecognizer {

    /**
     * Drawing colours for the debug overlay; they are static and not final, so a change made
     * through one instance is seen by every instance.
     */
    public static Scalar drawColorBlue = new Scalar(255.0, 0.0, 0.0);
    public static Scalar drawColorGreen = new Scalar(0.0, 255.0, 0.0);

    private final DigitClassifier digitScorer;
    /**
     * Set to true by any glare check that finds too few black pixels in an option's middle strip;
     * nothing here resets it, so it reports whether glare was seen at any point since
     * construction.
     */
    public boolean hasReflection = false;
    /**
     * Only recognizeItemScore adds to it, one classified digit at a time, and nothing here resets
     * it.
     */
    public static int totalScore = 0;

    /**
     * Debug image for the latest region: binarizeRegionWithOptions sets it to the binarized crop
     * itself, converted to four channels, and recognizeOptionBlock to its single-channel binary
     * image, so drawing calls mark whatever the latest of these left.
     */
    public Mat overlayImage;
    /**
     * Runs CardImageSaveTask for subjective crops in recognizeTopic; those saves are not awaited
     * before the answers return.
     */
    public ExecutorService executor;
    /**
     * Turns a binarized Mat into the int matrix the scanners read, and is handed to
     * ItemImageSplitter when score crops are cut.
     */
    public final ImageProcessor imageProcessor;
    /**
     * The full page last given to recognizeChoice; the second passes crop from it with page
     * coordinates, so they must follow recognizeChoice for the same page.
     */
    private Mat currentImage;
    private Choice currentChoice;

    /**
     * When set, subjective answers are reported as this prefix followed by the save path and file
     * name instead of a file URL.
     */
    private String answerPrefix = null;
    /**
     * Directory that subjective crops are written to; null makes recognizeTopic fall back to
     * Config.tempDir.
     */
    private String savePath = null;

    public int pageScale = 1;
    // Synchronized, as the score tasks of recognizeTopic add to it from the pool's threads.
    public List<ItemNumber> itemNumbers = Collections.synchronizedList(new ArrayList<ItemNumber>());

    /**
     * Options per item, optionCount / itemCount with integer division, e.g. 20 / 5 = 4. Written by
     * recognizeVerticalChoices and recognizeHorizontalChoices and read by secondPassChoice to size
     * its window; the mixed layout does not set it.
     */
    int optionsPerItem;
    public long imageSaveTime;
    /**
     * Stores the collaborators as given; the classifier is used only in recognizeItemScore, and
     * the executor only in recognizeTopic for saving crops.
     */
    public OmrRecognizer(ImageProcessor converter, DigitClassifier digitScorer, ExecutorService executor) {
        this.imageProcessor = converter;
        this.digitScorer = digitScorer;
        this.executor = executor;
    }

    public void setAnswerPrefix(String answerPrefix) {
        this.answerPrefix = answerPrefix;
    }

    public String getAnswerPrefix() {
        return this.answerPrefix;
    }

    /**
     * No separator is added between savePath and prefix, so savePath is expected to end with one;
     * for example /data/ and card give /data/card/ followed by the current date and a separator. A
     * null savePath stays null.
     */
    public void setSavePath(String savePath, String prefix) {
        this.savePath = savePath;
        if (this.savePath != null) {
            this.savePath = savePath + prefix + File.separator + MiscUtils.currentDate() + File.separator;
        }

    }

    public String getSavePath() {
        return this.savePath;
    }

    // Scans column by column for a horizontal row of black timing blocks.
    public List<Point> findBlockCentersX(int[][] blackWhitePixels, Rect searchRect, int blWidth, int blHeight, int centerCount) {
        // Columns are scanned left to right, each from top to bottom. xEnd and yEnd are exclusive
        // and clipped to the matrix. Pixel value 0 is black. Centroids come back left to right and
        // may number fewer than centerCount, so callers check the size. The first block counts
        // only if isParallelBlockPair finds a neighbour beside it.
        int foundCount = 0;
        List<Point> centers = new ArrayList<>();
        int blackValue = 0;
        Rect blockRect = searchRect.clone();
        int xStart = blockRect.x;
        int xEnd = blockRect.x + blockRect.width;
        int yStart = blockRect.y;
        int yEnd = blockRect.y + blockRect.height;
        xEnd = Math.min(xEnd, blackWhitePixels[0].length);
        yEnd = Math.min(yEnd, blackWhitePixels.length);
        // The region grown from each seed may reach the nominal block size plus 4 in width and
        // height. An accepted block must cover between 0.85 and 1.6 times the nominal area: for a
        // 20 by 12 block that is more than 204 and fewer than 384 pixels.
        int growHeight = blHeight + 4;
        int growWidth = blWidth + 4;
        int maxBlackArea = (int) (blHeight * blWidth * 1.6);
        int minBlackArea = (int) (blHeight * blWidth * 0.85);
        int contNum = 0;
        int centerX = 0, centerY = 0;
        // A seed is tried once a column has this many black pixels in a row, two thirds of the
        // block height rounded up: a height of 12 gives 8.
        int minContinuity = (int) Math.ceil(blHeight * 2.0 / 3);
        for (int xi = xStart; xi < xEnd; xi++) {
            contNum = 0;
            if (foundCount > 0) {
                // After a block is found, rows more than blHeight + 2 above the previous centre
                // are skipped. yStart only rises, and it also bounds the centroid check below.
                yStart = Math.max(((int) centers.get(foundCount - 1).y - blHeight - 2), yStart);
            }
            for (int yj = yStart; yj < yEnd; yj++) {
                if (blackWhitePixels[yj][xi] == blackValue) {
                    centerY = yj;
                    // The first black column is taken as the block's left edge, so the block's
                    // centre column is guessed half a block width to the right.
                    centerX = xi + blWidth / 2;
                    contNum++;
                    if (contNum == minContinuity) {
                        // Seed rectangle of half the block size, centred on the guessed column and
                        // placed mostly above the current row. With blWidth 20, blHeight 12 and
                        // the eighth black pixel at row yj, it is 10 by 6 and starts at column xi
                        // + 5, row yj - 4.
                        Point start = new Point(centerX, centerY);
                        start.x -= blWidth / 2 / 2;
                        start.y -= blHeight / 2 * 2.0 / 3;
                        Rect blockRegion = new Rect(start, new Size(blWidth / 2, blHeight / 2));
                        List<Point> blackBlock = ImageUtils2.growRegion(blackWhitePixels, blackValue, blockRegion, growWidth, growHeight, 2);
                        if (blackBlock.size() > minBlackArea && blackBlock.size() < maxBlackArea) {
                            Point center = ImageUtils2.centroid(blackBlock);
                            // The centroid must lie strictly inside the current vertical range;
                            // yStart rises after each find, so a block sitting too high on a
                            // tilted row is dropped here.
                            if (center.y > yStart && center.y < yEnd) {
                                if (foundCount > 0) {
                                    // Later blocks must sit more than 1.35 block widths right of
                                    // the previous one; a nearer hit is ignored and the scan
                                    // carries on down this column.
                                    if (center.x - centers.get(foundCount - 1).x > blWidth * 1.35) {
                                        // A block that drifts vertically from the previous one by
                                        // more than 1.5 block heights, truncated, is rejected: for
                                        // a 12-high block, more than 18 pixels.
                                        if (Math.abs(center.y - centers.get(foundCount - 1).y) > (int) (blHeight * 1.5)) {
                                            System.out.println("倾斜黑块" + foundCount + "=" + center);
                                            System.out.println("倾斜太厉害了,放弃了");
                                        } else {
                                            centers.add(center);
                                            System.out.println("黑块" + foundCount + "=" + centers.get(foundCount));
                                            foundCount++;
                                            // After a find the column jumps to 2 pixels past the
                                            // seed's right edge; the row loop keeps going, now
                                            // reading at that column.
                                            xi = blockRegion.x + blockRegion.width + 2;
                                        }
                                    }
                                } else {
                                    // The first block has no predecessor to compare with, so it is
                                    // accepted only when another block of the same size lies just
                                    // to its right, which filters out isolated marks.
                                    boolean b = isParallelBlockPair(blackWhitePixels, searchRect, blWidth, blHeight, center);
                                    if (b) {
                                        centers.add(center);
                                        System.out.println("黑块" + foundCount + "=" + centers.get(foundCount));
                                        foundCount++;
                                        xi += blWidth;
                                    } else {
                                        // Not part of a pair: skip the rows this block covers and
                                        // move two columns right before trying again.
                                        yj = yj + blHeight + 2;
                                        xi += 2;
                                        contNum = 0;
                                    }
                                }
                            } else {
                                System.out.println("太靠边");
                            }
                        } else {
                            // A seed whose grown region has the wrong size: before any find, skip
                            // a block height down the same column; after a find, move 4 columns
                            // right, plus the loop step, and leave the column.
                            if (foundCount == 0) {
                                yj = yj + blHeight;
                                contNum = 0;
                            } else {
                                xi += 4;
                                break;
                            }
                        }
                    }
                } else {
                    contNum = 0;
                }
            }
            // Stops as soon as centerCount blocks are found; otherwise the whole region is scanned
            // and a shorter list comes back.
            if (foundCount == centerCount) {
                break;
            }
        }
        return centers;
    }

    // Checks that a second block lies right beside the first one on the same row.
    private boolean isParallelBlockPair(int[][] blackWhitePixels, Rect searchRect, int blWidth, int blHeight, Point center) {
        System.out.println("checkBlockPiecesCenter");
        int clippedXEnd;
        int clippedYEnd;
        int blockValue;
        int contNum = 0;
        blockValue = 0;
        Rect blockRect = searchRect.clone();
        // Search window: columns from one to two block widths right of the first centre, and rows
        // within a block height plus 2 above and below it, clipped to the matrix and to the top of
        // searchRect. For centre (100, 50) and a 20 by 10 block that is columns 120 to 139 and
        // rows 38 to 61.
        int xStart = (int) center.x + blWidth;
        int xEnd = (int) center.x + blWidth * 2;
        int yStart = (int) center.y - blHeight - 2;
        yStart = Math.max(yStart, blockRect.y);
        int yEnd = (int) center.y + blHeight + 2;
        clippedXEnd = Math.min(xEnd, blackWhitePixels[0].length);
        clippedYEnd = Math.min(yEnd, blackWhitePixels.length);
        int growHeight = blHeight + 4;
        int growWidth = blWidth + 4;
        int maxBlackPixelsR = (int) (blHeight * blWidth * 1.6);
        int minBlockArea = (int) (blHeight * blWidth * 0.85);
        int minContinuity = (int) Math.ceil(blHeight * 2.0 / 3);
        for (int i = xStart; i < clippedXEnd; i++) {
            contNum = 0;
            int centerX = 0;
            int centerY = 0;
            for (int j = yStart; j < clippedYEnd; j++) {
                if (blackWhitePixels[j][i] == blockValue) {
                    centerY = j;
                    centerX = i + blWidth / 2;
                    contNum++;
                    if (contNum == minContinuity) {
                        Point start = new Point(centerX, centerY);
                        start.x -= blWidth / 2 / 2;
                        start.y -= blHeight / 2 * 2.0 / 3;
                        Rect region = new Rect(start, new Size(blWidth / 2, blHeight / 2));
                        List<Point> blackPixels = ImageUtils2.growRegion(blackWhitePixels, 0, region, growWidth, growHeight, 2);
                        if (blackPixels.size() > minBlockArea && blackPixels.size() < maxBlackPixelsR) {
                            Point center2 = ImageUtils2.centroid(blackPixels);
                            // Only a centroid more than one block width to the right counts. It
                            // pairs if within 1.5 block heights vertically and 2 widths
                            // horizontally: a neighbour at (125, 51) gives offsets 25 and 1,
                            // within 40 and 15, so the pair holds.
                            if (center2.y > yStart && center2.y < clippedYEnd && center2.x - center.x > blWidth) {
                                if (Math.abs(center2.y - center.y) > (int) (blHeight * 1.5) || Math.abs(center2.x - center.x) > blWidth * 2) {
                                    System.out.println("不是平行且挨着的两个黑块");
                                    return false;
                                } else {
                                    return true;
                                }
                            }
                        }
                        // Any seed not decided above moves the scan 4 columns on, plus the loop
                        // step, and leaves the column, so each column yields at most one try.
                        i += 4;
                        break;
                    }
                } else {
                    contNum = 0;
                }
            }
        }
        // No neighbour found in the window, which includes a window lying past the matrix edge.
        return false;
    }

    // Scans row by row for a vertical column of black timing blocks.
    public List<Point> findBlockCentersY(int[][] blackWhitePixels, Rect blockPieceRect, int blWidth, int blHeight, int centerCount) {
        // Mirror of findBlockCentersX with rows and columns swapped: rows go top to bottom, each
        // read left to right, and centroids come back top to bottom, possibly fewer than
        // centerCount. The first block counts only if isVerticalBlockPair finds another directly
        // below it.
        int foundCount = 0;
        List<Point> centers = new ArrayList<>();
        int pixelValue = 0;
        Rect blockRect = blockPieceRect.clone();
        int xStart = blockRect.x;
        int xEnd = blockRect.x + blockRect.width;
        int yStart = blockRect.y;
        int yEnd = blockRect.y + blockRect.height;
        xEnd = Math.min(xEnd, blackWhitePixels[0].length);
        yEnd = Math.min(yEnd, blackWhitePixels.length);
        // Growth is bounded at 2 extra pixels in height and 4 in width; the accepted area band
        // matches findBlockCentersX, 0.85 to 1.6 times the nominal area.
        int growHeight = blHeight + 2;
        int growWidth = blWidth + 4;
        int maxBlackPixelsR = (int) (blHeight * blWidth * 1.6);
        int minBlackArea = (int) (blHeight * blWidth * 0.85);
        int contNum = 0;
        int centerX = 0, centerY = 0;
        // A seed is tried after a run of black pixels one third of the block width long, rounded
        // up: a width of 16 gives 6.
        int minContinuity = (int) Math.ceil(blWidth * 1.0 / 3);
        for (int j = yStart; j < yEnd; j++) {
            contNum = 0;
            int xS = 0;
            if (foundCount > 0) {
                // Once a block is found, each row starts one block width left of its centroid,
                // clipped to the search rectangle, so the scan follows a column that leans.
                xS = Math.max(((int) centers.get(foundCount - 1).x - blWidth), blockRect.x);
            } else {
                xS = xStart;
            }
            for (int xi = xS; xi < xEnd; xi++) {
                if (blackWhitePixels[j][xi] == pixelValue) {
                    centerY = j;
                    centerX = xi;
                    contNum++;
                    if (contNum == minContinuity) {
                        // The seed starts at the pixel that completes the black run, moved down a
                        // quarter of the block height, and is half the block in each direction.
                        // Its outline is drawn on overlayImage.
                        Point start = new Point(centerX, centerY);
                        int blockW = blWidth / 2;
                        int blockH = blHeight / 2;
                        start.y += blockH / 2;
                        Rect blockRegion = new Rect(start, new Size(blockW, blockH));
                        Core.rectangle(overlayImage, blockRegion.tl(), blockRegion.br(), drawColorBlue, 1);
                        List<Point> blackBlock = ImageUtils2.growRegion(blackWhitePixels, pixelValue, blockRegion, growWidth, growHeight, 2);
                        if (blackBlock.size() > minBlackArea && blackBlock.size() < maxBlackPixelsR) {
                            Point center = ImageUtils2.centroid(blackBlock);
                            // The centroid must lie strictly between the row's start column and
                            // the clipped end.
                            if (center.x > xS && center.x < xEnd) {
                                if (foundCount > 0) {
                                    // Later blocks must be more than a block height below the
                                    // previous one; if they also shift sideways by more than a
                                    // block width they are rejected, and the scan skips a block
                                    // width right and 3 rows down.
                                    if (center.y - centers.get(foundCount - 1).y > blHeight) {
                                        if (Math.abs(center.x - centers.get(foundCount - 1).x) > blWidth) {
                                            System.out.println("倾斜黑块" + foundCount + "=" + center);
                                            System.out.println("倾斜太厉害了,放弃这个");
                                            xi += blWidth;
                                            contNum = 0;
                                            j += 3;
                                        } else {
                                            centers.add(center);
                                            System.out.println("黑块" + foundCount + "=" + centers.get(foundCount));
                                            foundCount++;
                                            // Accepted: skip the rows this block covers.
                                            j = j + blHeight;
                                        }
                                    }
                                } else {
                                    // As in the horizontal scan, the first block needs a
                                    // neighbour, here directly below it.
                                    boolean b = isVerticalBlockPair(blackWhitePixels, blockPieceRect, blWidth, blHeight, center);
                                    if (b) {
                                        centers.add(center);
                                        System.out.println("黑块" + foundCount + "=" + centers.get(foundCount));
                                        foundCount++;
                                        j += blHeight;
                                    } else {
                                        xi += blWidth + 2;
                                        contNum = 0;
                                    }
                                }
                            }
                        } else {
                            // A seed region of the wrong size: before any find, skip a block width
                            // along the row; after a find, jump 3 rows down, plus the loop step,
                            // and leave the row.
                            if (foundCount == 0) {
                                xi += blWidth;
                                contNum = 0;
                            } else {
                                j += 3;
                                break;
                            }
                        }
                    }
                } else {
                    contNum = 0;
                }
            }
            if (foundCount == centerCount) {
                break;
            }
        }
        return centers;
    }

    // Checks that a second block lies right below the first one in the same column.
    private boolean isVerticalBlockPair(int[][] blackWhitePixels, Rect searchRect, int blWidth, int blHeight, Point center) {
        System.out.println("checkPiecesCenterV");
        int clippedXEnd;
        int clippedYEnd;
        int blockValue;
        int contNum = 0;
        blockValue = 0;
        Rect blockRect = searchRect.clone();
        // Window: a block width either side of the centre, clipped on the left to searchRect, and
        // rows from one to three block heights below it. For centre (40, 100) and a 16 by 10 block
        // that is columns 24 to 55 and rows 110 to 129.
        int xStart = (int) center.x - blWidth;
        xStart = Math.max(blockRect.x, xStart);
        int xEnd = (int) center.x + blWidth;
        int yStart = (int) center.y + blHeight;
        int yEnd = (int) center.y + blHeight * 3;
        clippedXEnd = Math.min(xEnd, blackWhitePixels[0].length);
        clippedYEnd = Math.min(yEnd, blackWhitePixels.length);
        int growHeight = blHeight + 2;
        int growWidth = blWidth + 4;
        int maxBlackPixelsR = (int) (blHeight * blWidth * 1.6);
        int minBlackArea = (int) (blHeight * blWidth * 0.85);
        int minContinuity = (int) Math.ceil(blWidth * 1.0 / 3);
        for (int j = yStart; j < clippedYEnd; j++) {
            contNum = 0;
            int centerX = 0;
            int centerY = 0;
            for (int i = xStart; i < clippedXEnd; i++) {
                if (blackWhitePixels[j][i] == blockValue) {
                    centerY = j;
                    centerX = i;
                    contNum++;
                    if (contNum == minContinuity) {
                        Point start = new Point(centerX, centerY);
                        int blockW = blWidth / 2;
                        int blockH = blHeight / 2;
                        start.y += blockH / 2;
                        Rect blockRegion = new Rect(start, new Size(blockW, blockH));
                        List<Point> blackBlock = ImageUtils2.growRegion(blackWhitePixels, 0, blockRegion, growWidth, growHeight, 2);
                        if (blackBlock.size() > minBlackArea && blackBlock.size() < maxBlackPixelsR) {
                            Point center2 = ImageUtils2.centroid(blackBlock);
                            if (center2.x > xStart && center2.x < clippedXEnd) {
                                // A centroid within one block height below the centre is passed
                                // over. Beyond that, the pair holds if the side shift is at most a
                                // block width and the drop at most 2.5 heights: (41, 118) gives 1
                                // and 18, within 16 and 25.
                                if (center2.y - center.y > blHeight) {
                                    if (Math.abs(center2.x - center.x) > blWidth || Math.abs(center2.y - center.y) > blHeight * 2.5) {
                                        Core.rectangle(overlayImage, blockRegion.tl(), blockRegion.br(), drawColorBlue, 1);
                                        System.out.println("检查黑块=" + center);
                                        System.out.println("下个黑块=" + center2);
                                        System.out.println("倾斜太厉害了,不是黑块");
                                        return false;
                                    } else {
                                        return true;
                                    }
                                }
                            } else {
                                System.out.println("太靠边了");
                            }
                        } else {
                            System.out.println("不够大" + blackBlock.size());
                        }
                        // After any undecided seed, move 3 rows down, plus the loop step, and
                        // restart at the left of the window.
                        j += 3;
                        break;
                    }
                } else {
                    contNum = 0;
                }
            }
        }
        return false;
    }

    /**
     * Reads one choice block. It finds timing blocks above the options on the binarized crop of
     * choice.rect, shifts each centre down onto the first option row, and hands these column
     * cursors to the reader picked by orderType: 0 reads items across rows, 1 down columns, any
     * other value by each item's own row and column. If the blocks are still missing after a retry
     * with the strip's dark pixels suppressed, a RuntimeException without message is thrown.
     */
    public List<Exam.ExerciseAnswer> recognizeChoice(Mat image, Choice choice) {
        this.currentImage = image;
        this.currentChoice = choice;
        List<Point> blockCenters = null;
        Mat blockPiecesMat = ImageUtils2.cropToRect(image, choice.rect);
        if (blockPiecesMat.channels() != 1) {
            Imgproc.cvtColor(blockPiecesMat, blockPiecesMat, Imgproc.COLOR_BGR2GRAY, 1);
        }
        // Gray-level pixels of the crop, passed on to the readers; only recognizeMixedChoices
        // reads it.
        int[][] initPixelMatrixR = this.imageProcessor.toPixelMatrix(blockPiecesMat.clone());
        // Binarized with blur 3, block size 45 and constant 12. This call replaces overlayImage,
        // so the rectangle drawn next lands on this crop; blockPiecesRect is in crop coordinates.
        int[][] binaryMatrix = binarizeRegionWithOptions(image, choice.rect, 3, 45, 0, 12, false);
        Core.rectangle(overlayImage, choice.blockPiecesRect.tl(), choice.blockPiecesRect.br(), drawColorBlue, 1);
        blockCenters = findBlockCentersX(binaryMatrix, choice.blockPiecesRect, choice.optionWidth, choice.optionHeight, choice.optionCount);
        // Orders 0 and 1 need exactly one block per option column.
        if (choice.orderType == 0 || choice.orderType == 1) {
            if (blockCenters.size() != choice.optionCount) {
                System.out.println("recognizeChoice " + blockCenters.size());
                // Retry on a fresh crop with the block strip's dark pixels suppressed at level 60
                // and a lighter blur of 2; with a null rect the crop is binarized in place and
                // becomes the overlay.
                Mat image2 = ImageUtils2.cropToRect(image, choice.rect);
                ImageUtils2.suppressDarkPixels(image2, choice.blockPiecesRect, 60);
                System.out.println("type:" + image2.type());
                binaryMatrix = binarizeRegionWithOptions(image2, null, 2, 45, 140, 12, false);
                blockCenters = findBlockCentersX(binaryMatrix, choice.blockPiecesRect, choice.optionWidth, choice.optionHeight, choice.optionCount);
                if (blockCenters.size() != choice.optionCount) {
                    throw new RuntimeException();
                }
            }
            // Distance from a block centre to the centre of the first option row: half a block
            // height, the gap, and half an option height. With optionHeight 12 and
            // blockPieceOptionSpace 6 it is 18.
            int blockMargin = choice.optionHeight / 2 + choice.blockPieceOptionSpace + choice.optionHeight / 2;
            Point[] firstOptionCenters = new Point[choice.optionCount];
            for (int i = 0; i < blockCenters.size(); i++) {
                // The Point objects are shared with blockCenters, so the shift also moves the
                // list's points.
                firstOptionCenters[i] = blockCenters.get(i);
                firstOptionCenters[i].y += blockMargin;
            }
            if (choice.orderType == 0) {
                return recognizeHorizontalChoices(binaryMatrix, choice, firstOptionCenters, initPixelMatrixR, blockPiecesMat);
            } else if (choice.orderType == 1) {
                return recognizeVerticalChoices(binaryMatrix, choice, firstOptionCenters, initPixelMatrixR, blockPiecesMat);
            }
        } else {
            // The mixed layout uses as many columns as were found, which must be at least
            // optionCount.
            if (blockCenters.size() < choice.optionCount) {
                Mat image2 = ImageUtils2.cropToRect(image, choice.rect);
                ImageUtils2.suppressDarkPixels(image2, choice.blockPiecesRect, 60);
                System.out.println("type:" + image2.type());
                binaryMatrix = binarizeRegionWithOptions(image2, null, 2, 45, 140, 12, false);
                blockCenters = findBlockCentersX(binaryMatrix, choice.blockPiecesRect, choice.optionWidth, choice.optionHeight, choice.optionCount);
                if (blockCenters.size() < choice.optionCount) {
                    throw new RuntimeException();
                }
            }
            int blockMargin = choice.optionHeight / 2 + choice.blockPieceOptionSpace + choice.optionHeight / 2;
            Point[] firstOptionCenters = new Point[blockCenters.size()];
            for (int i = 0; i < blockCenters.size(); i++) {
                firstOptionCenters[i] = blockCenters.get(i);
                firstOptionCenters[i].y += blockMargin;
            }
            return recognizeMixedChoices(binaryMatrix, choice, firstOptionCenters, initPixelMatrixR, blockPiecesMat);
        }
        return null;
    }

    /**
     * Reads items that sit at their own row and column. Each choice-type item owns optionsnum
     * consecutive columns starting at col - 1, and each column keeps a cursor that moves down one
     * row pitch whenever an item uses it, so items must be listed top to bottom. Each finished
     * item is scored by scoreChoiceItem. Returns an answer for every item of every exercise, with
     * only the choice types filled.
     */
    private List<Exam.ExerciseAnswer> recognizeMixedChoices(int[][] r, Choice choice, Point[] firstOptionCenters, int[][] initPixelMatrixR, Mat blockPiecesMat) {
        System.out.println(".............recognizeMixChoiceItem..................");
        // Column pitch and row pitch in pixels.
        double hGap = choice.optionHSpace + choice.optionWidth;
        int vGap = choice.optionHeight + choice.optionVSpace;
        int blackPixelR = 0;
        List<Exercise> exerciseList = choice.exercise;
        int exerciseCount = exerciseList.size();
        System.out.println("size=" + exerciseCount);
        Point centerPoint;
        int optionNumber = 1;
        List<Item> items = new ArrayList<>();
        List<Exam.ExerciseAnswer> exerciseAnswers = new ArrayList<>();
        List<Exam.ItemAnswer> allItemsAnswers = new ArrayList<>();
        List<Item> choiceItems = new ArrayList<>();
        List<Item> allItems = new ArrayList<>();
        for (int m = 0; m < exerciseCount; m++) {
            Exercise exercise = exerciseList.get(m);
            List<Item> tempItems = exercise.item;
            Exam.ExerciseAnswer exerciseAnswer = new Exam.ExerciseAnswer(exercise.id, exercise.type, exercise.num, exercise.itemCount);
            int itemsCount = tempItems.size();
            for (int n = 0; n < itemsCount; n++) {
                Exam.ItemAnswer itemAnswer = new Exam.ItemAnswer();
                Item item = tempItems.get(n);
                // Only types 1, 6, 7 and 9 are located and scored; other items still get an empty
                // answer in the result.
                if (item.type == 1 || item.type == 6 || item.type == 7 || item.type == 9) {
                    choiceItems.add(item);
                    allItems.add(item);
                    allItemsAnswers.add(itemAnswer);
                }
                // Every item, scored or not, must list its option IDs; an empty list throws.
                if (item.optionsIDs.size() > 0) {
                    itemAnswer.optionsIDs = item.optionsIDs;
                } else {
                    throw new RuntimeException();
                }
                itemAnswer.num = item.num;
                itemAnswer.exerciseItemID = item.id;
                itemAnswer.type = item.type;
                itemAnswer.optionsnum = item.optionsnum;
                exerciseAnswer.items.add(itemAnswer);
            }
            exerciseAnswers.add(exerciseAnswer);
        }
        // Row of the last choice item; gaps after a group are filled only for items above it. At
        // least one choice item is required here.
        int lastRow = allItems.get(allItems.size() - 1).row;
        for (int m = 0; m < allItems.size(); m++) {
            Item item = allItems.get(m);
            int col = item.col;
            int row = item.row;
            optionNumber++;
            Option[] options = new Option[item.optionsnum];
            Point[] currentOptionCenters = new Point[item.optionsnum];
            // col counts from 1; 0 is treated as the first column.
            int beginIndex = col - 1 >= 0 ? col - 1 : 0;
            int ii = 0;
            double y1 = firstOptionCenters[beginIndex].clone().y;
            for (int i = beginIndex; i < beginIndex + item.optionsnum; i++) {
                Point pointN = firstOptionCenters[i].clone();
                Point pointM = pointN.clone();
                // The first column sets y1, so only later columns can differ from it by more than
                // 5 pixels; such a column is placed one column pitch right of its left neighbour,
                // at y1.
                if (Math.abs(pointN.y - y1) > 5) {
                    // a center drifted off the row, so derive it from its left neighbour
                    pointN = new Point(firstOptionCenters[i - 1].x + hGap, y1);
                    System.out.println("手动计算");
                }
                double xcY = pointN.y;
                double xcX = pointN.x;
                int hh = choice.optionHeight;
                // Seed of 0.6 by 0.8 option heights centred on the cursor: for optionHeight 15 it
                // is 9 by 12 from (x - 4.5, y - 6) before Rect truncates it. Growth may reach the
                // option size plus 4 each way.
                double h = choice.optionHeight * 0.8;
                double w = hh * 0.6;
                pointN.x -= w / 2;
                pointN.y -= h / 2;
                Size startSize = new Size(w, h);
                Rect startRect = new Rect(pointN, startSize);
                List<Point> blackBlock = ImageUtils2.growRegion(r, blackPixelR, startRect, choice.optionWidth + 4, choice.optionHeight + 4, 1);
                Scalar colorGreen = new Scalar(0, 255, 0);
                Core.rectangle(overlayImage, startRect.tl(), startRect.br(), colorGreen, 1);
                Point startMatLocation = new Point(xcX - choice.optionWidth / 2, xcY - choice.optionHeight / 2);
                Rect startRectMat = new Rect(startMatLocation, new Size(choice.optionWidth, choice.optionHeight));
                ImageUtils2.growRegionByRow(initPixelMatrixR, 0, 255, startRectMat, choice.optionWidth, choice.optionHeight, 0);
                // The option's area is the black pixel count; its centre is the cursor, not the
                // measured centroid.
                options[ii] = new Option(blackBlock.size(), startRect, new Point(xcX, xcY));
                // With no black pixels the uncorrected cursor stands in for the centroid.
                if (blackBlock.size() > 0) {
                    centerPoint = ImageUtils2.centroid(blackBlock);
                } else {
                    centerPoint = pointM;
                }
                firstOptionCenters[i] = centerPoint;
                // A centroid with x or y of 0 is treated as nothing found: the cursor moves
                // straight down one row pitch.
                if (firstOptionCenters[i].x == 0 || firstOptionCenters[i].y == 0) {
                    firstOptionCenters[i] = new Point(xcX, xcY + vGap);
                    currentOptionCenters[ii] = new Point(xcX, xcY);
                } else {
                    // Otherwise the centroid is pulled to within one pixel of the cursor on each
                    // axis, so a mark shifts the cursor at most one pixel per row. Cursor (100,
                    // 200) with centroid (103.5, 199.2) keeps y 199.2, moves x to 101, and the
                    // next cursor is (101, 199.2 + vGap).
                    if (Math.abs(firstOptionCenters[i].x - xcX) >= 2) {
                        if (firstOptionCenters[i].x < xcX) {
                            firstOptionCenters[i].x = xcX - 1;
                        } else {
                            firstOptionCenters[i].x = xcX + 1;
                        }
                    }
                    if (Math.abs(firstOptionCenters[i].y - xcY) >= 2) {
                        if (firstOptionCenters[i].y < xcY) {
                            firstOptionCenters[i].y = xcY - 1;
                        } else {
                            firstOptionCenters[i].y = xcY + 1;
                        }
                    }
                    currentOptionCenters[ii] = new Point(firstOptionCenters[i].x, firstOptionCenters[i].y);
                    firstOptionCenters[i] = new Point(firstOptionCenters[i].x, firstOptionCenters[i].y + vGap);
                }
                ii++;

                // After every groupItemCount items, counted over allItems from index 0, each of
                // this item's columns gets the group gap instead of the row gap. The m > 0 test
                // keeps a group size of 1 from adding it after the first item.
                if (m > 0 && ((m + 1) % choice.groupItemCount == 0)) {
                    firstOptionCenters[i].y += choice.groupVSpace - choice.optionVSpace;
                    if (item.row < lastRow) {
                        // At the item's last column, the columns between it and the next item's
                        // first column get cursors below the group break, since no item in this
                        // group moved them. A next item starting further left is taken to leave
                        // every remaining column to fill.
                        if (i == beginIndex + item.optionsnum - 1 && i != firstOptionCenters.length - 1) {
                            int nextCol = allItems.get(m + 1).col;
                            if (nextCol < i) {
                                nextCol = firstOptionCenters.length + 1;
                            }
                            // re-estimate the columns to the right that had no item in this group
                            for (int j = i + 1; j < nextCol - 1; j++) {
                                if (j == i + 1) {
                                    // The first such column's stored x against the just-advanced
                                    // cursor gives the measured pitch. Both y estimates come to
                                    // the last centre plus optionHeight plus groupVSpace. If the
                                    // measured pitch is more than 3 pixels off hGap it is used
                                    // alone; otherwise x is the last centre plus the mean of both
                                    // pitches.
                                    double retHGap = firstOptionCenters[j].x - firstOptionCenters[j - 1].x;
                                    if (Math.abs(retHGap - hGap) > 3) {
                                        double x1 = currentOptionCenters[currentOptionCenters.length - 1].x + (retHGap) * (j - i);
                                        double y2 = currentOptionCenters[currentOptionCenters.length - 1].y + choice.optionHeight + choice.groupVSpace;
                                        double y3 = firstOptionCenters[i].y;
                                        double x2 = firstOptionCenters[i].x + (retHGap) * (j - i);
                                        firstOptionCenters[j] = new Point((x1 + x2) / 2, (y2 + y3) / 2);
                                    } else {
                                        double x1 = currentOptionCenters[currentOptionCenters.length - 1].x + (retHGap) * (j - i);
                                        double y2 = currentOptionCenters[currentOptionCenters.length - 1].y + choice.optionHeight + choice.groupVSpace;
                                        double y3 = firstOptionCenters[i].y;
                                        double x2 = firstOptionCenters[i].x + hGap * (j - i);
                                        firstOptionCenters[j] = new Point((x1 + x2) / 2, (y2 + y3) / 2);
                                        Core.circle(overlayImage, firstOptionCenters[j], 1, drawColorGreen, 1);
                                    }
                                } else {
                                    // Further columns keep their x and take the y just set for
                                    // their left neighbour.
                                    firstOptionCenters[j] = new Point(firstOptionCenters[j].x, firstOptionCenters[j - 1].y);
                                }
                            }
                        }
                    }
                }
                // An item is scored once all its columns are read, with currentOptionCenters
                // holding the corrected centres for a possible second pass.
                if (ii == item.optionsnum) {
                    scoreChoiceItem(choice, options, item.optionsnum, allItemsAnswers, choiceItems, m, currentOptionCenters);
                }
            }
        }
        return exerciseAnswers;
    }

    /**
     * Reads items numbered down each column of items before moving right. Options form item slices
     * of optionsPerItem columns; a group of groupItemCount rows is read in one slice, then the
     * next slice, and after the last slice the reading wraps to the first, whose cursors now sit
     * below the group just read. Items are scored in allItems order via scoreChoiceItemGrouped.
     */
    private List<Exam.ExerciseAnswer> recognizeVerticalChoices(int[][] r, Choice choice, Point[] firstOptionCenters, int[][] initPixelMatrixR, Mat blockPiecesMat) {
        System.out.println("recognizeVChoiceItem");
        this.optionsPerItem = choice.optionCount / choice.itemCount;
        Point[] previousOptionCenters = new Point[choice.optionCount];
        Option[] options = new Option[choice.optionCount];
        Point centerPoint;
        List<Exam.ExerciseAnswer> exerciseAnswers = new ArrayList<>();
        int vGap = choice.optionHeight + choice.optionVSpace;
        int blackPixelR = 0;
        int jj = 0;
        int jj2 = 1;
        int lastRow = 0;
        // Number of item groups, rounded up. For optionCount 20, itemCount 5, groupItemCount 5 and
        // total 50, optionsPerItem is 4 and there are 10 groups: slices 0-3 to 16-19 hold items 1
        // to 25, then slice 0-3 again starts item 26.
        int loop = (int) Math.ceil((choice.total * 1.0) / choice.groupItemCount);
        List<Exam.ItemAnswer> allItemsAnswers = new ArrayList<>();
        List<Item> allItems = new ArrayList<>();
        List<Exercise> exerciseList = choice.exercise;
        int exerciseCount = exerciseList.size();
        for (int m = 0; m < exerciseCount; m++) {
            Exercise exercise = exerciseList.get(m);
            List<Item> tempItems = exercise.item;
            Exam.ExerciseAnswer exerciseAnswer = new Exam.ExerciseAnswer(exercise.id, exercise.type, exercise.num, exercise.itemCount);
            int itemsCount = tempItems.size();
            for (int n = 0; n < itemsCount; n++) {
                Exam.ItemAnswer itemAnswer = new Exam.ItemAnswer();
                Item item = tempItems.get(n);
                // As in the mixed layout, only types 1, 6, 7 and 9 are scored and every item needs
                // option IDs.
                if (item.type == 1 || item.type == 6 || item.type == 7 || item.type == 9) {
                    allItems.add(item);
                    allItemsAnswers.add(itemAnswer);
                }
                if (item.optionsIDs.size() > 0) {
                    itemAnswer.optionsIDs = item.optionsIDs;
                } else {
                    throw new RuntimeException();
                }
                itemAnswer.num = item.num;
                itemAnswer.exerciseItemID = item.id;
                itemAnswer.type = item.type;
                itemAnswer.optionsnum = item.optionsnum;
                exerciseAnswer.items.add(itemAnswer);
            }
            exerciseAnswers.add(exerciseAnswer);
        }
        int bx = 0;
        int e = optionsPerItem;
        for (int k7 = 0; k7 < loop; k7++) {
            for (int kk4 = 0; kk4 < choice.groupItemCount; kk4++) {
                for (int kk = bx; kk < e; kk++) {
                    // Same seed, correction and one-pixel drift limit as in recognizeMixedChoices,
                    // except that growth mode 2 is used and an empty region goes straight to the
                    // zero-centroid test.
                    Point pointN = firstOptionCenters[kk].clone();
                    Core.circle(overlayImage, firstOptionCenters[kk], 1, drawColorGreen, 2);
                    double xcY = pointN.y;
                    double xcX = pointN.x;
                    int hh = choice.optionHeight;
                    double h = choice.optionHeight * 0.8;
                    double w = hh * 0.6;
                    pointN.x -= w / 2;
                    pointN.y -= h / 2;
                    Size startSize = new Size(w, h);
                    Rect startRect = new Rect(pointN, startSize);
                    List<Point> blackBlock = ImageUtils2.growRegion(r, blackPixelR, startRect, choice.optionWidth + 4, choice.optionHeight + 4, 2);
                    options[kk] = new Option(blackBlock.size(), startRect, new Point(xcX, xcY));
                    centerPoint = ImageUtils2.centroid(blackBlock);
                    firstOptionCenters[kk] = centerPoint;
                    if (firstOptionCenters[kk].x == 0 || firstOptionCenters[kk].y == 0) {
                        firstOptionCenters[kk] = new Point(xcX, xcY + vGap);
                        previousOptionCenters[kk] = new Point(xcX, xcY);
                    } else {
                        if (Math.abs(firstOptionCenters[kk].x - xcX) >= 2) {
                            if (firstOptionCenters[kk].x < xcX) {
                                firstOptionCenters[kk].x = xcX - 1;
                            } else {
                                firstOptionCenters[kk].x = xcX + 1;
                            }
                        }
                        if (Math.abs(firstOptionCenters[kk].y - xcY) >= 2) {
                            if (firstOptionCenters[kk].y < xcY) {
                                firstOptionCenters[kk].y = xcY - 1;
                            } else {
                                firstOptionCenters[kk].y = xcY + 1;
                            }
                        }
                        previousOptionCenters[kk] = new Point(firstOptionCenters[kk].x, firstOptionCenters[kk].y);
                        firstOptionCenters[kk] = new Point(firstOptionCenters[kk].x, firstOptionCenters[kk].y + vGap);
                    }
                    // The last row of a group adds groupVSpace in place of optionVSpace, so the
                    // next group in this slice starts below the gap.
                    if (kk4 == choice.groupItemCount - 1) {
                        firstOptionCenters[kk].y += choice.groupVSpace - choice.optionVSpace;
                    }
                    Core.rectangle(overlayImage, startRect.tl(), startRect.br(), new Scalar(255, 0, 0), 1);
                    jj++;
                    // jj2 counts options from 1, so scoring runs after every optionsPerItem-th
                    // option. lastRow indexes allItems and allItemsAnswers, and blockStart is
                    // that item's first column.
                    if (jj2 % optionsPerItem == 0) {
                        scoreChoiceItemGrouped(choice, options, optionsPerItem, allItemsAnswers, allItems, lastRow, bx, previousOptionCenters);
                        lastRow++;
                    }
                    jj2++;
                    // Stops after total items' worth of options; the breaks leave the column and
                    // row loops, and since the group count was rounded up this happens in the last
                    // group.
                    if (jj == choice.total * optionsPerItem) {
                        break;
                    }
                }
                if (jj == choice.total * optionsPerItem) {
                    break;
                }
            }
            // Next slice; past the last slice it wraps to 0.
            bx += optionsPerItem;
            if (bx == choice.optionCount) {
                bx = 0;
            }
            e = bx + optionsPerItem;
        }
        return exerciseAnswers;
    }

    /**
     * Reads items across each row: every pass reads all option columns left to right and moves
     * each cursor down one row, scoring an item whenever optionsPerItem options are done. This
     * layout has no group spacing. Items are matched to the choice-type items in reading order.
     */
    private List<Exam.ExerciseAnswer> recognizeHorizontalChoices(int[][] r, Choice choice, Point[] firstOptionCenters, int[][] initPixelMatrixR, Mat blockPiecesMat) {
        System.out.println("recognizeHChoiceItem");
        Option[] options = new Option[choice.optionCount];
        Point centerPoint;
        Point[] previousOptionCenters = new Point[firstOptionCenters.length];
        List<Exam.ExerciseAnswer> exerciseAnswers = new ArrayList<>();
        int blackPixelR = 0;
        int vGap = choice.optionHeight + choice.optionVSpace;
        int lastRow = 0;
        int jj = 0;
        int jj2 = 1;
        optionsPerItem = choice.optionCount / choice.itemCount;
        // Number of rows, rounded up: optionCount 20, optionsPerItem 4 and total 22 give ceil(88 /
        // 20) = 5, and the fifth row stops after 8 options, two items.
        int loop = (int) Math.ceil((choice.total * optionsPerItem * 1.0) / choice.optionCount);
        int v = 0;
        List<Item> items = new ArrayList<>();
        List<Exam.ItemAnswer> allItemsAnswers = new ArrayList<>();
        List<Exercise> exerciseList = choice.exercise;
        int exerciseCount = exerciseList.size();
        for (int m1 = 0; m1 < exerciseCount; m1++) {
            Exercise exercise = exerciseList.get(m1);
            List<Item> tempItems = exercise.item;
            Exam.ExerciseAnswer exerciseAnswer = new Exam.ExerciseAnswer(exercise.id, exercise.type, exercise.num, exercise.itemCount);
            int itemsCount = tempItems.size();
            for (int n1 = 0; n1 < itemsCount; n1++) {
                Exam.ItemAnswer itemAnswer = new Exam.ItemAnswer();
                Item item = tempItems.get(n1);
                if (item.type == 1 || item.type == 6 || item.type == 7 || item.type == 9) {
                    items.add(item);
                    allItemsAnswers.add(itemAnswer);
                }
                if (item.optionsIDs.size() > 0) {
                    itemAnswer.optionsIDs = item.optionsIDs;
                } else {
                    throw new RuntimeException();
                }
                itemAnswer.num = item.num;
                itemAnswer.exerciseItemID = item.id;
                itemAnswer.type = item.type;
                itemAnswer.optionsnum = item.optionsnum;
                exerciseAnswer.items.add(itemAnswer);
            }
            exerciseAnswers.add(exerciseAnswer);
        }
        for (int k4 = 0; k4 < loop; k4++) {
            for (int k3 = 0; k3 < firstOptionCenters.length; k3++) {
                Point pointN = firstOptionCenters[k3].clone();
                Core.circle(overlayImage, firstOptionCenters[k3], 1, drawColorGreen, 2);
                double xcY = pointN.y;
                double xcX = pointN.x;
                int hh = choice.optionHeight;
                double seedHeight = choice.optionHeight * 0.8;
                double w = hh * 0.6;
                pointN.x -= w / 2;
                pointN.y -= seedHeight / 2;
                Size startSize = new Size(w, seedHeight);
                Rect startRect = new Rect(pointN, startSize);
                List<Point> blackBlock = ImageUtils2.growRegion(r, blackPixelR, startRect, choice.optionWidth + 4, choice.optionHeight + 4, 2);
                if (blackBlock.size() <= 5 &&
                        startRect.height <= startSize.height + 2 &&
                        startRect.width <= startSize.width + 2) {
                    // almost nothing black: the mark may be glaring, so count it as filled after a taller retry
                    System.out.println("可能反光了");
                    startRect.y -= 2;
                    startRect.height += 3;
                    blackBlock = ImageUtils2.growRegion(r, blackPixelR, startRect, choice.optionWidth + 4, choice.optionHeight + 4, 2);

                    // The bonus is the seed area from startSize, e.g. 9 by 12 = 108 for
                    // optionHeight 15, added to the retry's black count.
                    options[k3] = new Option((int) (blackBlock.size() + startSize.width * startSize.height), startRect, new Point(xcX, xcY));
                } else {
                    options[k3] = new Option(blackBlock.size(), startRect, new Point(xcX, xcY));
                }

                // The second pass gets the cursor this option was read at, not the measured
                // centroid.
                previousOptionCenters[k3] = firstOptionCenters[k3];
                centerPoint = ImageUtils2.centroid(blackBlock);
                firstOptionCenters[k3] = centerPoint;
                if (firstOptionCenters[k3].x == 0 || firstOptionCenters[k3].y == 0) {
                    firstOptionCenters[k3] = new Point(xcX, xcY + vGap);
                } else {
                    if (Math.abs(firstOptionCenters[k3].x - xcX) >= 2) {
                        if (firstOptionCenters[k3].x < xcX) {
                            firstOptionCenters[k3].x = xcX - 1;
                        } else {
                            firstOptionCenters[k3].x = xcX + 1;
                        }
                    }
                    if (Math.abs(firstOptionCenters[k3].y - xcY) >= 2) {
                        if (firstOptionCenters[k3].y < xcY) {
                            firstOptionCenters[k3].y = xcY - 1;
                        } else {
                            firstOptionCenters[k3].y = xcY + 1;
                        }
                    }
                    firstOptionCenters[k3] = new Point(firstOptionCenters[k3].x, firstOptionCenters[k3].y + vGap);
                }
                Core.rectangle(overlayImage, startRect.tl(), startRect.br(), new Scalar(255, 0, 0), 1);
                jj++;
                // itemStartColumn wraps to 0 at the row end. lastRow counts finished items.
                if (jj2 % optionsPerItem == 0) {
                    scoreChoiceItemGrouped(choice, options, optionsPerItem, allItemsAnswers, items, lastRow, v, previousOptionCenters);
                    v += optionsPerItem;
                    if (v == choice.optionCount) {
                        v = 0;
                    }
                    lastRow++;
                }
                jj2++;
                // Stops after total items' worth of options; this only leaves the column loop, and
                // it happens in the last row.
                if (jj == choice.total * optionsPerItem) {
                    break;
                }
            }
        }
        return exerciseAnswers;
    }


    /**
     * Scores the item at index ii of items and allItemsAnswers from the optionNum options starting
     * at column i. Types 6 and 9 take every marked index, others a single result. Selected indices
     * map to option IDs, skipping any past the list. A second pass follows when nothing was
     * selected, when a single-answer type got more than one, and for types 6 and 9 whenever
     * something was selected; mode 2 is used for the too-many case, mode 1 otherwise.
     */
    private void scoreChoiceItemGrouped(Choice choice, Option[] options, int optionNum, List<Exam.ItemAnswer> allItemsAnswers, List<Item> items, int ii, int i, Point[] previousOptionCenters) {

        Item item = items.get(ii);
        Exam.ItemAnswer itemAnswer = allItemsAnswers.get(ii);
        ChoiceResult choiceResult = new ChoiceResult(choice.optionWidth, choice.optionHeight);
        // The result's id and num are the 1-based position in reading order, not the item's own
        // id.
        choiceResult.id = ii + 1;
        choiceResult.num = (ii + 1) + "";
        Option[] retOptions = new Option[optionNum];
        for (int ro = 0; ro < optionNum; ro++) {
            retOptions[ro] = options[ro + i];
        }
        choiceResult.options = retOptions;
        List<Integer> selected = null;
        int type = item.type;
        if (type == 6 || type == 9) {
            selected = choiceResult.getMultipleIndex();
        } else {
            selected = choiceResult.getSingleChoiceResult();
        }
        for (int m = 0; m < selected.size(); m++) {
            int index = selected.get(m);
            if (index < itemAnswer.optionsIDs.size()) {
                itemAnswer.option.add(itemAnswer.optionsIDs.get(index));
            }
        }
        // For types 6 and 9 every case reaches a second pass, as an empty selection falls into
        // this first branch.
        if (selected.size() == 0) {
            secondPassChoice(choice, i, ii, previousOptionCenters, itemAnswer, item, 1, choiceResult.options);
        } else if (selected.size() > 1 && type != 6 && type != 9) {
            secondPassChoice(choice, i, ii, previousOptionCenters, itemAnswer, item, 2, choiceResult.options);
        } else if (selected.size() > 0 && (type == 6 || type == 9)) {
            secondPassChoice(choice, i, ii, previousOptionCenters, itemAnswer, item, 1, choiceResult.options);
        }
    }

    /**
     * Same as scoreChoiceItemGrouped for one item whose options start at index 0, but id and num
     * come from the item's answer, and the second pass covers exactly the given centres.
     */
    private void scoreChoiceItem(Choice choice, Option[] options, int optionNum, List<Exam.ItemAnswer> allItemsAnswers, List<Item> items, int ii, Point[] previousOptionCenters) {

        Item item = items.get(ii);
        Exam.ItemAnswer itemAnswer = allItemsAnswers.get(ii);
        ChoiceResult choiceResult = new ChoiceResult(choice.optionWidth, choice.optionHeight);
        choiceResult.id = itemAnswer.exerciseItemID;
        choiceResult.num = itemAnswer.num;
        Option[] retOptions = new Option[optionNum];
        for (int ro = 0; ro < optionNum; ro++) {
            retOptions[ro] = options[ro];
        }
        choiceResult.options = retOptions;
        List<Integer> selected = null;
        int type = item.type;
        if (type == 6 || type == 9) {
            selected = choiceResult.getMultipleIndex();
        } else {
            selected = choiceResult.getSingleChoiceResult();
        }

        for (int m = 0; m < selected.size(); m++) {
            int index = selected.get(m);
            if (index < itemAnswer.optionsIDs.size()) {
                itemAnswer.option.add(itemAnswer.optionsIDs.get(index));
            }
        }
        if (selected.size() == 0) {
            secondPassChoiceSingle(choice, ii, previousOptionCenters, itemAnswer, item, 1, choiceResult.options);
        } else if (selected.size() > 1 && type != 6 && type != 9) {
            secondPassChoiceSingle(choice, ii, previousOptionCenters, itemAnswer, item, 2, choiceResult.options);
        } else if (selected.size() > 0 && (type == 6 || type == 9)) {
            secondPassChoiceSingle(choice, ii, previousOptionCenters, itemAnswer, item, 1, choiceResult.options);
        }
    }

    // Re-binarizes just this item's options with other settings and recounts them.
    private void secondPassChoice(Choice choice, int optionStartIndex, int itemIdx, Point[] firstOptionPoints, Exam.ItemAnswer itemAnswer, Item item, int mode, Option[] firstResult) {
        System.out.println("第" + itemAnswer.num + "题二次识别");
        // Window over this item's options from the first to the last centre, reaching half an
        // option plus 6 pixels beyond them left and right and plus 8 above and below.
        int beginIndex = optionStartIndex;
        int endIndex = beginIndex + optionsPerItem - 1;
        Point firstOption = firstOptionPoints[beginIndex].clone();
        Point lastOption = firstOptionPoints[endIndex].clone();
        double growMatX = firstOption.x - choice.optionWidth / 2 - 6;
        double growMatY = firstOption.y - choice.optionHeight / 2 - 8;
        double growMatW = lastOption.x + choice.optionWidth / 2 - growMatX;
        double growMatH = lastOption.y + choice.optionHeight / 2 - growMatY;
        // Centres are in the choice crop's coordinates, so the window is moved by choice.rect's
        // origin to address currentImage, the full page.
        int x = choice.rect.x;
        int y = choice.rect.y;
        Rect growRect = new Rect((int) (growMatX + x), (int) (growMatY + y), (int) growMatW + 6, (int) growMatH + 8);
        int[][] r = null;
        // Mode 1 uses blur 3 and constant 9, mode 2 blur 2 and constant 17; both use block size
        // 35.
        if (mode == 1) {
            r = binarizeRegionWithOptions(currentImage, growRect, 3, 35, 150, 9, false);
        } else if (mode == 2) {
            r = binarizeRegionWithOptions(currentImage, growRect, 2, 35, 150, 17, false);
        }
        Option[] areas = new Option[optionsPerItem];
        for (int k = 0; k < optionsPerItem; k++) {
            // Each centre is moved into the window's coordinates before seeding.
            Point currentPoint = firstOptionPoints[beginIndex + k].clone();
            double y1 = currentPoint.y;
            y1 -= growMatY;
            double x1 = currentPoint.x;
            x1 -= growMatX;
            double ii = y1;
            double jj = x1;
            Point ijPoint = new Point(jj, ii);

            Core.circle(overlayImage, ijPoint, 1, drawColorGreen, 1);
            // Seed 0.6 option heights wide and a full option height tall; the fourth option's seed
            // is one pixel narrower.
            int hh = choice.optionHeight;
            double h = choice.optionHeight * 1.0;
            double w = hh * 0.6;
            ijPoint.x -= w / 2;
            ijPoint.y -= h / 2;
            if (k == 3) {
                w -= 1;
            }
            Size innerSize = new Size(w, h);
            Rect innerRect = new Rect(ijPoint, innerSize);
            List<Point> backupBlackBlock = ImageUtils2.growRegion(r, 0, innerRect, choice.optionWidth + 4, choice.optionHeight + 4, 1);
            Option option = firstResult[k];
            areas[k] = new Option(backupBlackBlock.size(), innerRect, new Point(jj, ii));
            // A region under 55% of its seed is checked for glare, and the strip's white pixels
            // are added to its area. With a 9 by 15 seed (135, threshold about 74) and a 6 by 12
            // strip holding 20 black pixels, 52 is added, and as 20 is under 35% of 72 the option
            // is flagged.
            if (backupBlackBlock.size() < innerRect.area() * 0.55) {
                // check a narrow middle strip for white pixels caused by glare
                h = choice.optionHeight * 0.8;
                w = choice.optionWidth * 0.3;
                Size n2Size = new Size(w, h);
                // The strip is centred in the seed's nominal width of 0.6 option heights, even for
                // the narrowed fourth seed.
                ijPoint.x += (hh * 0.6 - w) / 2;
                Rect n2Rect = new Rect(ijPoint, n2Size);
                List<Point> blackBlock = ImageUtils2.growRegion(r, 0, n2Rect, (int) w, (int) h, 0);
                areas[k].area += (int) (w * h) - blackBlock.size();
                if (blackBlock.size() < n2Rect.area() * 0.35) {
                    areas[k].isReflect = true;
                    hasReflection = true;
                    System.out.println("黑点数很少,可能反光了" + blackBlock.size() / n2Rect.area());
                }
            }
        }
        ChoiceResult choiceResult = new ChoiceResult(choice.optionWidth, choice.optionHeight);
        choiceResult.id = (itemIdx + 1);
        choiceResult.options = areas;
        choiceResult.num = (itemAnswer.num);
        List<Integer> selected = null;
        int type = item.type;
        if (type == 6 || type == 9) {
            selected = choiceResult.getMultipleIndex();
        } else {
            selected = choiceResult.getSingleChoiceResult();
        }
        // Only a non-empty result replaces the first pass's option IDs; otherwise those are kept.
        if (selected.size() != 0) {
            itemAnswer.option.clear();
            for (int m = 0; m < selected.size(); m++) {
                int index = selected.get(m);
                if (index < itemAnswer.optionsIDs.size()) {
                    itemAnswer.option.add(itemAnswer.optionsIDs.get(index));
                }
            }
            System.out.println("第二次识别成功");
        } else {
            System.out.println("..............................第二次识别失败");
        }
    }

    /**
     * Second pass for one mixed-layout item: the window spans all given centres rather than an
     * optionsPerItem slice, the seed is 0.8 option heights tall, and the glare strip is centred in
     * the actual seed width, so the narrowed fourth seed shifts it by half a pixel. Otherwise it
     * works as secondPassChoice, including keeping the first result when the new one is empty.
     */
    private void secondPassChoiceSingle(Choice choice, int itemIdx, Point[] firstOptionPoints, Exam.ItemAnswer itemAnswer, Item item, int mode, Option[] firstResult) {
        System.out.println("第" + itemAnswer.num + "题二次识别");
        int beginIndex = 0;
        int endIndex = firstOptionPoints.length - 1;
        Point firstOption = firstOptionPoints[beginIndex].clone();
        Point lastOption = firstOptionPoints[endIndex].clone();
        double growMatX = firstOption.x - choice.optionWidth / 2 - 6;
        double growMatY = firstOption.y - choice.optionHeight / 2 - 8;
        double growMatW = lastOption.x + choice.optionWidth / 2 - growMatX;
        double growMatH = lastOption.y + choice.optionHeight / 2 - growMatY;
        int x = choice.rect.x;
        int y = choice.rect.y;
        Rect growRect = new Rect((int) (growMatX + x), (int) (growMatY + y), (int) growMatW + 6, (int) growMatH + 8);
        int[][] r = null;

        if (mode == 1) {
            r = binarizeRegionWithOptions(currentImage, growRect, 3, 35, 150, 9, false);
        } else if (mode == 2) {
            r = binarizeRegionWithOptions(currentImage, growRect, 2, 35, 150, 17, false);
        }
        Option[] areas = new Option[firstOptionPoints.length];
        for (int k = 0; k < firstOptionPoints.length; k++) {
            Point currentPoint = firstOptionPoints[beginIndex + k].clone();
            double y1 = currentPoint.y;
            y1 -= growMatY;
            double x1 = currentPoint.x;
            x1 -= growMatX;
            double ii = y1;
            double jj = x1;
            Point ijPoint = new Point(jj, ii);

            int hh = choice.optionHeight;
            double h = choice.optionHeight * 0.8;
            double w = hh * 0.6;
            ijPoint.x -= w / 2;
            ijPoint.y -= h / 2;
            if (k == 3) {
                w -= 1;
            }
            Size innerSize = new Size(w, h);
            Rect innerRect = new Rect(ijPoint, innerSize);
            List<Point> backupBlackBlock = ImageUtils2.growRegion(r, 0, innerRect, choice.optionWidth + 4, choice.optionHeight + 4, 1);
            Core.rectangle(overlayImage, innerRect.tl(), innerRect.br(), new Scalar(255, 0, 0), 1);
            Option option = firstResult[k];
            areas[k] = new Option(backupBlackBlock.size(), innerRect, new Point(jj, ii));
            if (backupBlackBlock.size() < innerRect.area() * 0.55) {
                h = choice.optionHeight * 0.8;
                w = choice.optionWidth * 0.3;
                Size n2Size = new Size(w, h);
                ijPoint.x += (innerSize.width - w) / 2;
                Rect n2Rect = new Rect(ijPoint, n2Size);
                List<Point> blackBlock = ImageUtils2.growRegion(r, 0, n2Rect, (int) w, (int) h, 0);
                areas[k].area += (int) (w * h) - blackBlock.size();
                if (blackBlock.size() < n2Rect.area() * 0.35) {
                    areas[k].isReflect = true;
                    hasReflection = true;
                    System.out.println("黑点数很少,可能反光了" + blackBlock.size() / n2Rect.area());
                }
            }
        }
        ChoiceResult choiceResult = new ChoiceResult(choice.optionWidth, choice.optionHeight);
        choiceResult.id = (itemIdx + 1);
        choiceResult.options = areas;
        choiceResult.num = (itemAnswer.num);
        List<Integer> selected = null;
        int type = item.type;
        if (type == 6 || type == 9) {
            selected = choiceResult.getMultipleIndex();
        } else {
            selected = choiceResult.getSingleChoiceResult();
        }

        if (selected.size() != 0) {
            itemAnswer.option.clear();
            for (int m = 0; m < selected.size(); m++) {
                int index = selected.get(m);
                if (index < itemAnswer.optionsIDs.size()) {
                    itemAnswer.option.add(itemAnswer.optionsIDs.get(index));
                }
            }
            System.out.println("第二次识别成功");
        } else {
            System.out.println("..............................第二次识别失败");
        }
    }

    /**
     * Reads every item of a topic from its own rectangles. Choice-type items are read one option
     * rectangle at a time; other items have each rectangle saved as a JPEG in the background and
     * answered with its location. Items with a score mark queue a task that runs after the loop on
     * the shared thread pool with a 10-second limit. Exercises without items are left out.
     */
    public List<Exam.ExerciseAnswer> recognizeTopic(Mat image, Topic topic) {
        List<Exam.ExerciseAnswer> exerciseAnswers = new ArrayList<>();

        String path;
        if (this.savePath != null) {
            path = this.savePath;
        } else {
            path = Config.tempDir;
        }
        File pathF = new File(path);
        // Creates the save directory up front, before any background save is started.
        if (!pathF.exists()) {
            pathF.mkdirs();
        }
        System.out.println("recognizeTopic ");
        System.out.println(pathF.getAbsolutePath());
        System.out.println(pathF.exists());
        List<Exercise> exerciseList = topic.exercise;
        int exerciseCount = exerciseList.size();
        List<Callable<Exam.ItemAnswer>> tasks = new ArrayList<>();
        for (int m = 0; m < exerciseCount; m++) {
            Exercise exercise = exerciseList.get(m);
            List<Item> tempItems = exercise.item;
            Exam.ExerciseAnswer exerciseAnswer = new Exam.ExerciseAnswer(exercise.id, exercise.type, exercise.num, exercise.itemCount);
            int itemsCount = tempItems.size();
            for (int n = 0; n < itemsCount; n++) {
                Item item = tempItems.get(n);
                String filename = null;
                Exam.ItemAnswer itemAnswer = new Exam.ItemAnswer(item.id, item.type, item.num, null, item.score);
                Mark mark = item.mark;
                // Score tasks are queued only when Config.maxFileSize exceeds 5,000,000.
                if (mark != null && mark.total > 0) {
                    if (Config.maxFileSize > 50000 * 100) {
                        tasks.add(new CallableAnsyTask(image, exercise, itemAnswer, mark, this));
                    }

                }
                List<Rect> rects = item.rects;
                List<Integer> subjectives = item.subjectives;
                if (rects.size() > 0) {
                    for (int k = 0; k < rects.size(); k++) {
                        Rect rect = rects.get(k);
                        // Types 1, 6, 7, 8 and 9 are read as options; each rectangle adds its
                        // selections to the same answer, so an item split over several rectangles
                        // collects all of them.
                        if (item.type == 1 || item.type == 6 || item.type == 7 || item.type == 8 || item.type == 9) {
                            System.out.println("第" + exercise.num + "-" + item.num + "题");
                            itemAnswer.optionsnum = item.optionsnum;

                            List<Integer> selected = recognizeOptionsInRect(image, rect, topic.optionWidth, topic.optionHeight, item.optionsnum, item.type);

                            if (item.optionsIDs.size() > 0) {
                                itemAnswer.optionsIDs = item.optionsIDs;
                            } else {
                                throw new RuntimeException();
                            }
                            // Each selected index must be a valid position in optionsIDs, as it is
                            // looked up directly.
                            for (int m2 = 0; m2 < selected.size(); m2++) {
                                itemAnswer.option.add(item.optionsIDs.get(selected.get(m2)));
                            }
                        } else {
                            // subjective answers are saved as image files in the background
                            Mat temp = ImageUtils2.cropToRect(image, rect);
                            // Name from the current time, 4 random characters and the exercise,
                            // item and rectangle numbers, ending -3-2-0.jpg for exercise 3, item
                            // 2, first rectangle.
                            filename = System.currentTimeMillis() + MiscUtils.randomString(4) + "-" + exercise.num + "-" + item.num + "-" + k + ".jpg";
                            // The save runs on executor and is not awaited, so the file may not
                            // exist yet when the answers are returned.
                            executor.execute(new CardImageSaveTask(this, temp, path, filename));
                            Exam.SubjectiveAnswer subjectiveAnswer = new Exam.SubjectiveAnswer();
                            if (this.answerPrefix != null) {
                                subjectiveAnswer.answer = this.answerPrefix + path + filename;
                            } else {
                                subjectiveAnswer.answer = "file://" + new File(path + filename).getAbsolutePath();
                            }
                            // subjectives and subjectivesInfo pair with rects by index; a
                            // rectangle past the end of subjectivesInfo leaves total and order as
                            // created, while a null list sets both to 1.
                            subjectiveAnswer.subjectiveID = subjectives.get(k);
                            itemAnswer.answers.add(subjectiveAnswer);
                            if (item.subjectivesInfo != null) {
                                if (k < item.subjectivesInfo.size()) {
                                    subjectiveAnswer.total = item.subjectivesInfo.get(k).total;
                                    subjectiveAnswer.order = item.subjectivesInfo.get(k).order;
                                }
                            } else {
                                subjectiveAnswer.total = 1;
                                subjectiveAnswer.order = 1;
                            }
                        }
                    }
                } else {
                    // An item with no rectangles must also have no rect, or it throws.
                    if (item.rect != null) {
                        throw new RuntimeException();
                    }
                }
                exerciseAnswer.items.add(itemAnswer);
            }
            if (exerciseAnswer.items.size() > 0) {
                exerciseAnswers.add(exerciseAnswer);
            }
        }
        if (tasks.size() != 0) {
            // invokeAll waits up to 10 seconds and cancels tasks still running; get then throws
            // for those, and the error is printed and skipped. The returned answers are not read
            // here.
            List<Future<Exam.ItemAnswer>> result = ThreadPoolManager.getSingleton().getThreadPool().invokeAll(tasks, 10, TimeUnit.SECONDS);
            for (Future<Exam.ItemAnswer> future : result) {
                try {
                    future.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return exerciseAnswers;
    }
    public List<Exam.ExerciseAnswer> recognizeOptionTopic(Mat image, OptionTopic optionTopic) {
        // Delegates to a new AnswerRecognizer built around this recognizer.
        AnswerRecognizer answerRecognizer = new AnswerRecognizer(this);
        return answerRecognizer.createExerciseAnswers(image, optionTopic);
    }

    /**
     * Reads the written score digits of one item. recognizeMarks yields one crop per digit slot,
     * with null for an empty slot, and a null list leaves itemAnswer unchanged. Digits are
     * classified here when not running from a jar, or in run mode 3 with a classifier. Otherwise
     * the crops are kept in itemNumbers as encoded images. In both paths, null slots stay null so
     * positions line up.
     */
    public Exam.ItemAnswer recognizeItemScore(Mat image, Exercise exercise, Exam.ItemAnswer itemAnswer, Mark mark) {
        long startTime = System.currentTimeMillis();
        List<Mat> cropMats;
        cropMats = ItemImageSplitter.recognizeMarks(image, mark, this.imageProcessor);
        if (cropMats == null) {
            return itemAnswer;
        }
        boolean hasNum = false;
        // Any non-null crop counts; a list of only nulls leaves the answer as it was.
        for (Mat m : cropMats) {
            if (m != null) {
                hasNum = true;
                break;
            }
        }
        if (hasNum && (!Config.runningFromJar || (Config.runMode == 3 && digitScorer != null))) {
            List<Integer> numList = new ArrayList<>();
            for (int m = 0; m < cropMats.size(); m++) {
                Mat numImage = cropMats.get(m);
                if (numImage != null) {
                    int num = digitScorer.recognize(numImage);
                    numList.add(num);
                    // totalScore is static, so the sum spans every instance and every call, and is
                    // added to under the class lock, as score tasks run in parallel.
                    synchronized (OmrRecognizer.class) {
                        totalScore += num;
                    }
                } else {
                    numList.add(null);
                }
            }
            System.out.println("识别第" + exercise.num + "-" + itemAnswer.num + "题分数");
            System.out.println("numList = " + numList);
            System.out.println("分数处理耗时: " + (System.currentTimeMillis() - startTime));
            itemAnswer.numList = numList;
            return itemAnswer;
        }
        if (hasNum) {
            // keep the score images for recognition elsewhere
            ItemNumber iN = new ItemNumber(itemAnswer, exercise.num);
            for (int i = 0; i < cropMats.size(); i++) {
                Mat num = cropMats.get(i);
                if (num != null) {
                    // Seven random characters form the name; the image itself is kept as an
                    // encoded string beside it.
                    String filename = MiscUtils.randomString(4) + MiscUtils.randomString(3) + ".png";
                    // Binarizes the crop in place, inverted, with block size 45 and constant 8, so
                    // cropMats hold the binary images afterwards.
                    Imgproc.adaptiveThreshold(num, num, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV, 45, 8);
                    String imgStr = MiscUtils.encodeMat(num);
                    iN.nameList.add(filename);
                    iN.imgList.add(imgStr);
                } else {
                    iN.nameList.add(null);
                    iN.imgList.add(null);
                }
            }
            this.itemNumbers.add(iN);
        }

        return itemAnswer;
    }

    /**
     * Reads an ID grid with 10 timing blocks along its bottom edge. Column j of the grid stands
     * for value j, and each of studentID.total rows above the blocks is one digit. Rows are read
     * bottom up, the cursor moving up by vGap, and digits are assembled from the top row down. The
     * fallback looks for the row of blocks again with the block strip's dark pixels suppressed,
     * and anything other than 10 blocks throws.
     */
    public String recognizeStudentIdV1(Mat image, StudentIDInfo studentID) {
        System.out.println("recognizeStudentIDV--");
        // Binarized with blur 2, block size 45 and constant 8; the strip is searched for exactly
        // 10 centres.
        int[][] initPixelMatrixR = binarizeRegionWithOptions(image, studentID.rect, 2, 45, 140, 8, false);
        Core.rectangle(overlayImage, studentID.blockPiecesRect.tl(), studentID.blockPiecesRect.br(), drawColorBlue, 1);
        List<Point> blockCenters = findBlockCentersX(initPixelMatrixR, studentID.blockPiecesRect, studentID.optionWidth, studentID.optionHeight, 10);
        Point[] optionCenters1;
        Rect rect;
        int blackPixelR = 0;
        Point point;
        // Gap from a block centre up to the nearest digit row's centre: half an option height, the
        // spacing, and half an option height again.
        int blockMargin = studentID.optionHeight / 2 + studentID.blockPieceOptionSpace + studentID.optionHeight / 2;

        if (blockCenters.size() != 10) {
            Mat image2 = ImageUtils2.cropToRect(image, studentID.rect);
            ImageUtils2.suppressDarkPixels(image2, studentID.blockPiecesRect, 60);
            initPixelMatrixR = binarizeRegionWithOptions(image2, null, 2, 45, 140, 8, false);
            blockCenters = findBlockCentersX(initPixelMatrixR, studentID.blockPiecesRect, studentID.optionWidth, studentID.optionHeight, 10);
            if (blockCenters.size() != 10) {
                throw new RuntimeException();
            }
        }

        optionCenters1 = new Point[10];
        for (int i = 0; i < blockCenters.size(); i++) {
            optionCenters1[i] = blockCenters.get(i);
            // These Points are the ones held in blockCenters, so the shift moves them too.
            optionCenters1[i].y -= blockMargin;
        }
        int vGap = studentID.optionHeight + studentID.optionVSpace;
        List<int[]> rowAreas = new ArrayList<int[]>();
        int[] optionAreas = null;
        for (int k = 0; k < studentID.total; k++) {
            optionAreas = new int[10];
            for (int j = 0; j < optionCenters1.length; j++) {
                Core.circle(overlayImage, optionCenters1[j], 2, drawColorGreen, 1);
                point = optionCenters1[j];
                double x1 = point.x;
                double y1 = point.y;
                int hh = studentID.optionHeight;
                int hh2 = studentID.optionHeight;
                // Seed with its top-left one pixel inside the option's, 0.8 option heights on each
                // side; optionHeight 15 gives a 12 by 12 seed from (x - 6, y - 6).
                point.x = point.x - hh / 2 + 1.0;
                point.y = point.y - hh2 / 2 + 1.0;
                double y = hh2 * 0.8;
                double x = hh * 0.8;

                Size startSize = new Size(x, y);
                rect = new Rect(point, startSize);
                Core.rectangle(overlayImage, rect.tl(), rect.br(), drawColorGreen, 1);
                List<Point> backupBlackBlock = ImageUtils2.growRegion(initPixelMatrixR, blackPixelR, rect, studentID.optionWidth + 4, studentID.optionHeight + 4, 2);
                // rect has int sides while startSize holds doubles, so this equality can hold only
                // when 0.8 times optionHeight is whole, such as 12 for 15; 14 gives 11 against
                // 11.2. A near-empty seed is then retried 2 pixels higher and 3 taller and
                // credited with the seed area.
                if (backupBlackBlock.size() <= 5 &&
                        rect.height == startSize.height &&
                        rect.width == startSize.width) {
                    rect.y -= 2;
                    rect.height += 3;
                    backupBlackBlock = ImageUtils2.growRegion(initPixelMatrixR, blackPixelR, rect, studentID.optionWidth + 4, studentID.optionHeight + 4, 2);
                    optionAreas[j] = (int) (backupBlackBlock.size() + startSize.width * startSize.height);
                } else {
                    optionAreas[j] = backupBlackBlock.size();
                }

                // The glare check runs only for a rect wider than optionWidth + 1 whose black
                // count is under 45% of its area; the strip's white pixels are added to the stored
                // area.
                if (rect.width > studentID.optionWidth + 1) {
                    Option option = new Option(backupBlackBlock.size(), rect, new Point(x1, y1));
                    System.out.println("option.area. " + option.area);
                    if (option.area < rect.area() * 0.45) {
                        y = hh2 * 0.8;
                        x = studentID.optionWidth * 0.3;
                        Size n2Size = new Size(x, y);
                        point.x += (startSize.width - x) / 2;
                        Rect n2Rect = new Rect(point, n2Size);
                        Core.rectangle(overlayImage, n2Rect.tl(), n2Rect.br(), drawColorGreen, 1);
                        List<Point> blackBlock = ImageUtils2.growRegion(initPixelMatrixR, 0, n2Rect, (int) x, (int) y, 0);
                        System.out.println("反光了,黑点太少.......... ");
                        option.area += (int) (x * y) - blackBlock.size();
                        optionAreas[j] = option.area;
                    }
                }
                Core.rectangle(overlayImage, rect.tl(), rect.br(), drawColorGreen, 1);
                // The cursor moves up one row pitch, drifting at most one pixel towards the
                // centroid as in the choice readers; a zero centroid leaves it straight above.
                optionCenters1[j] = ImageUtils2.centroid(backupBlackBlock);
                if (optionCenters1[j].x == 0 || optionCenters1[j].y == 0) {
                    optionCenters1[j] = new Point(x1, y1 - vGap);
                } else {
                    if (Math.abs(optionCenters1[j].x - x1) >= 2) {
                        if (optionCenters1[j].x < x1) {
                            optionCenters1[j].x = x1 - 1;
                        } else {
                            optionCenters1[j].x = x1 + 1;
                        }
                    }
                    if (Math.abs(optionCenters1[j].y - y1) >= 2) {
                        if (optionCenters1[j].y < y1) {
                            optionCenters1[j].y = y1 - 1;
                        } else {
                            optionCenters1[j].y = y1 + 1;
                        }
                    }
                    optionCenters1[j] = new Point(optionCenters1[j].x, optionCenters1[j].y - vGap);
                }
            }
            rowAreas.add(optionAreas);
        }

        // per digit, take the darkest option above the fill threshold
        String idDigits = "";
        int digit;
        for (int k = rowAreas.size() - 1; k >= 0; k--) {
            optionAreas = rowAreas.get(k);
            int area = 0;
            digit = -1;
            // The threshold is 70% of a full option: 14 by 20 gives 196. A row with no option
            // above it adds nothing, so the ID comes back shorter rather than padded.
            int fillThreshold = (int) (studentID.optionHeight * studentID.optionWidth * 0.7);
            StringBuilder buf = new StringBuilder();
            for (int j = 0; j < optionAreas.length; j++) {
                buf.append(j).append("=").append(optionAreas[j]).append(" ");
                if (optionAreas[j] > area && optionAreas[j] > fillThreshold) {
                    area = optionAreas[j];
                    digit = j;
                }
            }
            if (digit >= 0) {
                idDigits += digit;
            }
            System.out.println(buf);
            System.out.println((k + 1) + ".max = " + digit);
        }
        System.out.println("studentID = " + idDigits);
        return idDigits;
    }

    /**
     * Reads an ID grid whose 10 timing blocks run down one side: block j marks the row for value
     * j, and each of studentID.total columns to the left of the blocks is one digit. Columns are
     * read from the blocks leftwards, the cursor moving by optionWidth + optionHSpace, and digits
     * are assembled from the leftmost column. nos caps how many columns enter the result, counting
     * from the left; 0 or less means all. The fallback and failure follow recognizeStudentIdV1,
     * using findBlockCentersY.
     */
    public String recognizeStudentIdV2(Mat image, StudentIDInfo studentID, int nos) {
        System.out.println("recognizeStudentIDV2=" + nos);
        if (nos <= 0) {
            nos = studentID.total;
        }
        int[][] initPixelMatrixR = binarizeRegionWithOptions(image, studentID.rect, 2, 45, 140, 8, false);
        System.out.println(studentID.rect);
        Core.rectangle(overlayImage, studentID.blockPiecesRect.tl(), studentID.blockPiecesRect.br(), drawColorBlue, 1);
        List<Point> blockCenters = findBlockCentersY(initPixelMatrixR, studentID.blockPiecesRect, studentID.optionWidth, studentID.optionHeight, 10);
        Point[] optionCenters1;
        Rect rect;
        int blackPixelR = 0;
        Point point;

        if (blockCenters.size() != 10) {
            System.out.println("recognizeStudentIDV2");
            Mat image2 = ImageUtils2.cropToRect(image, studentID.rect);
            System.out.println(studentID.rect);
            ImageUtils2.suppressDarkPixels(image2, studentID.blockPiecesRect, 60);
            initPixelMatrixR = binarizeRegionWithOptions(image2, null, 2, 45, 140, 8, false);
            blockCenters = findBlockCentersY(initPixelMatrixR, studentID.blockPiecesRect, studentID.optionWidth, studentID.optionHeight, 10);
            if (blockCenters.size() != 10) {
                System.out.println("bCenters " + blockCenters.size());
                throw new RuntimeException();
            }
        }
        // Horizontal gap from a block centre to the nearest digit column, built from option
        // widths.
        int blockMargin = studentID.optionWidth / 2 + studentID.blockPieceOptionSpace + studentID.optionWidth / 2;
        optionCenters1 = new Point[10];
        for (int i = 0; i < blockCenters.size(); i++) {
            optionCenters1[i] = blockCenters.get(i);
            optionCenters1[i].x -= blockMargin;
        }
        int vGap = studentID.optionWidth + studentID.optionHSpace;
        List<int[]> columnAreas = new ArrayList<int[]>();
        int[] optionAreas = null;
        System.out.println("total " + studentID.total);
        for (int k = 0; k < studentID.total; k++) {
            optionAreas = new int[10];
            for (int j = 0; j < optionCenters1.length; j++) {
                Core.circle(overlayImage, optionCenters1[j], 2, drawColorGreen, 1);
                point = optionCenters1[j];
                double x1 = point.x;
                double y1 = point.y;
                int hh = studentID.optionHeight;
                int hh2 = studentID.optionHeight;
                // Seed centred on the cursor, 0.8 option heights on each side.
                double y = hh2 * 0.8;
                double x = hh * 0.8;
                point.x -= x / 2;
                point.y -= y / 2;

                Size startSize = new Size(x, y);
                rect = new Rect(point, startSize);
                Core.rectangle(overlayImage, rect.tl(), rect.br(), drawColorGreen, 1);
                List<Point> backupBlackBlock = ImageUtils2.growRegion(initPixelMatrixR, blackPixelR, rect, studentID.optionWidth + 4, studentID.optionHeight + 4, 2);
                // Same near-empty retry and glare check as in recognizeStudentIdV1.
                if (backupBlackBlock.size() <= 5 &&
                        rect.height == startSize.height &&
                        rect.width == startSize.width) {
                    rect.y -= 2;
                    rect.height += 3;
                    backupBlackBlock = ImageUtils2.growRegion(initPixelMatrixR, blackPixelR, rect, studentID.optionWidth + 4, studentID.optionHeight + 4, 2);
                    optionAreas[j] = (int) (backupBlackBlock.size() + startSize.width * startSize.height);
                } else {
                    optionAreas[j] = backupBlackBlock.size();
                }
                if (rect.width > studentID.optionWidth + 1) {
                    Option option = new Option(backupBlackBlock.size(), rect, new Point(x1, y1));
                    System.out.println("扫描块面积 " + option.area);
                    System.out.println("startRect.area() " + rect.area());
                    if (option.area < rect.area() * 0.45) {
                        y = hh2 * 0.8;
                        x = studentID.optionWidth * 0.3;
                        Size n2Size = new Size(x, y);
                        point.x += (startSize.width - x) / 2;
                        Rect n2Rect = new Rect(point, n2Size);
                        Core.rectangle(overlayImage, n2Rect.tl(), n2Rect.br(), drawColorGreen, 1);
                        List<Point> blackBlock = ImageUtils2.growRegion(initPixelMatrixR, 0, n2Rect, (int) x, (int) y, 0);
                        System.out.println("反光了,黑点太少.......... ");
                        option.area += (int) (x * y) - blackBlock.size();
                        optionAreas[j] = option.area;
                        System.out.println("扫描块面积 " + option.area);
                    }
                }
                Core.rectangle(overlayImage, rect.tl(), rect.br(), drawColorGreen, 1);
                optionCenters1[j] = ImageUtils2.centroid(backupBlackBlock);
                if (optionCenters1[j].x == 0 || optionCenters1[j].y == 0) {
                    // A zero centroid moves the cursor straight left by one column pitch.
                    optionCenters1[j] = new Point(x1 - vGap, y1);
                } else {
                    if (Math.abs(optionCenters1[j].x - x1) >= 2) {
                        if (optionCenters1[j].x < x1) {
                            optionCenters1[j].x = x1 - 1;
                        } else {
                            optionCenters1[j].x = x1 + 1;
                        }
                    }
                    if (Math.abs(optionCenters1[j].y - y1) >= 2) {
                        if (optionCenters1[j].y < y1) {
                            optionCenters1[j].y = y1 - 1;
                        } else {
                            optionCenters1[j].y = y1 + 1;
                        }
                    }
                    optionCenters1[j] = new Point(optionCenters1[j].x - vGap, optionCenters1[j].y);
                }
            }
            columnAreas.add(optionAreas);
        }

        String idDigits = "";
        int digit;
        // Counts columns read, whether or not they gave a digit: with total 8 and nos 6, the six
        // leftmost columns are read and the two next to the blocks are ignored.
        int columnsRead = 0;
        for (int k = columnAreas.size() - 1; k >= 0; k--) {
            columnsRead++;
            optionAreas = columnAreas.get(k);
            int area = 0;
            digit = -1;
            int fillThreshold = (int) (studentID.optionHeight * studentID.optionWidth * 0.7);
            StringBuilder buf = new StringBuilder();
            for (int j = 0; j < optionAreas.length; j++) {
                buf.append(j).append("=").append(optionAreas[j]).append(" ");
                if (optionAreas[j] > area && optionAreas[j] > fillThreshold) {
                    area = optionAreas[j];
                    digit = j;
                }
            }
            if (digit >= 0) {
                idDigits += digit;
            }
            System.out.println(buf);
            System.out.println((k + 1) + ".max = " + digit);
            if (columnsRead >= nos) {
                break;
            }
        }
        System.out.println("studentID = " + idDigits);
        return idDigits;
    }

    /**
     * The threshold constant is fixed at 8.
     */
    public int[][] binarizeRegion(Mat matrix, Rect rect, int blurSize, int adaptiveBlockSize) {
        return binarizeRegionWithOptions(matrix, rect, blurSize, adaptiveBlockSize, 140, 8, false);
    }

    // Crops, blurs and binarizes the region; also keeps the result as the debug overlay.
    public int[][] binarizeRegionWithOptions(Mat matrix, Rect rect, int blurSize, int adaptiveBlockSize, int normalizeMin, double c, boolean normalize) {
        // With rect null no copy is made: the caller's Mat is converted to gray and used as its
        // own binarization target, so callers that still need it pass a clone. normalizeMin only
        // takes effect when normalize is true, so the values 0 and 140 passed across this class
        // act the same.
        Mat crop = rect == null ? matrix : ImageUtils2.cropToRect(matrix, rect);
        // Colour input is reduced to one channel first; the blur, the optional min-max stretch and
        // the adaptive threshold all work on that gray crop in place.
        if (crop.channels() != 1) {
            Imgproc.cvtColor(crop, crop, Imgproc.COLOR_BGR2GRAY, 1);
        }
        if (blurSize > 0) {
            ImageUtils2.blur(crop, blurSize);
        }
        if (normalize) {
            Core.normalize(crop, crop, normalizeMin, 255, Core.NORM_MINMAX);
        }
        ImageUtils2.adaptiveBinarize(crop, crop, adaptiveBlockSize, c);
        // The matrix is taken before the crop becomes the four-channel overlay, so it reflects the
        // single-channel binary image.
        int[][] blackWhitePixels = this.imageProcessor.toPixelMatrix(crop);
        this.overlayImage = crop;
        Imgproc.cvtColor(this.overlayImage, this.overlayImage, Imgproc.COLOR_GRAY2RGBA, 4);
        return blackWhitePixels;
    }

    /**
     * Reads one row of optionCount options packed side by side in cropMat. It finds the row's left
     * edge, lays fixed optionWidth by optionHeight cells from there, measures each cell's black
     * area and a central strip for glare, and lets ChoiceResult choose. A single-answer row with
     * nothing selected is read once more by secondRecognizeOptions. When no edge is found it
     * returns an empty list, never null.
     */
    public List<Integer> recognizeOptionRow(Mat cropMat, int optionWidth, int optionHeight, int optionCount, int type) {
        int minBlackLength = 2;
        int[][] initPixelMatrixR = binarizeRegion(cropMat.clone(), null, 2, 39);
        int width = initPixelMatrixR[0].length;
        int height = initPixelMatrixR.length;
        Point start = new Point();
        boolean found = false;
        List<Integer> result = new ArrayList<>();
        // Rows 0 and 1 are skipped; an edge is a column whose black run, traced from its second
        // black pixel, spans at least optionHeight - 1 rows.
        int startRow = 2;
        int minEdgeHeight = optionHeight - 1;
        // find the left edge of the option row: a black run at least one option high
        for (int j = 0; j < width; j++) {
            int continuity = 0;
            for (int i = startRow; i < height; i++) {
                if (initPixelMatrixR[i][j] == 0) {
                    continuity++;
                    if (continuity == minBlackLength) {
                        Point end = ImageUtils2.traceEdge(initPixelMatrixR, j, i);
                        // The edge height counts the two pixels above the trace start, so a trace
                        // ending 11 rows below gives 13.
                        double dH = end.y - i + 2;
                        if (dH >= minEdgeHeight) {
                            // The row's top-left is put at the start of the black run.
                            start = new Point(j, i - 2);
                            found = true;
                            break;
                        }
                        continuity = 0;
                    }
                } else if (height - i < minEdgeHeight) {
                    break;
                }
            }
            if (found) {
                break;
            }
        }
        if (found) {
            // Cloned as well, so that the retry in secondRecognizeOptions reads the crop as given.
            int[][] matrix = binarizeRegionWithOptions(cropMat.clone(), null, 2, 35, 140, 14, false);
            int optionHeight2 = optionHeight;
            ChoiceResult optionResult = new ChoiceResult(optionWidth, optionHeight);
            Option[] options2 = new Option[optionCount];
            for (int j = 0; j < optionCount; j++) {
                // Cells are laid at exact multiples of optionWidth from the edge; growth stays
                // within the cell width and 6 pixels beyond its height.
                Rect startRect = new Rect((int) start.x + j * optionWidth, (int) start.y, optionWidth, optionHeight2);
                List<Point> blackBlock = ImageUtils2.growRegion(matrix, 0, startRect, optionWidth, optionHeight2 + 6, 1);
                Option option = new Option(blackBlock.size(), startRect, new Point((int) start.x + j * optionWidth + optionWidth / 2, (int) start.y + optionHeight / 2));
                options2[j] = option;
                Point center = new Point(startRect.x + startRect.width / 2, startRect.y + startRect.height / 2);
                // Glare strip in the cell centre, optionHeight / 2 + 2 tall and optionWidth / 4 +
                // 1 wide: 9 by 6 for a 20 by 14 cell. Under 35% black, or 30% for the third
                // option, flags glare; the cell's area is left as measured.
                Rect nRect = new Rect();
                nRect.height = optionHeight / 2 + 2;
                nRect.width = optionWidth / 4 + 1;
                nRect.x = (int) (center.x - nRect.width / 2);
                nRect.y = (int) (center.y - nRect.height / 2);
                List<Point> blackBlock2 = ImageUtils2.growRegion(matrix, 0, nRect, nRect.width, nRect.height, 2);
                double blackRatio = (blackBlock2.size() * 1.0) / (nRect.height * nRect.width);
                System.out.println("检测反光:" + blackRatio);
                if (j == 2) {
                    if (blackRatio < 0.3) {
                        System.out.println("选项反光了");
                        option.isReflect = true;
                        hasReflection = true;
                    }
                } else {
                    if (blackRatio < 0.35) {
                        System.out.println("选项反光了");
                        option.isReflect = true;
                        hasReflection = true;
                    }
                }

            }
            optionResult.options = options2;
            // Types 6 and 9 take every marked index via getMultipleIndex2; others a single index,
            // with one retry when none is found.
            if (type == 6 || type == 9) {
                result = optionResult.getMultipleIndex2();
            } else {
                result = optionResult.getSingleChoiceResult2();
                if (result.size() == 0) {
                    result = secondRecognizeOptions(cropMat, optionWidth, optionHeight, optionCount, type, start);
                }
            }
        } else {
            System.out.println("没找到选项哦");
        }
        return result;
    }

    /**
     * Re-reads a row with the same cell layout from the given top-left, using constant 10 and no
     * glare check. cropMat is passed without a clone, so it is binarized in place and becomes the
     * overlay.
     */
    public List<Integer> secondRecognizeOptions(Mat cropMat, int optionWidth, int optionHeight, int optionCount, int type, Point start) {
        System.out.println("secondRecognizeOption");
        int[][] matrix = binarizeRegionWithOptions(cropMat, null, 2, 35, 140, 10, false);
        int optionHeight2 = optionHeight;
        ChoiceResult optionResult = new ChoiceResult(optionWidth, optionHeight);
        Option[] options2 = new Option[optionCount];
        for (int j = 0; j < optionCount; j++) {
            Rect startRect = new Rect((int) start.x + j * optionWidth, (int) start.y, optionWidth, optionHeight2);
            List<Point> blackBlock = ImageUtils2.growRegion(matrix, 0, startRect, optionWidth, optionHeight2 + 6, 1);
            Option option = new Option(blackBlock.size(), startRect, new Point((int) start.x + j * optionWidth + optionWidth / 2, (int) start.y + optionHeight / 2));
            options2[j] = option;
            System.out.println(blackBlock.size() * 1.0 / (startRect.width * startRect.height));
        }
        optionResult.options = options2;
        List<Integer> result = null;
        if (type == 6 || type == 9) {
            result = optionResult.getMultipleIndex2();
        } else {
            result = optionResult.getSingleChoiceResult2();
        }
        return result;
    }

    /**
     * Reads the options in one item rectangle of the page, first by finding the option frame and,
     * failing that, by edge scanning. The frame search uses the rectangle grown by 8 pixels on the
     * left and top, 12 on the right and 14 below; the fallback trims 2 pixels from the left only.
     * The result is never null, as recognizeOptionRow returns an empty list on failure.
     */
    public List<Integer> recognizeOptionsInRect(Mat matFile, Rect locationRect, int optionWidth, int optionHeight, int optionCount, int type) {
        Rect cropRect = locationRect.clone();
        cropRect.y -= 8;
        cropRect.height += 22;
        cropRect.x -= 8;
        cropRect.width += 20;
        Mat cropMat = ImageUtils2.cropToRect(matFile, cropRect);
        List<Integer> result = recognizeOptionBlock(cropMat, optionWidth, optionHeight, optionCount, type);
        // null means the frame was not found or was too narrow.
        if (result == null) {
            Rect cropRect2 = locationRect.clone();
            cropRect2.x += 2;
            cropRect2.width -= 2;
            result = recognizeOptionRow(ImageUtils2.cropToRect(matFile, cropRect2), optionWidth, optionHeight, optionCount, type);
        }
        return result;
    }

    // Locates the framed option block by contour, then reads the options inside it.
    public List<Integer> recognizeOptionBlock(Mat cropMat, int optionWidth, int optionHeight, int optionCount, int type) {
        System.out.println("recognizeOption2");
        Mat clone = cropMat.clone();
        Mat binary = new Mat();
        if (clone.channels() != 1) {
            Imgproc.cvtColor(clone, clone, Imgproc.COLOR_BGR2GRAY, 1);
        }
        ImageUtils2.blur(clone, 2);

        // Expected frame area, with 0.8 and 2 times it given to the contour search as bounds: 4
        // options of 20 by 14 give 1120, so 896 to 2240.
        int area = optionWidth * optionCount * optionHeight;
        int defaultBlockSize = 35;
        MatOfPoint documentContour = null;
        // A 2 by 2 erosion followed by dilation on the blurred gray copy; cropMat itself is not
        // changed.
        Mat structure = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2, 2));
        Imgproc.erode(clone, clone, structure);
        Imgproc.dilate(clone, clone, structure);
        // Adaptive thresholds with block sizes 35 to 75 in steps of 10 and constant 6 are tried in
        // turn; if none yields a contour, fixed thresholds from 155 to 200 in steps of 5 follow.
        for (int i = 0; i < 5; i++) {
            ImageUtils2.adaptiveBinarize(clone, binary, defaultBlockSize + i * 10, 6);
            documentContour = ImageUtils2.findDocumentContour(binary, (int) (area * 0.8), area * 2);
            if (documentContour != null) {
                break;
            }
        }
        if (documentContour == null) {
            for (int i = 0; i < 10; i++) {
                Imgproc.threshold(clone, binary, 155 + i * 5, 255, Imgproc.THRESH_BINARY);
                documentContour = ImageUtils2.findDocumentContour(binary, (int) (area * 0.8), area * 2);
                if (documentContour != null) {
                    break;
                }
            }
        }
        // The overlay becomes the last binary image tried, single-channel, until
        // recognizeOptionRow replaces it.
        overlayImage = binary;
        if (documentContour != null) {
            Rect rect = Imgproc.boundingRect(documentContour);
            // A frame narrower than all options together returns null, so recognizeOptionsInRect
            // falls back to the row scan.
            if (rect.width < optionWidth * optionCount) {
                System.out.println("选项宽度不够:" + rect.width);
                return null;
            }
            // The frame is padded 2 pixels up and left, clamped at 0, then made 4 larger in each
            // direction, or cut at the crop's edge when that would overflow.
            rect.y = Math.max(0, rect.y - 2);
            if (cropMat.height() > rect.y + rect.height + 4) {
                rect.height += 4;
            } else {
                rect.height = cropMat.height() - rect.y;
            }
            rect.x = Math.max(0, rect.x - 2);
            if (cropMat.width() > rect.x + rect.width + 4) {
                rect.width += 4;
            } else {
                rect.width = cropMat.width() - rect.x;
            }

            Mat optionBlockMat = ImageUtils2.cropToRect(cropMat, rect);
            System.out.println("找到了选项");
            return recognizeOptionRow(optionBlockMat, optionWidth, optionHeight, optionCount, type);

        } else {
            System.out.println("没找到选项");
            return null;

        }
    }

}
