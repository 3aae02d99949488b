/*
 * A horizontal bar inflated from a layout with a text field and a send button. Tapping send hands
 * the current text to the registered listener and then clears the field.
 */
package com.brarefen.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brarefen.android.R;
import com.brarefen.android.listener.OnSendListener;

/**
 * 评论输入框：文字输入和发送按钮，发送时把文字交给 OnSendListener 并清空输入框
 */
public class CommentKeyboard extends LinearLayout {

	private EditText editText;
	private OnSendListener onSendListener;

	public CommentKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.comment_keyboard, this, true);
		editText = (EditText) findViewById(R.id.et_comment);
		findViewById(R.id.btn_comment_send).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a listener the text is neither passed on nor cleared, so it stays for a
				// later tap. Empty text is still sent.
				if (onSendListener != null) {
					onSendListener.send(editText.getText().toString());
					editText.setText("");
				}
			}
		});
	}

	public void setOnSendListener(OnSendListener onSendListener) {
		this.onSendListener = onSendListener;
	}
}
