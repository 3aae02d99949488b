package com.ralrovan.api.common.dto.view;

/**
 * 发送消息的结果。
 * 调用方只判断是否成功，不读取其中任何字段。
 */
public class FromMessageView {
}
