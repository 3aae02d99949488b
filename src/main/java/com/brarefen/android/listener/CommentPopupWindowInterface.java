/*
 * Callback for toggling a comment popup relative to the given view.
 */
package com.brarefen.android.listener;

import android.view.View;

public interface CommentPopupWindowInterface {
	
	public void toggle(View view);
}
