/*
 * Holds a task status code and message, plus an output path that starts null.
 */
package com.milera.iasnative.entity;

/**
 * 评测结果
 */

public class CardResult {

    //任务状态
    public int status = 0;
    public String path = null;
    public String msg = "";

    public CardResult(int status, String msg) {
        this.status = status;
        this.msg = msg;
    }
}
