/*
 * Lists the picker's emoji and deletes input text one code point at a time.
 */
package com.brarefen.android.util;

import android.text.Editable;
import android.widget.EditText;

import com.brarefen.android.dto.Emojicon;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情规则：表情面板显示的 emoji，以及输入框的退格
 */
public class DisplayRules {

	// Unicode "Emoticons" 区段 U+1F600 到 U+1F64F
	private static final int FIRST_EMOJI = 0x1F600;
	private static final int LAST_EMOJI = 0x1F64F;

	/**
	 * Built once by getAll under the class lock as 80 code points. Every call returns the same
	 * list, so one caller's changes reach all callers.
	 */
	private static List<Emojicon> emojicons;

	/**
	 * 表情面板显示的全部 emoji
	 */
	public static synchronized List<Emojicon> getAll() {
		if (emojicons == null) {
			emojicons = new ArrayList<Emojicon>();
			for (int codePoint = FIRST_EMOJI; codePoint <= LAST_EMOJI; codePoint++) {
				emojicons.add(new Emojicon(new String(Character.toChars(codePoint))));
			}
		}
		return emojicons;
	}

	/**
	 * 删除输入框光标前的一个字符（emoji 整个删除）；有选中文字时删除选中的文字。
	 */
	public static void backspace(EditText editText) {
		if (editText == null) {
			return;
		}
		Editable text = editText.getText();
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		// A negative selection means none is set, so deletion acts at the end of the text.
		if (start < 0 || end < 0) {
			start = text.length();
			end = start;
		}
		if (start != end) {
			// start can exceed end when the text was selected backwards, hence min and max.
			text.delete(Math.min(start, end), Math.max(start, end));
			return;
		}
		if (end == 0) {
			return;
		}
		// 面板中的 emoji 都是一个码点（两个 char），按码点删除即可删除整个 emoji
		int length = Character.charCount(Character.codePointBefore(text, end));
		// Example: "a" plus one emoji has length 3; deleting from 1 to 3 leaves "a".
		text.delete(end - length, end);
	}
}
