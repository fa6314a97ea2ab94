/*
 * Wraps the native scanner library in a lazily created singleton; the library is loaded through
 * JNA from a path that depends on the platform. init registers three callbacks with the library's
 * Init. When Init reports at least one scanner, init marks the scanner connected and checks the
 * first scanner's serial number with a remote authorization endpoint, recording the outcome in
 * auth and in the returned JSON. scan prepares an output folder and starts a native scan. Callers
 * run init and check isConnect and auth before calling scan, as KodakHandler does.
 */
package com.milera.ias.java.kodak;

import com.squareup.okhttp.Response;
import com.sun.jna.Native;
import com.milera.iasnative.Config;
import com.milera.iasnative.net.HttpUtils2;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class Kodak{

    private KodakDll kodakDll;

    private static Kodak instance;

    private boolean isConnect = false;

    public boolean auth = false;//序列号授权是否通过

    /**
     * The library is loaded in the constructor. If JNA cannot load it, the constructor throws,
     * instance stays null, and the next getInstance call tries again.
     */
    private Kodak() {
        String libPath = loadLibrary("kodak");
        kodakDll = Native.loadLibrary(libPath, KodakDll.class);
    }

    public static synchronized Kodak getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new Kodak();
        return instance;
    }

    public boolean isConnect(){
        return isConnect;
    }

    public synchronized String init(final KodakDll.FileCallback fileCallback, KodakDll.EndCallback endCallback, KodakDll.ErrorCallback errorCallback, String host, String ssk) {
        final String ret = kodakDll.Init(fileCallback, endCallback, errorCallback);
        System.out.println("kodakDll init over:" + ret);

        // A length greater than 2 excludes null, an empty string and the empty list "[]", so only
        // a non-empty scanner list counts as connected.
        if(ret != null && ret.length() > 2){
            isConnect = true;
            // Parsing happens outside the try below. A reply that is not a JSON array, or one that
            // lacks "Serial", therefore throws to the caller with isConnect already true.
            JSONArray rootJson = new JSONArray(ret);
            JSONObject infoJson = rootJson.getJSONObject(0);
            String serialNo = infoJson.getString("Serial");

            final String surl = host + "/index.php?r=dsapi/scan/serialNoAuth";
            final StringBuilder urlBuilder = new StringBuilder(surl);
            urlBuilder.append("&").append("app=").append("phone.scanexam");
            urlBuilder.append("&").append("ssk=").append(ssk);
            urlBuilder.append("&").append("serialNo=").append(serialNo);
            System.out.println(urlBuilder);
            try {
                Response resp = HttpUtils2.get(urlBuilder.toString());
                // On an HTTP failure or any exception, "[]" is returned instead of the scanner
                // list, and auth keeps its previous value.
                if(!resp.isSuccessful()) {
                    return "[]";
                }
                JSONObject authJson = new JSONObject(resp.body().string());
                System.out.println(authJson);
                // An endpoint status of 0 means authorized: the scanner entry gets auth 0 and the
                // auth flag becomes true. Any other status gives auth 1.
                if(authJson.getInt("status") == 0){
                    infoJson.put("auth", 0);
                    auth = true;
                }else {
                    infoJson.put("auth", 1);
                }

                return rootJson.toString();
            } catch (Exception e){
                e.printStackTrace();
            }
            return "[]";
        }

        return ret;
    }

    public void scan(int sizeType, int duplex, int resolution, int index, int color, int light, int quality) {
        // Config.tempDir is joined without a separator, so it is expected to end with one.
        String scanPath = Config.tempDir + "scanImg";
        File dir = new File(scanPath);
        if(!dir.exists()){
            dir.mkdirs();
        }
        // Quality is clamped to 0..4; for example, 7 becomes 4 and -2 becomes 0.
        if (quality < 0) {
            quality = 0;
        }
        if (quality > 4) {
            quality = 4;
        }
        // The int that Scan returns is not used; files, completion and errors are reported through
        // the callbacks passed to Init.
        kodakDll.Scan(scanPath, sizeType, duplex, resolution, index, color, light, quality);
    }

    public synchronized void endScan(){

    }

    /**
     * Builds the library path from user.dir, adding build when Config is loaded from a class
     * directory rather than a jar. Example: jar run on 64-bit Windows, user.dir C:\app, no
     * C:\app\nativeLib/win/kodak.dll, so the result is C:\app\nativeLib/win/x64/kodak.dll. Any OS
     * name not starting with mac or win gets the Linux .so path.
     */
    public static String loadLibrary(String libName) {

        String path = com.milera.iasnative.Config.class.getResource("Config.class").toString();
        System.out.println("classPath=" + path);

        String userDir = System.getProperty("user.dir");
        System.out.println("user.dir=" + userDir);

        if (!path.startsWith("jar:")) {//classes目录中运行时, 库在 user.dir/build/nativeLib 下, 同 NativeLibLoader
            userDir = userDir + File.separator + "build";
        }
        String os = System.getProperties().getProperty("os.name").toLowerCase();
        System.out.println("os=" + os);
        String libPath = "";
        String directory = userDir;
        if(!userDir.endsWith(File.separator)){
            directory = userDir + File.separator;
        }

        if(os.startsWith("mac")){//Mac
            libPath = directory + "nativeLib/mac/lib" + libName + ".dylib";
        }else if(os.startsWith("win")){//Windows
            String arch = System.getProperty("os.arch").toLowerCase();
            System.out.println("arch=" + arch);
            libPath = directory + "nativeLib/win/" + libName + ".dll";
            File winLibFile = new File(libPath);
            if(!winLibFile.exists()) {
                if (arch.contains("64")) {
                    libPath = directory + "nativeLib/win/x64/" + libName + ".dll";
                } else {
                    libPath = directory + "nativeLib/win/x86/" + libName + ".dll";
                }
            }
        }else{ //Linux
            libPath = directory + "nativeLib/linux/lib" + libName + ".so";
        }
        System.out.println(libPath);

        return libPath;
    }

}
