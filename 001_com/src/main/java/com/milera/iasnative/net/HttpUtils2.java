/*
 * Sends HTTP requests through one shared OkHttp client: GET, JSON POST, form POST, multipart
 * uploads of one or more files, and file downloads. Every POST helper builds a RequestBody and
 * hands it to the private post, and every upload part comes from addFile, so content types are
 * guessed the same way everywhere. Each call runs synchronously on the calling thread; apart from
 * downloadFileTo, the Response goes back to the caller with its body unread.
 */
package com.milera.iasnative.net;

import com.milera.iasnative.Config;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class HttpUtils2 {
    // 共用一个client; 代理走JVM的 http.proxyHost/http.proxyPort (默认ProxySelector)
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Blocks until the response arrives; a non-2xx status is returned, not thrown, and only
     * network failures raise IOException.
     */
    public static Response get(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        return client.newCall(request).execute();
    }

    public static Response postJson(String url, String json) throws IOException {
        return post(url, RequestBody.create(JSON, json));
    }

    /** 表单提交, params的每个key为一个表单字段, 值为其文本(JSON对象即JSON文本) */
    public static Response postForm(String url, JSONObject params) throws IOException {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // toString turns nested JSON objects or arrays into their JSON text and numbers into
            // decimal text, so {"eid":501,"info":{"a":1}} posts eid=501 and info={"a":1}.
            builder.add(key, params.get(key).toString());
        }
        return post(url, builder.build());
    }

    /** multipart/form-data 上传一张图片, 字段名 file */
    public static Response uploadImage(String url, String path) throws IOException {
        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
        addFile(builder, new File(path));
        return post(url, builder.build());
    }

    /** 同uploadImage, 另带表单字段 from */
    public static Response uploadImageWithFrom(String url, String path, String from) throws IOException {
        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
        addFile(builder, new File(path));
        builder.addFormDataPart("from", from);
        return post(url, builder.build());
    }

    /** 多个文件, 每个一个 file 字段, 另带识别器版本号 versionNO */
    public static Response uploadFiles(String url, File[] files, int versionNO) throws IOException {
        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
        for (File file : files) {
            addFile(builder, file);
        }
        // versionNO is added after all the file parts, as a plain text field.
        builder.addFormDataPart("versionNO", String.valueOf(versionNO));
        return post(url, builder.build());
    }

    public static Response uploadFileList(String url, List<File> files, int versionNO) throws IOException {
        // Converting to an array lets both upload forms share one body builder; an empty list
        // sends only versionNO.
        return uploadFiles(url, files.toArray(new File[files.size()]), versionNO);
    }

    /** 下载到临时目录, 返回本地路径 */
    public static String downloadFile(String url) throws IOException {
        return downloadFileTo(url, Config.tempDir);
    }

    /** 下载到目录dir下(文件名取url的最后一段), 返回本地路径 */
    public static String downloadFileTo(String url, String dir) throws IOException {
        Response response = get(url);
        // The body is closed before throwing so the connection is released, and no file is written
        // for a failed status.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("下载失败: " + response.code() + " " + url);
        }
        File folder = new File(dir);
        if (!folder.exists()) {
            // mkdirs also creates any missing parent folders.
            folder.mkdirs();
        }
        // The local name is the last segment of the URL path, with any query ignored: a path
        // /cards/8001.jpg?x=1 saves as dir/8001.jpg, and REPLACE_EXISTING below lets a repeat
        // download overwrite it.
        File file = new File(folder, new File(new URL(url).getPath()).getName());
        InputStream in = response.body().byteStream();
        try {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
        return file.getPath();
    }

    private static Response post(String url, RequestBody body) throws IOException {
        Request request = new Request.Builder().url(url).post(body).build();
        return client.newCall(request).execute();
    }

    private static void addFile(MultipartBuilder builder, File file) {
        // guessContentTypeFromName maps an extension such as .jpg to image/jpeg; an unknown
        // extension falls back to application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (type == null) {
            type = "application/octet-stream";
        }
        // Every part uses the field name file and the file's own name; the server tells several
        // files apart only by that name.
        builder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(type), file));
    }
}
