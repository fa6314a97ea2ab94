/*
 * Turns a photo or scan of an answer sheet into a Result. The image is loaded and, on the
 * recognize path, straightened, then its QR text gives a card number or short code. That key
 * fetches the card layout from the exam server, and the layout is cached in a static map. The card
 * type and recognizer version are checked, and the image is rotated and resized to the layout.
 * Sharpness is tested against a running mean kept in static fields shared by every instance. Then
 * buildResult reads the student ID, choices, topics and option topics, saves the card image on a
 * small executor, can call a remote digit service, and builds the result JSON. buildResult reads
 * image, cardText, cardNumber and blurriness, which recognizeCard sets first.
 */
package com.milera.iasnative.recognition;

import cn.aofeng.threadpool4j.ThreadPoolConfig;
import cn.aofeng.threadpool4j.ThreadPoolManager;

import com.squareup.okhttp.Response;
import com.milera.iasnative.Config;
import com.milera.iasnative.api.DigitClassifier;
import com.milera.iasnative.api.NativeBackend;
import com.milera.iasnative.entity.CardCode;
import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.Constant;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.ItemNumber;
import com.milera.iasnative.entity.OptionTopic;
import com.milera.iasnative.entity.Result;
import com.milera.iasnative.entity.StudentIDInfo;
import com.milera.iasnative.image.ImageProcessor;
import com.milera.iasnative.net.HttpUtils2;
import com.milera.iasnative.net.JsonUtils;
import com.milera.iasnative.net.MiscUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 识别答题卡图片并生成识别结果
 */
public class ExamRecognizer {
    /**
     * Passed to SheetProcessor.setSheetType in recognizeImage. When it equals
     * Constant.DEVICE_SCANNER, the sharpness check is skipped.
     */
    private int mode = 1;

    /**
     * Running mean of card sharpness, shared by all instances. It starts 10 above Config.minBlurry
     * and drops to Config.minBlurry when the exam id changes.
     */
    public static double meanBlurry = Config.minBlurry + 10;
    /**
     * Weight of meanBlurry in the running average. It is capped at 20 after each accepted card and
     * reset to 1 on an exam change.
     */
    public static int blurryCount = 1;
    /**
     * Number of sharpness rejections in a row. An accepted card sets it to 0, and above 8
     * isTooBlurry uses a lower bar in runMode 2.
     */
    public static int failedBlurryCount = 1;
    /**
     * eid of the last card that went through the sharpness check. A value of 0 means no card has
     * yet, so no reset happens.
     */
    public static int lastEid = 0;


    final ImageProcessor imageProcessor;
    private final DigitClassifier digitClassifier;

    /**
     * Set from the layout's card.eid. If a layout has no "card" object, it keeps its previous
     * value.
     */
    public int eid;//试卷id
    /**
     * The constructor accepts only 1 or 2. Any other value leaves it at 1.
     */
    private int belong = 1;//答题卡归属 1 课堂 2 学堂
    private String token = "YOUR_SSK_TOKEN";
    private String baseUrl = "http://exam-server.example";
    /**
     * Passed to recognizeStudentIdV2 when the student ID grid total is not 3.
     */
    private int studentIdDigits = 0;

    /**
     * Counts recursive retries in recognizeDigits. A retry happens only while it is below 3.
     */
    private int retryCount = 0;
    /**
     * Sobel variance of the student ID grid or QR region. It is returned in the result as
     * "blurry".
     */
    private int blurriness;//图像清晰度
    /**
     * Two-thread pool that runs the card image save and is handed to OmrRecognizer. buildResult
     * shuts it down and makes a new one for the next card.
     */
    private ExecutorService executor;

    /**
     * 结果中答题卡图片路径的前缀
     **/
    private String cardPath = null;

    /**
     * Joined by plain string concatenation with the card directory name, so it must end with a
     * separator to act as a directory.
     */
    private String savePath = null;// 保存图片的目录

    /**
     * Set by recognizeCard, and may be replaced by a rotated or resized copy. release frees it.
     */
    Mat image;

