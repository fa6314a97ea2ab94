/*
 * Runs a local NanoHTTPD service that starts listening as soon as it is constructed and answers
 * every request with a JSON body. Each request is routed by its "r" parameter. exitJar and
 * clearAndExit end the process after replying. Actions beginning with camera, card or scanner go
 * to their handlers, and anything else gets status 406. POST bodies are parsed before routing, and
 * a "callback" parameter that looks like a function name turns the reply into JSONP.
 */
package com.milera.ias.java.http;

import com.milera.ias.java.CameraHandler;
import com.milera.ias.java.CardHandler;
import com.milera.ias.java.kodak.KodakHandler;
import com.milera.ias.java.util.FileUtils;
import com.milera.iasnative.Config;
import com.milera.iasnative.impl.NativeLibLoader;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.json.JSONObject;
import org.opencv.core.Core;

public class HttpServer extends NanoHTTPD {

    public HttpServer(int port) {
        super(port);
        try {
            // Sets a socket read timeout of 5000 ms. Daemon false makes the listener a normal
            // thread, so the JVM keeps running after main returns.
            super.start(5000, false);
        } catch (IOException e) {
            // 端口被占用等启动失败时抛出, 不当作已在监听
            throw new UncheckedIOException(e);
        }
        System.out.println("port = " + port );
        String osName = System.getProperties().getProperty("os.name").toLowerCase();
        System.out.println(osName);
    }

    public static void main(String[] args) {
        // This port is used when no argument is given; a non-numeric first argument makes parseInt
        // throw, and no server starts.
        int port = 8080;
        if(args != null &&  args.length > 0){
            String str = args[0];
            port = Integer.parseInt(str);
        }

        // The OpenCV native library is loaded before the server is created, so it is already in
        // place when the first request arrives.
        new NativeLibLoader().loadNativeLibrary(Core.NATIVE_LIBRARY_NAME);
        System.out.println(Config.tempDir);
        new HttpServer(port);
    }


    @Override
    public Response serve(IHTTPSession request) {
        System.out.println("serve----" + request.getMethod());
        System.out.println("serve----" + request.getUri());
        Map<String, String> parms = request.getParms();
        if(request.getMethod() == Method.POST) {
            try {
                // The body has to be parsed before "r" and "callback" are read below, otherwise
                // values sent only in a POST body would be missing.
                request.parseBody(parms);
            } catch (Exception e) {
                e.printStackTrace();
                // 请求体读取或解析失败, 不带着不全的参数继续处理
                JSONObject json = new JSONObject();
                json.put("status", 400);
                json.put("msg", "invalid body");
                return getResponse(json.toString(), parms.get("callback"));
            }
        }

        for(Map.Entry<String, String> e : parms.entrySet()){
            System.out.println(e.getKey() + ":" + e.getValue());
        }

        String action = parms.get("r");
        String callback = parms.get("callback");

        if(action == null){
            JSONObject json = new JSONObject();
            json.put("status", 406);
            json.put("msg", "invalid action");
            return getResponse(json.toString(), callback);
        }

        if(action.equals("exitJar")){
            JSONObject json = new JSONObject();
            json.put("status", 0);
            // Exit happens on a separate thread after an 80 ms pause, giving this method time to
            // return the status 0 reply first.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(80);
                        System.exit(0);
                    } catch (InterruptedException e) {
                    }
                }
            }).start();

            return getResponse(json.toString(), callback);
        }

        if(action.equals("clearAndExit")){
            JSONObject json = new JSONObject();
            json.put("status", 0);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The temp directory is cleared on the exit thread, so the reply does not wait
                    // for the deletion.
                    FileUtils.deleteFiles(Config.tempDir);
                    try {
                        // 与exitJar一样，等应答发出后再退出
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                    }
                    System.exit(0);
                }
            }).start();

            return getResponse(json.toString(), callback);
        }

        JSONObject json = null;
        // Routing is by prefix, and a handler that returns null still yields "{}" rather than an
        // empty body.
        if(action.startsWith("camera")) {
            json = CameraHandler.handlAction(action, parms);
            return getResponse(json == null ? new JSONObject().toString() : json.toString(), callback);

        }else if(action.startsWith("card")){
            json = CardHandler.handleAction(action, parms);
            return getResponse(json == null ? new JSONObject().toString() : json.toString(), callback);

        }else if(action.startsWith("scanner")) {
            json = KodakHandler.handleAction(action, parms);
            return getResponse(json == null ? new JSONObject().toString() : json.toString(), callback);
        }

        JSONObject json1 = new JSONObject();
        json1.put("status", 406);
        json1.put("msg", "invalid action " + action);
        return getResponse(json1.toString(), callback);
    }

    private Response getResponse(String ret, String callback){
        // 只有函数名形式的callback才包裹成JSONP, 否则直接返回JSON
        if(callback != null && callback.matches("[\\p{L}\\p{N}_$.]+")){
            ret = callback + "(" + ret + ")";
        }
        // newFixedLengthResponse answers HTTP 200, so codes such as 400 and 406 reach the client
        // only in the JSON status field. The CORS header lets pages from any origin read the
        // reply. Example: callback "cb" with ret {"status":0} sends cb({"status":0}).
        Response response = newFixedLengthResponse(ret);
        response.addHeader("Access-Control-Allow-Origin", "*");
        return response;
    }

}
