/*
 * Dispatches named actions with string parameters to card-image recognition, digit prediction,
 * answer submission and file upload, and wraps each outcome in a JSON object with a "status"
 * field. handleAction picks the branch by suffix and converts the parameters. Each recognition
 * method builds an ExamRecognizer and returns its result JSON. recognizeAndSubmit passes the first
 * successful Result to submit, which runs uploadAnswerFile so local answer images become remote
 * references before the exam is serialized and posted. staysInFolder guards both the digit images
 * written by predictNumbers and the files sent by uploadFile.
 */
package com.milera.ias.java;

import com.squareup.okhttp.Response;
import com.milera.iasnative.Config;
import com.milera.iasnative.digit.DigitRecognizer;
import com.milera.iasnative.impl.ImageProcessorImpl;
import com.milera.iasnative.impl.NativeLibLoader;
import com.milera.iasnative.impl.OpenCvDigitRecognizer;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.Exam.ExerciseAnswer;
import com.milera.iasnative.entity.Exam.ItemAnswer;
import com.milera.iasnative.entity.Exam.SubjectiveAnswer;
import com.milera.iasnative.entity.Result;
import com.milera.iasnative.recognition.ExamRecognizer;
import com.milera.iasnative.net.HttpUtils2;
import com.milera.iasnative.net.MiscUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;

public class CardHandler {

	/**
	 * Matching uses endsWith, so only the suffix of action counts: "x.recognizeImage" selects the
	 * same branch as "recognizeImage". No listed name is a suffix of another, so branch order does
	 * not change the outcome. Status 0 is the default, and only the uploadFile branch and the
	 * fallback replace it.
	 */
	public static JSONObject handleAction(String action, Map<String, String> params) {

		String device_ssk = params.get("ssk");
		String device_app = params.get("app");
		JSONObject result = new JSONObject();
		result.put("status", 0);// 成功
		if (action.endsWith("recognizeImage")) {
			String user_ssk = device_ssk;
			String user_app = device_app;
			String img_path = params.get("path");
			String server = params.get("host");
			String cardHttpServer = params.get("fileHost");
			String savePath = params.get("saveDir");
			String cardCode = params.get("code");
			String mode = params.get("deviceType");
			String stuNoLen = params.get("studentNoLength");

			// deviceType defaults to 1 and studentNoLength to 0 when absent. A non-numeric value
			// throws NumberFormatException out of handleAction, unlike "count" below.
			int md = 1;
			if (mode != null) {
				md = Integer.parseInt(mode);
			}
			int len = 0;
			if (stuNoLen != null) {
				len = Integer.parseInt(stuNoLen);
			}

			JSONObject data = recognizeImage(user_ssk, user_app, server, img_path, cardHttpServer, savePath, md, len,
					cardCode);
			result.put("data", data);
			return result;
		} else if (action.endsWith("recognizeCard")) {
			String user_ssk = device_ssk;
			String user_app = device_app;
			String img_path = params.get("path");
			String server = params.get("host");
			String cardHttpServer = params.get("fileHost");
			String savePath = params.get("saveDir");
			JSONObject data = recognizeCard(user_ssk, user_app, server, img_path, cardHttpServer, savePath);
			result.put("data", data);
			return result;
		} else if (action.endsWith("predictNumber")) {
			String filePath = params.get("path");
			String cnts = params.get("count");
			int count = 50;

			// An unparsable count is ignored and the default of 50 is kept.
			if (cnts != null) {
				try {
					count = Integer.parseInt(cnts);
				} catch (NumberFormatException e) {

				}
			}

			long begin = System.currentTimeMillis();
			JSONArray data = predictNumber(filePath, count);
			result.put("time", System.currentTimeMillis() - begin);
			result.put("data", data);
			return result;

		} else if (action.endsWith("predictNumbers")) {
			long begin = System.currentTimeMillis();
			JSONArray data = predictNumbers(params.get("postData"));
			result.put("time", System.currentTimeMillis() - begin);
			result.put("data", data);
			return result;
		} else if (action.endsWith("recognize")) {
			String user_ssk = device_ssk;
			String user_app = device_app;
			String paths = params.get("path");
			JSONObject data = recognize(user_ssk, user_app, paths);
			result.put("data", data);
			return result;
		} else if (action.endsWith("recognizeAndSubmit")) {
			String user_ssk = device_ssk;
			String user_app = device_app;
			String paths = params.get("path");
			JSONObject data = recognizeAndSubmit(user_ssk, user_app, paths);
			result.put("data", data);
			return result;
		} else if (action.endsWith("uploadFile")) {
			// Status and data come from the upload result, and data is the remote path, which is
			// "" unless status is 0.
			JSONObject data = uploadFile(params.get("url"), params.get("path"));
			result.put("status", data.getInt("status"));
			result.put("data", data.getString("path"));
			return result;
		}
		result.put("status", 406);// 不支持的参数
		result.put("msg", "invalid action " + action);
		return result;
	}

