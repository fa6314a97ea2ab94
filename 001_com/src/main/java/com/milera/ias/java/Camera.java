/*
 * Wraps a native capture library, loaded through JNA, behind one shared instance. Init starts a
 * background thread that runs the native init call and sets the connection flag; the thread clears
 * the flag when that call returns. Show, hide, takePicture and close work only while the flag is
 * set, and otherwise return -1 or null. Status and device-name queries go straight to the native
 * device state. The library path depends on the OS name, the CPU architecture and whether the
 * classes run from a jar.
 */
package com.milera.ias.java;

import com.sun.jna.Native;
import com.milera.ias.java.http.HttpServer;

import java.io.File;

public class Camera {
    JNATestDll instanceDll;
    boolean isConnect=false;
    private static Camera instance;
    private Camera() {
        // The path comes from loadLibrary with the base name gpy, for example
        // nativeLib/win/x64/gpy.dll on 64-bit Windows.
        instanceDll = Native.loadLibrary(loadLibrary("gpy"), JNATestDll.class);
    }
    public static synchronized Camera getInstance() {
        if (instance != null) return instance;
        instance = new Camera();
        return instance;
    }
    public int initCamare() {
        // When already connected, only the device state is checked again, and no second thread is
        // started.
        if (isConnect) {
            if (checkStatus() == -1) {
                return -1;
            }
            return 0;
        } else {
            // Set before the thread starts, so the other methods already treat the device as
            // connected while the native init runs.
            isConnect = true;
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    instanceDll.InitGPY();
                    isConnect=false;
                    System.out.println("窗口线程关闭成功");
                }
            });
            mThread.start();
            
            if (checkStatus() == -1) {
                return -1;
            }
            return 0;
        }
    }

    private Thread mThread;

    public boolean isConnect(){
        return isConnect;
    }
    public String getDeviceName() {
        String deviceName = "";
        if (checkStatus() != -1) {
            deviceName = instanceDll.GetFriendlyName(1, 0);
        }
        return deviceName;
    }

    public String takePicture() {
        if (isConnect) {
            String path = instanceDll.SaveIMG();
            // A relative result is rebased on user.dir: ./img/a.jpg with user.dir /home/u becomes
            // /home/u/img/a.jpg, because the +2 skips the dot and the separator.
            if(path.startsWith(".")){
                String userDir = System.getProperty("user.dir");
                String beginStrg = "."+File.separator;
                String baseDir = userDir.endsWith(File.separator)?userDir:userDir+File.separator;
                path = baseDir + path.substring(path.indexOf(beginStrg)+2);
            }

            return new File(path).getAbsolutePath();
        } else {
            return null;
        }

    }

    public int show() {
        if (isConnect) {
            return instanceDll.Show();
        } else {
            return -1;
        }
    }

    public int hide() {
        if (isConnect) {
            return instanceDll.Hide();
        } else {
            return -1;
        }

    }

    public int close() {
        if (isConnect) {
            // Cleared first, so the other methods refuse work while the native close and the
            // thread interrupt run.
            isConnect=false;
            instanceDll.Close();
            mThread.interrupt();
            System.out.println("尝试关闭窗口线程");
            mThread=null;
            return 0;
        } else {
            return -1;
        }
    }

    public int checkStatus() {
        return instanceDll.DevState();
    }
    /**
     * Returns a platform-specific library file under user.dir/nativeLib inside a jar, and under
     * user.dir/build/nativeLib outside one.
     */
    public static  String loadLibrary(String libName) {
        String classPath = HttpServer.class.getResource("HttpServer.class").toString();
        System.out.println("classPath=" + classPath);
        String userPath = System.getProperty("user.dir");
        System.out.println("user.dir=" + userPath);
        if (!classPath.startsWith("jar:")) {//classes目录中运行时, 库在 user.dir/build/nativeLib 下, 同 NativeLibLoader
            userPath = userPath + File.separator + "build";
        }
        String os = System.getProperties().getProperty("os.name").toLowerCase();
        System.out.println("os=" + os);

        String baseDir = userPath.endsWith(File.separator)?userPath:userPath + File.separator;
        if (os.startsWith("mac")) {
            userPath = baseDir+"nativeLib/mac/lib"+libName+".dylib";
        } else if (os.startsWith("win")) {
            String arch = System.getProperty("os.arch").toLowerCase();
            System.out.println("arch=" + arch);
           // Any architecture name containing 64, such as amd64, picks the x64 folder; all others
           // use x86.
           if(arch.contains("64")){
               userPath = baseDir+"nativeLib/win/x64/"+libName+".dll";
           }else{
               userPath = baseDir+"nativeLib/win/x86/"+libName+".dll";
           }
        } else {
            userPath = baseDir+"nativeLib/linux/lib"+libName+".so";
        }
        System.out.println(userPath);
        return userPath;
    }
}
