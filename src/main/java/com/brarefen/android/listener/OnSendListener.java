/*
 * Single callback that receives comment text to send.
 */
package com.brarefen.android.listener;

public interface OnSendListener {

	void send(String commentText);

}