	/**
	 * Recognizes the same file count times to time each call. "path" is filePath with the index
	 * appended, so it labels the entries but names no distinct file. A count of 0 or less yields
	 * an empty array.
	 */
	private static JSONArray predictNumber(String filePath, int count) {
		DigitRecognizer recognizer = DigitRecognizer.getInstance(new NativeLibLoader());
		JSONArray array = new JSONArray();
		for (int i = 0; i < count; i++) {
			long begin = System.currentTimeMillis();
			int number = recognizer.recognizeFile(filePath);
			long cost = System.currentTimeMillis() - begin;
			JSONObject item = new JSONObject();
			item.put("time", cost);
			item.put("num", number);
			item.put("path", filePath + i);
			array.put(item);
		}
		return array;
	}

	/**
	 * postData is a JSON object whose "imgList" holds name/img entries, and each img text becomes
	 * the pixels of one 28x28 matrix. Entries whose joined path leaves the folder are skipped, so
	 * the result can be shorter than imgList and its indices need not line up.
	 */
	private static JSONArray predictNumbers(String postData) {
		JSONObject postJson = new JSONObject(postData);
		JSONArray imgList = postJson.getJSONArray("imgList");
		String folder = postJson.getString("path");
		DigitRecognizer recognizer = DigitRecognizer.getInstance(new NativeLibLoader());
		JSONArray array = new JSONArray();
		int length = imgList.length();
		for (int i = 0; i < length; i++) {
			JSONObject item = imgList.getJSONObject(i);
			String filename = item.getString("name");
			String code = item.getString("img");
			// This is plain concatenation, so "path" must end with a separator to act as a
			// directory; staysInFolder follows the same rule.
			String filePath = folder + filename;
			if (!staysInFolder(folder, filePath)) {
				continue;
			}

			int[] pixels = MiscUtils.textToPixels(code);
			// put fills the int matrix row by row, and the conversion to 8-bit lets imwrite save
			// an ordinary image. Prediction still uses the raw int array, not the saved file.
			Mat mat = Mat.zeros(new Size(28, 28), CvType.CV_32SC1);
			mat.put(0, 0, pixels);
			mat.convertTo(mat, CvType.CV_8UC1);
			Highgui.imwrite(filePath, mat);
			int number = recognizer.predictDigit(pixels);

			JSONObject imgItem = new JSONObject();
			imgItem.put("num", number);
			imgItem.put("path", filePath);
			array.put(imgItem);
		}
		return array;
	}

