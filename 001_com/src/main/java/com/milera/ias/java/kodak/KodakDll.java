package com.milera.ias.java.kodak;

import com.sun.jna.Callback;
import com.sun.jna.Library;

public interface KodakDll extends Library {

    public interface FileCallback extends Callback {
        void callback(int index, String path);
    }

    public interface EndCallback extends Callback {
        void callback();
    }

    public interface ErrorCallback extends Callback {
        void callback(int code);
    }

    /**
     * 返回扫描仪列表
     */
    public String Init(FileCallback fileCallback, EndCallback endCallback, ErrorCallback errorCallback);

    /**
     * 扫描
     * @param scanPath 扫描的文件保存路径
     * @param sizeType 纸张尺寸
     * @param duplex 单双面
     * @param resolution 分辨率
     * @param index 索引
     * @param color 色彩模式
     * @param light 亮度
     * @param quality 图像质量
     */
    public int Scan(String scanPath, int sizeType, int duplex, int resolution, int index, int color, int light, int quality);
}
