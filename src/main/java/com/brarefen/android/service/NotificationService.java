/*
 * Turns an incoming message JSON string into a system notification, handling each intent on the
 * IntentService worker thread. It stops early when the stored broadcast flag is false, when
 * parsing throws, or when parsing yields null. Otherwise it picks the chat screen to open on tap
 * from the message session type. It then posts the notification under one fixed id.
 */
package com.brarefen.android.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrovan.common.dto.view.ToMessageView;
import com.brarefen.android.R;
import com.brarefen.android.activity.ChatActivity;
import com.brarefen.android.activity.GroupChatActivity;
import com.brarefen.android.util.Constants;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

/**
 * 通知 Service
 */
public class NotificationService extends IntentService {

	private static final String TAG = "NotificationService";
	/**
	 * Extra key under which senders such as GetuiReceiver pass the raw message JSON.
	 */
	public static final String EXTRA_KEY_MSG = "EXTRA_KEY_MSG";

	/**
	 * A single id means each new message replaces the previous notification instead of adding
	 * another.
	 */
	private static final int NOTIFICATION_ID_NEW_MSG = 100;

	public NotificationService() {
		super(TAG);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onHandleIntent(Intent intent) {
		
		try {
			Context context = getApplicationContext();
			boolean isBroadcast = SharedPreferencesUtil.getBoolean(context, Constants.SP_KEY_IS_BROADCAST);
			if (!isBroadcast) {
				Log.i(TAG, "接收通知关闭，不发送通知");
				return;
			}
			
			String msgJson = intent.getStringExtra(NotificationService.EXTRA_KEY_MSG);
			
			ToMessageView toMessageView = null;
			
			try {
				toMessageView = JSONUtil.toToMessageView(msgJson);  
			} catch (Exception e) {
				Log.e(TAG, "消息数据转换失败" + e.getMessage());
				return;
			}
						
			if (toMessageView == null) {
				return;
			}
			
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent clickIntent = null;
			
			// P2P messages open ChatActivity with the sender id as userId; group messages open
			// GroupChatActivity with groupId.
			if (toMessageView.getMsgType() == Constants.MSG_SESSION_TYPE_P2P) {
				
				clickIntent = new Intent(context, ChatActivity.class);
				clickIntent.putExtra("userId", toMessageView.getFromId());
				
			} else if (toMessageView.getMsgType() == Constants.MSG_SESSION_TYPE_GROUP) {
				clickIntent = new Intent(context, GroupChatActivity.class);
				clickIntent.putExtra("groupId", toMessageView.getGroupId());
			}
			
			// Request code 0 with FLAG_UPDATE_CURRENT updates the extras of a matching pending
			// intent, so a tap opens the latest message's chat.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// The title names the sender and the body is the message content. The vibrate pattern
			// waits 100 ms, vibrates 200, pauses 100, then vibrates 300, and auto-cancel removes
			// the notification on tap.
			Notification notification = new Notification.Builder(context)
				.setContentTitle("收到来自" + toMessageView.getFromName() + "的新消息")
				.setContentText(toMessageView.getContent())
				.setSmallIcon(R.drawable.logo)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setVibrate(new long[] { 100, 200, 100, 300 })
				.build();

			// Send the notification.
			notificationManager.notify(NOTIFICATION_ID_NEW_MSG, notification);
			
		} catch (Exception e) {
			// Any failure while building or posting is logged here rather than propagating out of
			// onHandleIntent.
			Log.e(TAG, "创建通知失败" + e.getMessage());
		}
		
	}

}
