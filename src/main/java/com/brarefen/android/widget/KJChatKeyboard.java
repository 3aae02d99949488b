/*
 * A vertical chat input built from a layout with a text field, a send button and three toggle
 * buttons. Each toggle opens one of three panels: an emoji grid, an image-face grid or a function
 * area with gallery and camera entries. Every action is reported through the single
 * OnOperationListener; clicks made before one is set are dropped, although send still clears the
 * text. togglePanel and hideLayout keep at most one panel visible, and touching the text field
 * hides them so the soft keyboard can show. The face grid stays empty until setFaceData fills
 * faceicons from folders.
 */
package com.brarefen.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brarefen.android.R;
import com.brarefen.android.dto.Emojicon;
import com.brarefen.android.dto.Faceicon;
import com.brarefen.android.listener.OnOperationListener;
import com.brarefen.android.util.DisplayRules;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天输入框：文字输入、发送按钮、emoji 面板、图片表情面板、功能面板（0 相册，1 拍照）
 */
public class KJChatKeyboard extends LinearLayout {

	// 功能面板的序号，传给 OnOperationListener.selectedFunction
	public static final int FUNCTION_GALLERY = 0;
	public static final int FUNCTION_CAMERA = 1;

	// emoji 面板最后一格的退格键
	private static final String BACKSPACE = "\u232B";

	private EditText editText;
	/**
	 * Kept as a field, unlike the other buttons, because setFaceData shows or hides it.
	 */
	private View faceBtn;
	private GridView emojiPanel;
	private GridView facePanel;
	private View functionPanel;

	/**
	 * Null until setOnOperationListener is called; every callback site checks for null before
	 * using it.
	 */
	private OnOperationListener listener;

	/**
	 * Filled once in initEmojiPanel and not reloaded afterwards.
	 */
	private List<Emojicon> emojicons;
	/**
	 * Replaced in place by setFaceData. The face adapter reads this same list, so changes must go
	 * through setFaceData, which notifies the adapter.
	 */
	private List<Faceicon> faceicons = new ArrayList<Faceicon>();
	private BaseAdapter faceAdapter;