    /**
     * A value starting with "[" is a JSON array of card number and card type; any other value is a
     * short code. Once set, by the caller or by decoding, it stays set for later calls on this
     * instance, which then skip decoding.
     */
    private String cardText ;// 二维码内容
    private String cardNumText;// 转化过的答题卡编号
    /**
     * Assigned only for "[" card texts; otherwise it stays 0. That is why cardnum falls back to
     * cardText when the result is built.
     */
    private int cardNumber;   // 答题卡编号
    /**
     * 答题卡信息缓存
     **/
    public static Map<Object, JSONObject> cardInfoCache = new HashMap<>();
    private NativeBackend nativeBackend;
    /**
     * The layout's "extra" object. It is copied into cardInfo of the result.
     */
    private JSONObject extraInfo = null;


    /**
     * A null or empty baseUrl falls back to the default server. A belong outside 1 and 2 is
     * ignored.
     */
    public ExamRecognizer(ImageProcessor imageProcessor, DigitClassifier digitClassifier
            , String token, String baseUrl, int belong, NativeBackend nativeBackend) {
        this.digitClassifier = digitClassifier;
        this.imageProcessor = imageProcessor;
        this.token = token;
        this.nativeBackend = nativeBackend;


        if (baseUrl == null || baseUrl.isEmpty())
            this.baseUrl = "http://exam-server.example";
        else
            this.baseUrl = baseUrl;

        if (belong == 1 || belong == 2)
            this.belong = belong;


        executor = Executors.newFixedThreadPool(2);
    }


