/*
 * Wraps any response payload of type T with a success flag and a message. Because success is a
 * primitive boolean, it reads false until setSuccess(true) runs, so a View built without that call
 * reports failure.
 */
package com.ralrovan.common.dto;

/**
 * 接口返回结果的统一封装：success 表示是否成功，msg 为提示信息，data 为返回数据
 */
public class View<T> {

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 提示信息（失败时显示给用户）
     */
    private String msg;

    /**
     * 返回数据
     */
    private T data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
