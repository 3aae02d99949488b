/*
 * Shows a one-to-one chat list that grows as messages arrive by broadcast while the screen exists.
 * The receiver is registered at the end of onCreate and unregistered in onDestroy, and it listens
 * for one app-defined action. Each broadcast's "message" extra is parsed into a message view, and
 * its data is appended to the list adapter. The list then scrolls to the newest row. The Enter key
 * and the send button both go through sendChatMessage. A static flag records whether the screen is
 * between onResume and onPause.
 */
package com.brarefen.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrovan.common.dto.CustomMessageView;
import com.ralrovan.common.dto.view.FriendChatMessageView;
import com.brarefen.android.R;
import com.brarefen.android.adapter.FriendChatArrayAdapter;
import com.brarefen.android.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

public class FriendChatActivity extends Activity {
	private static final String TAG = "FriendChatActivity";
	/**
	 * Static so other code can check it without a reference to the activity. It is true only
	 * between onResume and onPause.
	 */
	public static boolean isForeground = false;

	private Button sendBtn;
	private EditText chatText;
	private ListView listView;
	private FriendChatArrayAdapter chatArrayAdapter;

	private TextView msgTextView;
	
	/**
	 * Created in registerMessageReceiver. This same instance must be the one passed to
	 * unregisterReceiver in onDestroy, or the unregister call fails.
	 */
	private MessageReceiver mMessageReceiver;

	/**
	 * Passed to the adapter so taps on a row's text, photo or face can be reported with the row's
	 * adapter position.
	 */
	public interface OnChatItemClickListener {
		public void onTextClick(int position);

		public void onPhotoClick(int position);

		public void onFaceClick(int position);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_chat);

		sendBtn = (Button) findViewById(R.id.sendBtn);

		listView = (ListView) findViewById(R.id.listView1);

		// The adapter starts from an empty list, so every row shown comes from a later broadcast.
		List<FriendChatMessageView> friendChatMsgList = initTextData();

		chatArrayAdapter = new FriendChatArrayAdapter(getApplicationContext(),
				friendChatMsgList, new OnChatItemClickListener() {

					public void onPhotoClick(int position) {

					}

					public void onFaceClick(int position) {

					}

					public void onTextClick(int position) {

					}
				});
		listView.setAdapter(chatArrayAdapter);

		chatText = (EditText) findViewById(R.id.chatText);
		chatText.setOnKeyListener(new View.OnKeyListener() {
			// Returning true consumes the key event. Only the ACTION_DOWN of Enter triggers a
			// send; the matching ACTION_UP and every other key return false, so the EditText
			// handles them normally.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					return sendChatMessage();
				}
				return false;
			}
		});

		sendBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				sendChatMessage();
			}
		});

		// ALWAYS_SCROLL makes the ListView jump to the end whenever the adapter's data changes,
		// even if the user has scrolled up.
		listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setAdapter(chatArrayAdapter);

		// to scroll the list view to bottom on data change
		chatArrayAdapter
				.registerDataSetObserver(new DataSetObserver() {
					@Override
					public void onChanged() {
						super.onChanged();
						// Selects the last row explicitly. For example, after a third message the
						// count is 3, so index 2 is selected.
						listView.setSelection(chatArrayAdapter.getCount() - 1);
					}
				});
		
		// Done last, because onCustomMsgReceiver writes into chatArrayAdapter and needs it to
		// exist before any broadcast can arrive.
		registerMessageReceiver();
	}

	private List<FriendChatMessageView> initTextData() {
		List<FriendChatMessageView> list = new ArrayList<FriendChatMessageView>();

		return list;
	}

	private boolean sendChatMessage() {
		return true;
	}
	
	@SuppressLint({ "NewApi", "InlinedApi" })
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// The priority only affects the order of delivery for ordered broadcasts.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction("com.brarefen.android.MESSAGE_RECEIVED_ACTION");
		// From API 33 the three-argument form is used. RECEIVER_NOT_EXPORTED keeps broadcasts sent
		// by other apps from reaching this receiver.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mMessageReceiver, filter);
		}
	}
	
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Rechecks the action so that any intent with a different action is ignored.
			if ("com.brarefen.android.MESSAGE_RECEIVED_ACTION".equals(intent.getAction())) {
				String messge = intent.getStringExtra("message");
				String extras = intent.getStringExtra("extras");
				StringBuilder showMsg = new StringBuilder();

				// The "message" extra is a JSON string. JSONUtil turns it into a wrapper whose
				// data holds the chat message.
				CustomMessageView<FriendChatMessageView> msgView = JSONUtil.toFriendChatMessageServerView(messge);
				onCustomMsgReceiver(msgView);
				
			}
		}
	}

	/**
	 * Wrappers with null data are only logged. A message with data is appended, and the scroll
	 * observer from onCreate moves to it once the adapter reports the change.
	 */
	private void onCustomMsgReceiver(CustomMessageView<FriendChatMessageView> msgView) {
		Log.i(TAG, msgView.toString());
		if(msgView.getData() != null) {
			String content = msgView.getData().getContent();
			
			chatArrayAdapter.add(msgView.getData());
		}
	}
	
	@Override
	protected void onResume() {
		isForeground = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Paired with the registration in onCreate and done before super.onDestroy, so the
		// receiver stops getting broadcasts once the screen is gone.
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

}
