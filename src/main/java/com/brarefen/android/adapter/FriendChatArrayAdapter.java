package com.brarefen.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralrovan.common.dto.view.FriendChatMessageView;
import com.brarefen.android.R;
import com.brarefen.android.activity.FriendChatActivity;

import java.util.List;

/**
 * 好友聊天消息列表Adapter：收到的文字消息
 */
public class FriendChatArrayAdapter extends ArrayAdapter<FriendChatMessageView> {

	private FriendChatActivity.OnChatItemClickListener listener;

	public FriendChatArrayAdapter(Context context, List<FriendChatMessageView> objects,
			FriendChatActivity.OnChatItemClickListener listener) {
		super(context, 0, objects);
		this.listener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.chat_item_list_left, parent, false);
			// 消息没有头像和图片
			convertView.findViewById(R.id.chat_item_avatar).setVisibility(View.GONE);
			convertView.findViewById(R.id.chat_item_content_image).setVisibility(View.GONE);
		}
		FriendChatMessageView message = getItem(position);
		TextView contentTv = (TextView) convertView.findViewById(R.id.chat_item_content_text);
		contentTv.setText(message == null || message.getContent() == null ? "" : message.getContent());
		contentTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onTextClick(position);
				}
			}
		});
		return convertView;
	}
}