	public KJChatKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.chat_keyboard, this, true);

		editText = (EditText) findViewById(R.id.chat_keyboard_edit);
		faceBtn = findViewById(R.id.chat_keyboard_btn_face);
		emojiPanel = (GridView) findViewById(R.id.chat_keyboard_panel_emoji);
		facePanel = (GridView) findViewById(R.id.chat_keyboard_panel_face);
		functionPanel = findViewById(R.id.chat_keyboard_panel_function);

		editText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 点输入框时收起面板，让软键盘出来
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideLayout();
				}
				// Returning false leaves the touch to the EditText, so it still takes focus and
				// places the cursor.
				return false;
			}
		});
		findViewById(R.id.chat_keyboard_btn_send).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.send(editText.getText().toString());
				}
				// The field is cleared even with no listener, so text typed before a listener is
				// set is lost on send.
				editText.setText("");
			}
		});
		findViewById(R.id.chat_keyboard_btn_emoji).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePanel(emojiPanel);
			}
		});
		faceBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePanel(facePanel);
			}
		});
		findViewById(R.id.chat_keyboard_btn_more).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePanel(functionPanel);
			}
		});
		findViewById(R.id.chat_keyboard_function_gallery).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The function panel is closed before the listener runs, so the keyboard is
				// already collapsed when the listener acts.
				hideLayout();
				if (listener != null) {
					listener.selectedFunction(FUNCTION_GALLERY);
				}
			}
		});
		findViewById(R.id.chat_keyboard_function_camera).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideLayout();
				if (listener != null) {
					listener.selectedFunction(FUNCTION_CAMERA);
				}
			}
		});

		// Both panels are set up here because setFaceData calls notifyDataSetChanged on
		// faceAdapter, which is null until initFacePanel runs.
		initEmojiPanel();
		initFacePanel();
	}

	private void initEmojiPanel() {
		// The emoji list comes from DisplayRules once, and the grid shows its items plus one
		// backspace cell.
		emojicons = DisplayRules.getAll();
		emojiPanel.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// 最后一格是退格键
				return emojicons.size() + 1;
			}

			@Override
			public Object getItem(int position) {
				// The backspace cell has no item. With 20 emoji, positions 0 to 19 return emoji
				// and position 20 returns null.
				return position < emojicons.size() ? emojicons.get(position) : null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The grid recycles cells. A new TextView is built only when none is passed in,
				// and only its text is reset for each position.
				TextView cell = (TextView) convertView;
				if (cell == null) {
					cell = new TextView(getContext());
					cell.setGravity(Gravity.CENTER);
					cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
					// The 44dp height is converted to pixels by dp, so rows keep the same physical
					// height on every screen density.
					cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
				}
				cell.setText(position < emojicons.size() ? emojicons.get(position).getValue() : BACKSPACE);
				return cell;
			}
		});
		emojiPanel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener == null) {
					return;
				}
				// With n emoji, positions below n report an emoji and position n, the last cell,
				// reports a backspace.
				if (position < emojicons.size()) {
					listener.selectedEmoji(emojicons.get(position));
				} else {
					// 退格键没有对应的 emoji
					listener.selectedBackSpace(null);
				}
			}
		});
	}

	private void initFacePanel() {
		faceAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				// There is no extra cell here: the count equals the number of files setFaceData
				// found, which is zero until it is called.
				return faceicons.size();
			}

			@Override
			public Object getItem(int position) {
				return faceicons.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView cell = (ImageView) convertView;
				if (cell == null) {
					cell = new ImageView(getContext());
					cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
					cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));
				}
				ImageLoader.getInstance().displayImage("file://" + faceicons.get(position).getPath(), cell);
				return cell;
			}
		};
		facePanel.setAdapter(faceAdapter);
		facePanel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					// The position indexes faceicons directly, which lines up because this adapter
					// adds no extra cells.
					listener.selectedFace(faceicons.get(position));
				}
			}
		});
	}

	private int dp(int value) {
		// Converts dp to pixels using the display density and truncates the result, so 44dp at
		// density 2.0 gives 88 and 64dp at 1.5 gives 96.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	// 显示指定面板（收起软键盘和其它面板）；该面板已显示时收起它
	private void togglePanel(View panel) {
		// Visibility is read before hideLayout, because hideLayout sets every panel to GONE and
		// the check would then always be true.
		boolean show = panel.getVisibility() != View.VISIBLE;
		hideLayout();
		if (show) {
			// The soft keyboard is hidden only when a panel opens; closing a panel leaves the
			// keyboard as it is.
			hideKeyboard(getContext());
			panel.setVisibility(View.VISIBLE);
		}
	}

	public void setOnOperationListener(OnOperationListener listener) {
		this.listener = listener;
	}

	/**
	 * The keyboard never changes the text for emoji or backspace clicks, it only reports them, so
	 * any such editing goes through this field.
	 */
	public EditText getEditTextBox() {
		return editText;
	}

	/**
	 * 设置图片表情：每个目录中的图片文件（不含隐藏文件）都是一个表情。没有表情时不显示表情按钮。
	 */
	public void setFaceData(List<String> faceCategory) {
		// The old list is cleared first, so each call replaces the faces instead of adding to
		// them. A null argument leaves no faces.
		faceicons.clear();
		if (faceCategory != null) {
			for (String folder : faceCategory) {
				// listFiles returns null for a path that is not a readable directory, and such a
				// folder is skipped.
				File[] files = new File(folder).listFiles();
				if (files == null) {
					continue;
				}
				for (File file : files) {
					// Subdirectories are not searched, and files keep whatever order listFiles
					// returns, which is not sorted.
					if (file.isFile() && !file.isHidden()) {
						faceicons.add(new Faceicon(file.getAbsolutePath()));
					}
				}
			}
		}
		// The adapter is notified before visibility changes, so an open grid matches the new list.
		faceAdapter.notifyDataSetChanged();
		if (faceicons.isEmpty()) {
			// With no faces the panel is hidden too, so an open face grid does not stay on screen
			// empty.
			facePanel.setVisibility(View.GONE);
			faceBtn.setVisibility(View.GONE);
		} else {
			faceBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 收起 emoji、图片表情和功能面板
	 */
	public void hideLayout() {
		emojiPanel.setVisibility(View.GONE);
		facePanel.setVisibility(View.GONE);
		functionPanel.setVisibility(View.GONE);
	}

	/**
	 * 是否有面板显示着
	 */
	public boolean isShow() {
		// Only panel visibility counts; an open soft keyboard does not make this true.
		return emojiPanel.getVisibility() == View.VISIBLE || facePanel.getVisibility() == View.VISIBLE
				|| functionPanel.getVisibility() == View.VISIBLE;
	}

	/**
	 * 收起软键盘
	 */
	public void hideKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Uses the text field's window token. Flag 0 hides the keyboard whether it was opened
			// explicitly or implicitly.
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}
}
