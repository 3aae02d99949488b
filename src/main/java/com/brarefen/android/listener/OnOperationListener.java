/*
 * Callbacks from an input panel: send text, pick a face, an emoji or a function index, or
 * backspace with an emoji bean.
 */
package com.brarefen.android.listener;

import com.brarefen.android.dto.Emojicon;
import com.brarefen.android.dto.Faceicon;

public interface OnOperationListener {

	void send(String content);

	void selectedFace(Faceicon face);

	void selectedFunction(int index);

	void selectedEmoji(Emojicon bean);

	void selectedBackSpace(Emojicon bean);

}
