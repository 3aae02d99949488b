/*
 * Callback to show a user's info for an id and a view.
 */
package com.brarefen.android.listener;

import android.view.View;

public interface OnLoadUserInfoListener {
	
	public void showUserInfo(Integer userId, View view);

}