	/**
	 * The base directory is the folder itself when it ends with a separator, else its parent,
	 * matching how folder and filename are joined. Example: folder "/tmp/img/" with name
	 * "../x.png" gives canonical "/tmp/x.png", which lacks the "/tmp/img/" prefix, so the result
	 * is false. An empty folder means the working directory, and any IOException counts as
	 * outside.
	 */
	private static boolean staysInFolder(String folder, String filePath) {
		try {
			File base;
			if (folder.isEmpty()) {
				base = new File(".");
			} else if (folder.endsWith("/") || folder.endsWith(File.separator)) {
				base = new File(folder);
			} else {
				File parent = new File(folder).getParentFile();
				base = parent != null ? parent : new File(".");
			}
			String basePath = base.getCanonicalPath();
			// The trailing separator stops a sibling such as "/tmp/img2" from passing the prefix
			// test for "/tmp/img".
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return new File(filePath).getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	private static JSONObject recognizeCard(String user_ssk, String user_app, String server, String img_path,
			String cardHttpServer, String savePath) {
		// Mode 2 is used only for app "phone.xtapp", and any other value, null included, gives 1;
		// the other recognition methods use the same rule.
		int test_mode = 1;
		if (user_app != null && user_app.equals("phone.xtapp"))
			test_mode = 2;
		ExamRecognizer r = new ExamRecognizer(new ImageProcessorImpl(), null, user_ssk, server, test_mode,
				new NativeLibLoader());
		r.setCardPath(cardHttpServer);
		r.setSavePath(savePath);
		return r.recognizeImage(img_path).resultJson;
	}

	public static JSONObject recognizeImage(String user_ssk, String user_app, String server, String img_path,
			String cardHttpServer, String savePath, int deviceType, int studentNoLength, String cardCode) {
		int test_mode = 1;
		if (user_app != null && user_app.equals("phone.xtapp"))
			test_mode = 2;
		ExamRecognizer r = new ExamRecognizer(new ImageProcessorImpl(), null, user_ssk, server, test_mode,
				new NativeLibLoader());
		r.setCardPath(cardHttpServer);
		r.setSavePath(savePath);
		r.setMode(deviceType);
		r.setStudentIdDigits(studentNoLength);
		r.setCardText(cardCode);
		// This calls recognizeFile, whereas recognizeCard calls the recognizer's recognizeImage.
		return r.recognizeFile(img_path).resultJson;
	}

	/**
	 * paths is a JSON array string of image URLs or local paths. results gets one entry per
	 * element, in order, whether recognition succeeded, failed or the image could not be obtained.
	 */
	public static JSONObject recognize(String user_ssk, String user_app, String paths) {
		int test_mode = 1;
		if (user_app != null && user_app.equals("phone.xtapp"))
			test_mode = 2;

		JSONObject rs = new JSONObject();
		JSONArray resultArray = new JSONArray();
		rs.put("results", resultArray);

		JSONArray pathArray = new JSONArray(paths);
		System.out.println("pathArray="+pathArray.length());
		for (int i = 0; i < pathArray.length(); i++) {
			String imageUrl = pathArray.getString(i);
			try {
				// use the URL path as a local file when it exists, otherwise download the image
				String domain = getDomain(imageUrl);
				int start = imageUrl.indexOf(domain) + domain.length();
				String localPath = imageUrl.substring(start);
				if (!new File(localPath).exists()) {
					localPath = HttpUtils2.downloadFile(imageUrl);
				}
				// A new recognizer is built for each image, so no recognizer state carries over
				// between images.
				ExamRecognizer r = new ExamRecognizer(new ImageProcessorImpl(), OpenCvDigitRecognizer.getInstance(),
						user_ssk, null, test_mode, new NativeLibLoader());
				long begin = System.currentTimeMillis();
				Result result = r.recognizeFile(localPath);
				long uesd = System.currentTimeMillis() - begin;
				System.out.println("识别耗时:" + uesd);
				if (result.status == 0) {
					resultArray.put(result.resultJson);
					System.out.println("onSuccess " + result.resultJson.toString());
				} else {
					System.out.println("OnError " + result.status);
					resultArray.put(result.resultJson);
				}
			} catch (IOException | IllegalArgumentException e) {
				// 下载失败(或既非本地文件也非网址): 结果中注明, 不漏掉这张图
				e.printStackTrace();
				// A Result with status 2 keeps an entry for this path.
				resultArray.put(new Result(2, "未找到图片文件").resultJson);
			}
		}
		return rs;
	}

	/**
	 * Same loop as recognize, but the first successful recognition ends it: submit's response is
	 * returned instead of the collected results, and later paths are not processed. Only when no
	 * image succeeds does the caller get the results array.
	 */
	public static JSONObject recognizeAndSubmit(String user_ssk, String user_app, String paths) {
		int test_mode = 1;
		if (user_app != null && user_app.equals("phone.xtapp"))
			test_mode = 2;

		JSONObject rs = new JSONObject();
		JSONArray resultArray = new JSONArray();
		rs.put("results", resultArray);
		JSONArray pathArray = new JSONArray(paths);
		System.out.println("pathArray="+pathArray.length());
		for (int i = 0; i < pathArray.length(); i++) {
			String imageUrl = pathArray.getString(i);
			try {
				String domain = getDomain(imageUrl);
				int start = imageUrl.indexOf(domain) + domain.length();
				String localPath = imageUrl.substring(start);
				if (!new File(localPath).exists()) {
					localPath = HttpUtils2.downloadFile(imageUrl);
				}
				ExamRecognizer r = new ExamRecognizer(new ImageProcessorImpl(), OpenCvDigitRecognizer.getInstance(),
						user_ssk, null, test_mode, new NativeLibLoader());
				long begin = System.currentTimeMillis();
				Result result = r.recognizeFile(localPath);
				long uesd = System.currentTimeMillis() - begin;
				System.out.println("识别耗时:" + uesd);
				if (result.status == 0) {
					resultArray.put(result.resultJson);
					System.out.println("onSuccess " + result.resultJson.toString());
					return submit(result, user_ssk, user_app);
				} else {
					System.out.println("OnError " + result.status);
					resultArray.put(result.resultJson);
				}
			} catch (IOException | IllegalArgumentException e) {
				// 下载失败(或既非本地文件也非网址): 结果中注明, 不漏掉这张图
				e.printStackTrace();
				resultArray.put(new Result(2, "未找到图片文件").resultJson);
			}
		}
		return rs;
	}

	/**
	 * uploadAnswerFile runs before serialization because it rewrites answers in the exam that is
	 * then written to JSON. A failure there or while building the payload, such as a missing
	 * "cardInfo" or "eid", returns {"status":404} without posting. As a side effect the result
	 * JSON gains the serialized exam.
	 */
	public static JSONObject submit(Result result, String ssk, String app) {
		Exam exam = result.exam;
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		JSONObject params = new JSONObject();
		JSONObject responseJson = new JSONObject();
		responseJson.put("status", 404);

		try {
			uploadAnswerFile(exam);
			String examJson = mapper.writeValueAsString(exam);
			result.resultJson.put("exam", new JSONObject(examJson));
			JSONObject data = new JSONObject();
			JSONObject examObj = new JSONObject(examJson);
			// "submit" holds the current time in milliseconds, and examID is copied from the
			// recognized card info.
			examObj.put("submit", System.currentTimeMillis());
			examObj.put("examID", result.resultJson.getJSONObject("cardInfo").get("eid"));
			data.put("exam", examObj);
			data.put("save", 0);
			data.put("sceneID", 2);
			params.put("data", data);
		} catch (Exception e) {
			// 答案图片上传失败或参数不全时不提交
			e.printStackTrace();
			return responseJson;
		}
		StringBuilder urlBuilder = new StringBuilder("http://exam-service.example/index.php?r=dsapi/sjob/submitExam2");
		urlBuilder.append("&").append("app=").append(app);
		urlBuilder.append("&").append("ssk=").append(ssk);
		System.out.println(params.toString());
		try {
			Response response = HttpUtils2.postForm(urlBuilder.toString(), params);
			// A non-2xx reply also yields the 404 object. Its body is closed here to release the
			// connection, while string() on the success path reads the body.
			if (response.isSuccessful()) {
				responseJson = new JSONObject(response.body().string());
			} else {
				response.body().close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return responseJson;
	}

	public static void uploadAnswerFile(Exam exam) throws IOException {
		List<ExerciseAnswer> exercises = exam.exercises;
		for (int i = 0; i < exercises.size(); i++) {
			List<ItemAnswer> items = exercises.get(i).items;
			for (int j = 0; j < items.size(); j++) {
				ItemAnswer itemAnswer = items.get(j);
				if (itemAnswer.type == 2 || itemAnswer.type == 3 || itemAnswer.type == 4) {
					List<SubjectiveAnswer> answers = itemAnswer.answers;
					for (int k = 0; k < answers.size(); k++) {
						SubjectiveAnswer sa = answers.get(k);
						System.out.println("answer=" + sa.answer);
						if (sa.answer.startsWith("file://")) {
							String src = sa.answer.substring(7);
							Response r = HttpUtils2.uploadImage(Config.uploadUrl, src);
							JSONObject respJson = new JSONObject(r.body().string());
							String imgUrl = respJson.getString("msg");
							sa.answer = "<img src = " + imgUrl + " />";
							System.out.println(imgUrl);
						}
					}
				}
			}
		}
	}

	/**
	 * Status 2 means no path, a missing file or a file outside Config.tempDir. Status 0 means the
	 * upload worked, with "path" set to the response's "msg". Status 1 covers an IOException or a
	 * reply without "msg".
	 */
	public static JSONObject uploadFile(String server, String path) {
		JSONObject result = new JSONObject();

		result.put("path", "");
		if (path == null) {
			result.put("status", 2);
			return result;
		}
		try {
			if (path.startsWith("file://"))
				path = path.substring(7);

			// 只上传本服务生成的文件(拍照、扫描, 在临时目录下)
			if (!new File(path).exists() || !staysInFolder(Config.tempDir, path)) {
				result.put("status", 2);
				return result;
			}
			Response response = HttpUtils2.uploadImage(server, path);
			JSONObject rs = new JSONObject(response.body().string());
			System.out.println(rs);
			if (rs.has("msg")) {
				result.put("status", 0);
				result.put("path", rs.getString("msg"));
				return result;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		result.put("status", 1);
		return result;
	}

	/**
	 * Returns the host of url, or "" when url does not parse as a URL, for example a bare path
	 * such as "/data/a.jpg".
	 */
	public static String getDomain(String url) {
		URL theUrl = null;
		String host = "";
		try {
			theUrl = new URL(url);
			host = theUrl.getHost();
		} catch (MalformedURLException e) {
		}
		theUrl = null;
		return host;
	}

}
