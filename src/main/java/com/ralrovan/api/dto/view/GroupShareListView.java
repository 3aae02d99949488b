package com.ralrovan.api.dto.view;

/**
 * 无约团共享列表
 */
public class GroupShareListView {
}
