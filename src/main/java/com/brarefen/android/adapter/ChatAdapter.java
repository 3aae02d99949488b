package com.brarefen.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brarefen.android.R;
import com.brarefen.android.dto.Message;
import com.brarefen.android.listener.OnChatItemClickListener;
import com.brarefen.android.listener.OnLoadUserInfoListener;
import com.brarefen.android.util.ImageLoaderUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 聊天消息列表Adapter：收到的消息在左边，自己发送的在右边；文字消息和图片消息
 */
public class ChatAdapter extends BaseAdapter {

	private static final int TYPE_RECEIVED = 0;
	private static final int TYPE_SENT = 1;

	// 1 文字, 2 图片
	private static final int MESSAGE_TYPE_IMAGE = 2;

	// 与上一条消息相隔超过这个时间才显示时间
	private static final long SHOW_TIME_INTERVAL = 5 * 60 * 1000;

	private Context mContext;
	private List<Message> datas;
	private OnChatItemClickListener listener;
	private OnLoadUserInfoListener loadUserInfoListener;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

	public ChatAdapter(Context context, List<Message> datas, OnChatItemClickListener listener) {
		mContext = context;
		this.datas = datas == null ? new ArrayList<Message>() : datas;
		this.listener = listener;
	}

	public void refresh(List<Message> datas) {
		if (datas != null) {
			this.datas = datas;
		}
		notifyDataSetChanged();
	}

	public void setLoadUserInfoListener(OnLoadUserInfoListener listener) {
		this.loadUserInfoListener = listener;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Message getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Boolean isSend = getItem(position).getIsSend();
		return (isSend != null && isSend) ? TYPE_SENT : TYPE_RECEIVED;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					viewType == TYPE_SENT ? R.layout.chat_item_list_right : R.layout.chat_item_list_left, parent,
					false);
		}
		final Message message = getItem(position);

		TextView dateTv = (TextView) convertView.findViewById(R.id.chat_item_date);
		Date time = message.getTime();
		if (time != null && isShowTime(position)) {
			dateTv.setText(dateFormat.format(time));
			dateTv.setVisibility(View.VISIBLE);
		} else {
			dateTv.setVisibility(View.GONE);
		}

		ImageView avatarIv = (ImageView) convertView.findViewById(R.id.chat_item_avatar);
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(message.getFromUserAvatar(), avatarIv, ImageLoaderUtil.getDisplayImageOptions());
		avatarIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loadUserInfoListener != null && message.getFromUserId() != null) {
					loadUserInfoListener.showUserInfo(message.getFromUserId(), v);
				}
			}
		});

		TextView contentTv = (TextView) convertView.findViewById(R.id.chat_item_content_text);
		ImageView contentIv = (ImageView) convertView.findViewById(R.id.chat_item_content_image);
		Integer type = message.getType();
		if (type != null && type == MESSAGE_TYPE_IMAGE) {
			contentTv.setVisibility(View.GONE);
			contentIv.setVisibility(View.VISIBLE);
			imageLoader.displayImage(message.getContent(), contentIv,
					ImageLoaderUtil.getDisplayImageOptions());
			contentIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onPhotoClick(position);
					}
				}
			});
		} else {
			contentIv.setVisibility(View.GONE);
			contentTv.setVisibility(View.VISIBLE);
			contentTv.setText(message.getContent() == null ? "" : message.getContent());
			contentTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onTextClick(position);
					}
				}
			});
		}

		if (viewType == TYPE_SENT) {
			View failView = convertView.findViewById(R.id.chat_item_fail);
			Boolean sendSucces = message.getSendSucces();
			failView.setVisibility((sendSucces != null && !sendSucces) ? View.VISIBLE : View.GONE);
		}
		return convertView;
	}

	// 第一条消息，或与上一条消息相隔较久时显示时间
	private boolean isShowTime(int position) {
		if (position == 0) {
			return true;
		}
		Date time = getItem(position).getTime();
		Date previousTime = getItem(position - 1).getTime();
		return previousTime == null || Math.abs(time.getTime() - previousTime.getTime()) > SHOW_TIME_INTERVAL;
	}
}
