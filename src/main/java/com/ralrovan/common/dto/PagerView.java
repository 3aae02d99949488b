package com.ralrovan.common.dto;

/**
 * 分页信息。
 * 调用方目前不读取其中任何字段，分页由请求参数 page/pageSize 或 time 游标完成。
 */
public class PagerView {
}