    public void setCardPath(String cardPath) {
        this.cardPath = cardPath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    /**
     * DEVICE_SCANNER mode skips sharpness checks, and computeBlurriness then reports 500.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }


    public void setStudentIdDigits(int studentIdDigits) {
        this.studentIdDigits = studentIdDigits;
    }

    /**
     * Setting this before recognizeCard skips QR decoding. The value must follow the same "["
     * array or short-code format as decoded text.
     */
    public void setCardText(String cardText) {
        this.cardText = cardText;
    }


    /**
     * Waits for the file to appear, loads it at a fixed size, and goes through recognize, so the
     * sheet is straightened first. Unlike recognizeImage, it does not rotate landscape images
     * itself.
     */
    public Result recognizeFile(String filename) {
        if (filename == null) return errorResult(1, "参数错误");

        // Polls up to 3000 times, 100 ms apart, which is up to 300 s. If the file never appears,
        // it goes on anyway and the failed load is reported by recognize.
        for (int i = 0; i < 3000; i++) {
            File file =  new File(filename);
            if (file.exists()) break;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        long t1 = System.currentTimeMillis();
        Size size;
        // runMode 1 loads at 1740x2320; every other mode loads at 1920x2560.
        if (Config.runMode==1)
            size = new Size(1740, 2320);
        else
            size  = new Size(1920, 2560);

        Mat image = imageProcessor.loadImage(filename, (int)size.width,  (int)size.height);

        int k =0;
        // Retries a missing or empty load up to 15 times, 200 ms apart, for about 3 s, in case the
        // file is still being written.
        while (k<15&&(image==null ||image.width()==0||image.height()==0)){

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            image = imageProcessor.loadImage(filename, (int)size.width,  (int)size.height);
            k++;

        }

        System.out.println("图片转换耗时:" + (System.currentTimeMillis() - t1));

        // A null image after the retries comes back as error 2 from recognize.
        Result result = recognize(image);

        System.out.println("识别总耗时:" + (System.currentTimeMillis() - t1));

        return result;
    }

    /**
     * Skips both the file wait and the sheet detection. The loaded image goes straight to QR and
     * card recognition with the configured sheet type.
     */
    public Result recognizeImage(String filename) {
        if (filename == null) return errorResult(1, "参数错误");

        long t1 = System.currentTimeMillis();

        Mat image;
        if (Config.runMode==1)
            image = imageProcessor.loadImage(filename, 1740, 2320);
        else
            image = imageProcessor.loadImage(filename, 1920, 2560);
        if (image==null||image.width()==0||image.height()==0)
            return errorResult(2, "无效的图片文件");

        // A landscape load is turned 90 degrees into portrait before the sheet processor sees it.
        if (image.width()>image.height())
            image = ImageUtils2.rotate(image, 90.0);

        SheetProcessor sheetProcessor = new SheetProcessor(image,imageProcessor, belong);
        sheetProcessor.setSheetType(mode);

        System.out.println("图片转换耗时:" + (System.currentTimeMillis() - t1));

        Result result = recognizeCard(image,sheetProcessor);

        System.out.println("识别总耗时:" + (System.currentTimeMillis() - t1));

        return result;
    }


    /**
     * The token is checked before the image, so a missing token gives error 1 even for a bad
     * image.
     */
    public Result recognize(Mat mat) {
        if (token == null || token.isEmpty()) return errorResult(1, "参数错误");

        if (mat==null) return errorResult(2, "未找到图片文件");
        if (mat.width()==0||mat.height()==0)
            return errorResult(2, "无效的图片文件");
        System.out.println("识别图片"+mat.width()+"x"+mat.height());


        // detectSheet straightens the image. recognizeCard then works on the processor's corrected
        // image, not on mat.
        SheetProcessor sheetProcessor = new SheetProcessor(mat,imageProcessor, belong);
        //校正图片
        if (!sheetProcessor.detectSheet())
            return errorResult(3, "无法校正图片");

        return recognizeCard(sheetProcessor.getImage(),sheetProcessor);
    }

    /**
     * 识别答题卡二维码获得试卷的结果
     *
     * @return 识别结果
     */
    public Result recognizeCard(Mat image,SheetProcessor sheetProcessor) {
        // Stored before the null check so that every later errorResult can release it.
        this.image = image;

        if (this.image == null) return errorResult(2, "未找到图片文件");

        long t1 = System.currentTimeMillis();

        // Decodes the QR code only when no text was supplied or kept from an earlier call.
        if (cardText==null) {

            com.google.zxing.Result qrResult = sheetProcessor.decode();

            System.out.println("识别二维码耗时: " + (System.currentTimeMillis() - t1));
            if (qrResult == null) return errorResult(4, "未能识别二维码1");
            String text = qrResult.getText();
            if (text == null) return errorResult(4, "未能识别二维码2");

            System.out.println("二维码信息：" + text);

            t1 = System.currentTimeMillis();
            cardText = text;

        }else
            System.out.println("已传有二维码");

        JSONObject resultJson = null;

        // Array form: index 0 is the card number and index 1 the card type it belongs to.
        if (cardText.startsWith("[")) {
            try {
                JSONArray jsonArray = new JSONArray(cardText);
                int codeBelong = jsonArray.getInt(1);
                cardNumber = jsonArray.getInt(0);
                cardNumText = cardNumber+"";

                // The QR card type is checked against belong only for card numbers above 7044.
                // Lower numbers are checked only against the layout's "belong" field below.
                if (cardNumber>7044) {
                    if (codeBelong != belong) {
                        if (codeBelong == 1)
                            return errorResult(11, "无法识别课堂答题卡");
                        else if (codeBelong == 2)
                            return errorResult(12, "无法识别学堂答题卡");
                        else
                            return errorResult(10, "无法识别未知答题卡");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return errorResult(5, "获取答题卡号失败");
            }

            // The int is boxed to an Integer key, matching the put made after a layout is applied.
            resultJson = cardInfoCache.get(cardNumber);
            if (resultJson == null)
                resultJson = getCardInfo(cardNumber);
            else
                System.out.println("从缓存拿的答题卡信息");

        } else {
            // A short code is also the number text reported with each digit result.
            cardNumText = cardText;

            resultJson = cardInfoCache.get(cardText);

            if (resultJson == null)
                resultJson = getCardInfo(cardText);
            else
                System.out.println("从缓存拿的答题卡信息");
        }

        // A failed fetch returns null, so it also ends with error 6 here.
        if ((resultJson != null) && resultJson.has("data")) {
            try {
                JSONObject data = resultJson.getJSONObject("data");
                String cardString = data.getString("cardCode");

                // cardCode is a JSON document stored as a string inside data, so it is parsed a
                // second time.
                JSONObject card = new JSONObject(cardString);

                if (card.has("card")) {
                    JSONObject cardJson = card.getJSONObject("card");
                    if (cardJson.has("recognizerNo")){
                        int recognizerNo = cardJson.getInt("recognizerNo");
                        // Layouts whose recognizerNo is above 101351 are refused with error 8.
                        if (recognizerNo>101351)
                            return errorResult(8,"识别器版本过低,无法识别新答题卡");
                    }

                    // A layout without a "belong" field counts as type 1.
                    int belongType = 1;
                    if (cardJson.has("belong")) {
                        belongType = cardJson.getInt("belong");
                    }


                    if (belongType != belong) {
                        if (belongType == 1)
                            return errorResult(11, "无法识别课堂答题卡");
                        else if (belongType == 2)
                            return errorResult(12, "无法识别学堂答题卡");
                        else
                            return errorResult(10, "无法识别未知答题卡");
                    }
                    eid = cardJson.getInt("eid");
                }

                if (data.has("extra")) {
                    extraInfo = data.getJSONObject("extra");
                }

                // Any missing field here or in the reads below throws and ends as error 7.
                CardCode cardCode = new CardCode(data);

                int width = cardCode.cardInfo.getInt("width");
                int height = cardCode.cardInfo.getInt("height");

                int imageWidth = this.image.width();
                int imageHeight = this.image.height();

                // A landscape layout with a portrait image is turned 270 degrees. Layout and image
                // then share an orientation before resizing.
                if(width > height && imageWidth < imageHeight){
                    this.image = ImageUtils2.rotate(this.image, 270.0);
                }

                // Resizes to the exact layout size so the layout's rectangles line up with image
                // pixels. For example, 1740x2320 becomes 1700x2300 if the layout says so.
                if (this.image.width() != width || this.image.height() != height)
                    Imgproc.resize(this.image, this.image, new Size(width, height));


                // Cached only after the type and version checks and the resize succeed, so a
                // refused or broken layout is fetched again next time.
                if (cardText.startsWith("["))
                    cardInfoCache.put(cardNumber, resultJson);
                else
                    cardInfoCache.put(cardText, resultJson);

                // Without a grade, 0 is used; in runMode 2 that allows a looser sharpness margin.
                int grade = 0;
                if (cardCode.cardInfo.has("grade"))
                    grade = cardCode.cardInfo.getInt("grade");

                System.out.println("获取答题卡信息耗时: " + (System.currentTimeMillis() - t1));

                t1 = System.currentTimeMillis();

                // A new exam resets the mean to Config.minBlurry and its weight to 1. Later cards
                // then build a fresh average.
                if (lastEid != 0 && lastEid != eid) {
                    // 如果不是同一个考试就初始化一次
                    meanBlurry = Config.minBlurry;
                    blurryCount = 1;
                }

                if (mode != Constant.DEVICE_SCANNER) {
                    //图片的清晰度
                    blurriness = computeBlurriness(this.image, cardCode);

                    System.out.println("清晰度:"+blurriness);

                    System.out.println("计算清晰度耗时: " + (System.currentTimeMillis() - t1));

                    // Updated before the rejection test, so a rejected card still marks its exam
                    // as the current one.
                    lastEid = eid;
                    // A rejected card adds to failedBlurryCount and leaves the mean unchanged.
                    if (isTooBlurry(grade)) {
                        failedBlurryCount++;
                        System.out.println("fBlurry=" + blurriness);
                        return errorResult(7, "答题卡无法识别,清晰度:" + blurriness);
                    }

                    System.out.println("pre meanBlurry=" + meanBlurry);

                    // Weighted running mean. With mean 100, count 3 and sharpness 140, the new
                    // mean is (300 + 140) / 4 = 110 and the count becomes 4.
                    meanBlurry = (meanBlurry * blurryCount + blurriness) / (blurryCount + 1);
                    blurryCount++;

                    failedBlurryCount = 0;

                    // With the count capped at 20, each new card adds 1/21 of its value once the
                    // cap is reached.
                    blurryCount = Math.min(20, blurryCount);


                }


                System.out.println("meanBlurry=" + meanBlurry);
                System.out.println("sBlurry=" + blurriness);

                return buildResult(cardCode);
            }catch (Exception e){
                e.printStackTrace();
                System.out.println("捕获到了识别异常--------------"+e.getMessage());
                return errorResult(7, "答题卡识别失败");
            }

        }

        return errorResult(6, "获取答题卡信息失败");
    }

    /**
     * 获取答题卡信息
     *
     * @param cardString card标识,一般为短码
     * @return 答题卡信息
     */
    private JSONObject getCardInfo(String cardString) {
        // Sends an HTTP GET with the app id, the token and the URL-encoded short code. It returns
        // the parsed body on a success status. Otherwise, or on any exception, it returns null.
        String url = baseUrl + "/index.php?r=esapi/exam/getCardInfo";

        StringBuilder builder = new StringBuilder(url);

        builder.append("&").append("app=").append("YOUR_APP_ID");
        builder.append("&").append("ssk=").append(token);
        builder.append("&").append("shortcode=").append(encodeParam(cardString));

        // Prints only the endpoint, not the query that carries the token.
        System.out.println(url);

        try {
            Response response = HttpUtils2.get(builder.toString());
            if (response.isSuccessful()) {
                String body = response.body().string();
                return new JSONObject(body);
            }
            // On an unsuccessful response, the body is closed before null is returned.
            response.body().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取答题卡信息
     *
     * @param cardNumber card标识,为新统一编码
     * @return 答题卡信息
     */
    private JSONObject getCardInfo(int cardNumber) {
        // Same request as the short-code form, but sends the card number as cardnum, which needs
        // no encoding.
        String url = baseUrl + "/index.php?r=esapi/exam/getCardInfo";

        StringBuilder builder = new StringBuilder(url);

        builder.append("&").append("app=").append("YOUR_APP_ID");
        builder.append("&").append("ssk=").append(token);
        builder.append("&").append("cardnum=").append(cardNumber);

        System.out.println(url);

        try {
            Response response = HttpUtils2.get(builder.toString());
            if (response.isSuccessful()) {
                String body = response.body().string();
                return new JSONObject(body);
            }
            response.body().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 对查询参数进行URL编码
     */
    private static String encodeParam(String value) {
        // UTF-8 is a charset every Java platform must support, so the raw-value fallback is not
        // reached in practice.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * 判断 prefix + name 组成的路径是否仍位于 prefix 所指的目录内
     */
    private static boolean isWithinDir(String prefix, String name) {
        // Adding "x" and taking the parent gives the directory the prefix names: "/data/cards/"
        // gives /data/cards. Canonical paths resolve ".." and links, so a name of "../etc" gives
        // /data/etc and returns false. An IO failure also counts as outside.
        try {
            File base = new File(prefix + "x").getAbsoluteFile().getParentFile().getCanonicalFile();
            File target = new File(prefix + name).getCanonicalFile();
            return target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 按答题卡描述进行识别
     *
     * @param card 答题卡描述
     * @return 识别结果
     */
    private Result buildResult(CardCode card) {
        // Reads image, cardText, cardNumber and blurriness as left by recognizeCard, so it must
        // run after recognizeCard has accepted the card.
        long t1 = System.currentTimeMillis();

        // The executor is shut down at the end of every card, so a later card gets a new one.
        if (executor.isShutdown())
            executor = Executors.newFixedThreadPool(2);
        OmrRecognizer omrRecognizer = new OmrRecognizer(imageProcessor,digitClassifier, executor);

        omrRecognizer.setAnswerPrefix(cardPath);

        boolean isReflect = false;
        // Short codes become directory names under savePath, so one whose path leaves that
        // directory is refused. Number-based names are digits only and skip the check.
        if (savePath != null && !cardText.startsWith("[") && !isWithinDir(savePath, cardText))
            return errorResult(7, "答题卡识别失败");
        String cardDirName;
        if (cardText.startsWith("[")) {
            cardDirName = cardNumber + "";
            omrRecognizer.setSavePath(savePath, cardNumber + "");
        } else {
            cardDirName = cardText;
            omrRecognizer.setSavePath(savePath, cardText);
        }


        Exam exam = new Exam();

        String studentID = "";
        StudentIDInfo studentIDInfo = card.studentIDInfo;
        // Type 0 reads a bubble grid: a grid with total 3 uses V1, other grids use V2, and an
        // empty read becomes "0". Type 1 decodes a barcode. With no info or another type, the ID
        // stays "".
        if (studentIDInfo != null) {
            if (studentIDInfo.type == 0) {
                if (card.studentIDInfo.total==3)
                    studentID = omrRecognizer.recognizeStudentIdV1(image, card.studentIDInfo);
                else
                    studentID = omrRecognizer.recognizeStudentIdV2(image, card.studentIDInfo,studentIdDigits);
                if (studentID.isEmpty()) studentID = "0";
            } else if (studentIDInfo.type == 1) {
                // Cloned so that widening by 5 px on each side leaves the layout's rectangle
                // unchanged.
                Rect rect = card.studentIDInfo.rect.clone();
                rect.x -= 5;
                rect.y -= 5;
                rect.width += 10;
                rect.height += 10;
                Mat mat = ImageUtils2.cropToRect(image, rect);
                com.google.zxing.Result result = imageProcessor.decodeBarcode(mat);
                if (result == null || result.getText() == null)
                    studentID = "0";
                else {
                    studentID = result.getText();
                    System.out.println("扫描到条形码考号:" + studentID);
                }
            }
        }
        System.out.println("识别学号耗时:" + (System.currentTimeMillis() - t1));


        // A new ChoiceRecognizer is made for each choice block. Any block that reports a
        // reflection marks the whole card.
        for (int i = 0; i < card.choices.size(); i++) {
            Choice choice = card.choices.get(i);
            ChoiceRecognizer choiceRecognizer = new ChoiceRecognizer();
            List items = choiceRecognizer.recognize(image, choice);
            exam.exercises.addAll(items);

            if (choiceRecognizer.reflect)
                isReflect = true;
        }


        ThreadPoolManager threadPoolManager = ThreadPoolManager.getSingleton();
        int threadSize = nativeBackend.getThreadCount();
        if (threadSize == 0) threadSize = 1;
        ThreadPoolConfig.CorePoolSize_1 = 1;
        threadPoolManager.init();

        long t2 = System.currentTimeMillis();
        for (int i = 0; i < card.topics.size(); i++) {
            // OmrRecognizer may collect handwritten number crops in itemNumbers here for the
            // remote digit step.
            List items = omrRecognizer.recognizeTopic(image, card.topics.get(i));
            exam.exercises.addAll(items);
        }

        // 加入选考题识别
        System.out.println("选考题数量:"+card.optionTopics.size());
        for (int i = 0; i < card.optionTopics.size(); i++) {
            OptionTopic optionTopic = card.optionTopics.get(i);
            // Only positive ids are listed as chosen items, but every option topic is still
            // recognized.
            if (optionTopic.id > 0)
                exam.choiceExamItemIDs.add(optionTopic.id);
            List examItems = omrRecognizer.recognizeOptionTopic(image, optionTopic);
            exam.exercises.addAll(examItems);
        }

        if (omrRecognizer.hasReflection)
            isReflect = true;


        System.out.println(" 分数" + " Time = " + (System.currentTimeMillis() - t2));

        String dirName = "";
        try {
            String path = "";
            // Layout: savePath, then the card number or short code, then the current date, each
            // followed by a separator. Without savePath, images go to Config.tempDir plus "num/".
            if (savePath != null) {
                path = savePath + cardDirName + File.separator + MiscUtils.currentDate() + File.separator;
            } else {
                path = Config.tempDir + "num/";
            }
            dirName = path;

            File dir = new File(path);
            if (!dir.exists())
                dir.mkdirs();

            // Time in ms plus three random characters plus the student ID, for example
            // "1712...abc-1024".
            String filename = System.currentTimeMillis() + MiscUtils.randomString(3) + "-" + studentID;

            File file = new File(path + filename + ".jpg");

            // Saved on the executor so recognition goes on. The wait below gives it at most 500
            // ms.
            executor.execute(new CardSaveTask(this, file));

            JSONArray digitImages = null;

            // Digits are sent to the remote service only outside runMode 3, when running from a
            // jar, and when number crops were collected. A failed request gives error 6.
            if (Config.runMode!=3) {
                if (Config.runningFromJar && omrRecognizer.itemNumbers.size() > 0) {
                    long t5 = System.currentTimeMillis();
                    digitImages = recognizeDigits(omrRecognizer.itemNumbers);
                    if (digitImages == null) return errorResult(6, "识别数字请求失败");
                    System.out.println("远程识别数字耗时:" + (System.currentTimeMillis() - t5));
                }
            }

            // A positive card number is reported; otherwise the short code is.
            card.cardInfo.put("cardnum",cardNumber>0?cardNumber:cardText);

            if (extraInfo != null)
                card.cardInfo.put("extra", extraInfo);

            // The exam is serialized and parsed back so it can be nested as a JSONObject.
            String json = JsonUtils.toJson(exam);

            Result result = new Result(0, "识别成功");

            JSONObject resultJson = result.resultJson;
            resultJson.put("exam", new JSONObject(json));
            resultJson.put("cardInfo", card.cardInfo);
            resultJson.put("studentID", studentID);

            if (digitImages != null)
                resultJson.put("imageList", digitImages);

            if (cardPath != null) {
                // dirName is the full local directory path, which is appended to the caller's
                // prefix.
                resultJson.put("cardPath", this.cardPath + dirName + filename + ".jpg");
            } else {
                resultJson.put("cardPath", "file://" + file.getAbsolutePath());
            }

            resultJson.put("blurry",blurriness);

            resultJson.put("pixel",Config.maxFileSize);

            resultJson.put("isReflect",isReflect);

            result.exam = exam;

            System.out.println("识别答案总耗时:" + (System.currentTimeMillis() - t1));

            // After shutdown this executor accepts no more tasks; the next card makes a new one. The
            // result is returned after at most 500 ms, whether or not the save has finished.
            executor.shutdown();
            try {
                executor.awaitTermination(500, TimeUnit.MILLISECONDS);
                System.out.println("识别和处理答案总耗时:" + (System.currentTimeMillis() - t1));
                System.out.println("保存答案图片时间:" + omrRecognizer.imageSaveTime);
            } catch (InterruptedException e) {
            }


            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return errorResult(7, "答题卡识别失败");
        }
    }

    /**
     * 统一处理错误
     *
     * @param errorCode error code
     * @param message   error message
     * @return result instance
     */
    private Result errorResult(int errorCode, String message) {
        // Every error path frees the current image, so this.image must not be used after an error
        // result.
        release();

        return new Result(errorCode, message);
    }

    /**
     * 计算答题卡考号区域或二维码区域的清晰度
     */
    private int computeBlurriness(Mat image, CardCode cardCode) {
        // Returns the fixed value 500 for scanners and for layouts with neither a student ID grid
        // nor a QR rectangle.
        if (mode == Constant.DEVICE_SCANNER)
            return 500;

        Rect rect;
        if (cardCode.studentIDInfo != null && cardCode.studentIDInfo.type == 0) {
            System.out.println("使用考号格子过滤");
            // A copy, so the 10-pixel widening for 9-digit grids leaves the card description's
            // rect, which the student ID is read from, as it is.
            rect = cardCode.studentIDInfo.rect.clone();
            // A 9-digit grid is widened by 10 px on each side before measuring.
            if (cardCode.studentIDInfo.total == 9) {
                rect.x -= 10;
                rect.y -= 10;
                rect.width += 20;
                rect.height += 20;
            }
        } else if (cardCode.codeRect != null) {
            System.out.println("使用二维码过滤");
            // The QR rectangle is used as it is, with no widening.
            rect = cardCode.codeRect;
        } else {
            return 500;
        }

        Mat mat = ImageUtils2.cropToRect(image, rect);
        // Multi-channel crops are converted to one gray channel before the Sobel variance.
        if (mat.channels() != 1)
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGRA2GRAY, 1);

        return ImageUtils2.sobelVariance(mat);

    }

    /** 根据平均清晰度判断当前图片是否过于模糊 */
    private boolean isTooBlurry(int grade) {

        // runMode 1: the floor is the mean minus max(6, 40% of the mean). A mean of 100 gives a
        // floor of 60, so 59 is rejected.
        if (Config.runMode==1) {
            int diff = Math.max(6, (int) (meanBlurry * 0.4));
            int min = (int) (meanBlurry - diff);
            if (blurriness < min) return true;
        }else if (Config.runMode==2) {
            // runMode 2: a grade of 0 widens the margin from 35% to 45% of the mean, with at least
            // 50. A mean of 200 and grade 1 gives diff 70 and floor max(minBlurry, 130).
            double n = 0.35;
            if (grade==0) n = 0.45;

            int diff = Math.max(50, (int) (meanBlurry * n));
            int min = Math.max(Config.minBlurry, (int) meanBlurry -  diff);
            // After more than eight rejections in a row only the lower bar minBlurry - diff
            // applies, so a mean left high by sharper cards does not block every later card.
            if (blurriness < min && failedBlurryCount <= 8) return true;

            if (failedBlurryCount > 8 && blurriness<=Config.minBlurry-diff)
                return true;
        }
        else{
            // Any other run mode uses the fixed floor Config.minBlurry.
            if (blurriness < Config.minBlurry) return true;
        }



        return false;
    }

    public void release() {
        if (image != null) {
            // Frees the Mat's native pixel buffer; System.gc then asks the JVM to collect the
            // wrapper objects.
            image.release();
            System.gc();
        }
    }

    /** 远程识别数字图片，失败时最多重试3次 */
    private JSONArray recognizeDigits(List<ItemNumber> itemNumbers) {

        int size = itemNumbers.size();

        Map<String, JSONObject> jsonObjectMap = new HashMap<>();

        JSONArray ja = null;

        JSONObject jsonObject = new JSONObject();
        JSONArray imgList = new JSONArray();
        try {
            for (int i = 0; i < size; i++) {
                ItemNumber itemNumber = itemNumbers.get(i);
                List<String> strings = itemNumber.nameList;
                List<String> imgs = itemNumber.imgList;
                for (int j = 0; j < strings.size(); j++) {
                    String name = strings.get(j);
                    String img = imgs.get(j);
                    // nameList and imgList are read by the same index. Positions with a null name
                    // are left out of the request.
                    if (name != null) {
                        JSONObject jo = new JSONObject();
                        jo.put("name", name);
                        jo.put("img", img);
                        imgList.put(jo);

                    }
                }
            }

            // Any exception while building is ignored, and whatever pairs were collected are still
            // posted.
            jsonObject.put("imgList", imgList);

        } catch (Exception e) {
        }


        try {
            long t5 = System.currentTimeMillis();
            Response response = HttpUtils2.postJson(Config.serverUrl, jsonObject.toString());
            System.out.println("识别请求耗时:" + (System.currentTimeMillis() - t5));

            if (response.isSuccessful()) {
                String body = response.body().string();
                JSONObject result = new JSONObject(body);
                ja = result.getJSONArray("data");
                int length = ja.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    String path = jo.getString("path");

                    // Only the last part of the returned path is used as the key, so it must equal
                    // the crop name sent.
                    String name = new File(path).getName();

                    jsonObjectMap.put(name, jo);


                }

                for (int i = 0; i < size; i++) {
                    ItemNumber itemNumber = itemNumbers.get(i);
                    List<String> strings = itemNumber.nameList;

                    // One entry per position in nameList. A position with no name or no server
                    // match gets null, so positions stay aligned.
                    List<Integer> numList = new ArrayList<>();
                    for (int j = 0; j < strings.size(); j++) {
                        String name = strings.get(j);
                        if (name != null) {
                            JSONObject jo = jsonObjectMap.get(name);
                            if (jo != null) {
                                int num = jo.getInt("num");
                                numList.add(num);

                                jo.put("enum", itemNumber.exerciseNum);//大题题号
                                jo.put("subenum", itemNumber.itemAnswer.num);//小题题号
                                // position is 1-based: the first crop of an item is 1.
                                jo.put("position", j + 1);//位置
                                jo.put("cardNum", cardNumText);

                            } else
                                numList.add(null);

                        } else
                            numList.add(null);


                    }

                    // Replaces the item's numList with the recognized digits for this card.
                    itemNumber.itemAnswer.numList = numList;

                    System.out.println(itemNumber.exerciseNum + "-" + itemNumber.itemAnswer.num);
                    System.out.println(numList);

                }
            } else {
                response.body().close();
                // A failed status or any exception retries recursively while retryCount is below
                // 3. After that, the data gathered so far (null if none) is returned.
                if (retryCount < 3) {
                    retryCount++;
                    return recognizeDigits(itemNumbers);
                }
            }
        } catch (Exception e) {
            if (retryCount < 3) {
                retryCount++;
                return recognizeDigits(itemNumbers);
            }
        }

        return ja;
    }


}
