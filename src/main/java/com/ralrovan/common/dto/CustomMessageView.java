/*
 * Wraps a pushed message body of type T in a single data field, which stays null until set.
 */
package com.ralrovan.common.dto;

/**
 * 推送的自定义消息，data 为消息体
 */
public class CustomMessageView<T> {

    /**
     * 消息体
     */
    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
