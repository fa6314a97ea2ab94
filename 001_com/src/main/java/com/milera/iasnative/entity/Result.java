/*
 * Holds a task status and message, copied into resultJson with a fixed versionNO, plus an optional
 * Exam.
 */
package com.milera.iasnative.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评测结果
 */

public class Result {

    //任务状态
    public int status;
    public String msg = "";
    public JSONObject resultJson = new JSONObject();
    public Exam exam;

    public Result(int status, String msg) {
        this.status = status;
        this.msg = msg;
        try {
            resultJson.put("status", status);
            resultJson.put("msg", msg);
            resultJson.put("versionNO", 101351);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
