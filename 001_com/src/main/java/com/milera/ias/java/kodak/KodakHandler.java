/*
 * Handles scanner actions, matched by suffix, and turns the native library's asynchronous
 * callbacks into results that a client polls for. The static results queue is shared by the
 * callback classes, the scan worker thread and getResult. scanPage clears the queue and starts a
 * background scan, the callbacks and the worker append status objects, and getResult drains them.
 * Queued statuses are 0 for a saved file, 1 for scan end, 2 for an error with a code, 3 when the
 * Scan call returns and 4 for an uncaught throwable in the worker.
 */
package com.milera.ias.java.kodak;

import com.milera.iasnative.Config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class KodakHandler {

    /**
     * The callback objects are held in static fields so they stay reachable while the native
     * library may still call them. JNA cannot invoke a callback whose Java object has been garbage
     * collected.
     */
    static KodakDll.FileCallback fileCallback = new FileResultCallback();
    static KodakDll.EndCallback endCallback = new ScanEndCallback();
    static KodakDll.ErrorCallback errorCallback = new ScanErrorCallback();

    // 扫描回调线程添加结果, getResult请求取走, 需线程安全
    static ConcurrentLinkedQueue<JSONObject> results = new ConcurrentLinkedQueue<>();

    public static JSONObject handleAction(String action, Map<String, String> parms) {
        JSONObject rootJson = new JSONObject();
        rootJson.put("status", 0);

        // Because of suffix matching, any action ending in init lands here, whatever comes before
        // it.
        if(action.endsWith("init") ) {
            try {
                String ssk = parms.get("ssk");
                String host = parms.get("host");
                Kodak kodak = Kodak.getInstance();
                kodak.endScan();
                // data carries init's string unchanged. It is the scanner list with auth flags,
                // "[]" after a failed authorization request, or the library's raw answer when no
                // scanner was found.
                String ret = kodak.init(fileCallback, endCallback, errorCallback, host,ssk);
                rootJson.put("data", ret);
            } catch (Exception e){
                rootJson.put("status", -1);
                rootJson.put("msg", "初始化异常");
            }
            // Installs a handler on the thread serving this request. The handler appends the
            // message of any uncaught throwable to applog.txt in the temp directory.
            Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    String fileName = Config.tempDir + "applog.txt";
                    String msg = "出现异常了:\n" + e.getMessage();
                    BufferedWriter bw = null;
                    try {
                        File file = new File(fileName);
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        bw = new BufferedWriter(new OutputStreamWriter(
                                new FileOutputStream(fileName, true)));
                        bw.write(msg + "\r\n");
                        bw.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            return rootJson;
        }

        if(action.endsWith("scanPage")){
            // All eight numeric parameters are required. A missing or non-numeric one makes the
            // parse throw out of handleAction.
            final int sizeType = Integer.parseInt(parms.get("sizeType"));
            final int duplex = Integer.parseInt(parms.get("duplex"));
            final int resolution = Integer.parseInt(parms.get("resolution"));
            final int index = Integer.parseInt(parms.get("index"));
            final int color = Integer.parseInt(parms.get("color"));
            final int light = Integer.parseInt(parms.get("light"));
            final int quality = Integer.parseInt(parms.get("quality"));
            final long limitSize = Long.parseLong(parms.get("limitSize"));

            final String ssk = parms.get("ssk");
            final String host = parms.get("host");

            // limitSize is compared with usable bytes, and a value of 0 or less turns the check
            // off. Example: limitSize 104857600 with 50 MB free returns data 1, and no scan
            // starts.
            if(limitSize > 0 && new File(Config.tempDir).getUsableSpace() <= limitSize){
                rootJson.put("data", 1);
                return rootJson;
            }

            Kodak kodak = Kodak.getInstance();
            if(!kodak.isConnect()){
                // Makes up to two init attempts, each failure followed by a 200 ms pause. An
                // absent scanner therefore costs about 400 ms before data 3 is returned.
                for(int i = 0; i < 2; ++i){
                    kodak.init(fileCallback, endCallback, errorCallback, host, ssk);
                    if(kodak.isConnect()){
                        break;
                    }else{
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if(!kodak.isConnect()){
                rootJson.put("data", 3);//连接失败
                return rootJson;
            }

            if(!kodak.auth){
                rootJson.put("data", 2);//授权失败
                return rootJson;
            }

            // data 0 means the scan was started. Clearing the queue first keeps results from an
            // earlier scan out of this scan's getResult replies.
            rootJson.put("data", 0);
            results.clear();

            // The scan runs on its own thread so this request answers at once; progress is read
            // back through getResult.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    Kodak kodak = Kodak.getInstance();
                    try {
                        // The connection is checked again on the worker. If init still fails,
                        // status 2 with code 17 is queued and no scan runs.
                        if(!kodak.isConnect()){
                            kodak.init(fileCallback, endCallback, errorCallback, host, ssk);
                            if(!kodak.isConnect()){
                                JSONObject result = new JSONObject();
                                result.put("status", 2);
                                result.put("code", 17);
                                results.add(result);
                                return;
                            }
                        }

                        System.out.println("light:"+ light);
                        kodak.scan(sizeType, duplex, resolution, index, color, light, quality);

                        // Status 3 is queued once scan returns, separately from the 0, 1 and 2
                        // results that the callbacks add.
                        JSONObject result = new JSONObject();
                        result.put("status", 3);
                        results.add(result);

                    } catch (Exception e) {
                        e.printStackTrace();
                        JSONObject result = new JSONObject();
                        result.put("status", 2);
                        result.put("code", -1);
                        results.add(result);
                    }
                }
            });
            // Errors are not covered by the catch above; they reach this handler and are queued as
            // status 4 with their message.
            t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, final Throwable e) {
                    JSONObject result = new JSONObject();
                    result.put("status", 4);
                    result.put("msg", e.getMessage());
                    results.add(result);
                    System.out.println("检测到扫描线程异常");
                }
            });
            t.start();

            return rootJson;
        }

        if(action.endsWith("getResult")){
            JSONArray resultsArr = new JSONArray();
            JSONObject result;
            // poll removes each result, so each result is returned by one getResult call only; an
            // empty queue gives an empty array.
            while((result = results.poll()) != null){
                resultsArr.put(result);
            }
            rootJson.put("data", resultsArr);
            return rootJson;
        }

        if(action.endsWith("endScan")){
            Kodak.getInstance().endScan();
            return rootJson;
        }

        // An unknown suffix gets status 406 inside the JSON.
        rootJson.put("status", 406);
        rootJson.put("msg", "invalid action " + action);
        return rootJson;
    }

}
