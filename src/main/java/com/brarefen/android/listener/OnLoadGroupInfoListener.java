/*
 * Callback asking the implementer to show info for a group id.
 */
package com.brarefen.android.listener;

public interface OnLoadGroupInfoListener {
	
	public void showGroupInfo(Integer groupId);

}
