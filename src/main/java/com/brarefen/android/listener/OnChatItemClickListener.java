/*
 * Callbacks for text, face or photo taps on a chat item, by position.
 */
package com.brarefen.android.listener;

public interface OnChatItemClickListener {

	public void onTextClick(int position);

	public void onFaceClick(int position);
	
	public void onPhotoClick(int position);

}
