/*
 * Single callback signalling that more items should be loaded.
 */
package com.brarefen.android.listener;

public interface OnLoadMoreListener {
	
	public void onLoadMore();
}
