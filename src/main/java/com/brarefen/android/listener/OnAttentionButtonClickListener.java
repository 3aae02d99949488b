/*
 * Callbacks to add or remove attention for a follower id.
 */
package com.brarefen.android.listener;

public interface OnAttentionButtonClickListener {
	
	public void onAddAttention(int followerId);
	
	public void onRemoveAttention(int followerId);

}
