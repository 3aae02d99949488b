/*
 * Shows message sessions in a ListView, each row a swipe layout with an avatar, a title, a
 * summary, a time and a delete button. A delete tap only reports the row position to the
 * registered listener; the caller then removes the row by id through deleteBySessionId.
 * updateOnNewMsgArrive updates the matching session's summary, time and unread count and moves it
 * to the head of the LinkedList, so the newest conversation shows first. Each change ends in
 * notifyDataSetChanged.
 */
package com.brarefen.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralrovan.api.msg.dto.view.MsgSessionListItemView;
import com.ralrovan.common.dto.view.ToMessageView;
import com.brarefen.android.R;
import com.brarefen.android.util.ImageLoaderUtil;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 消息会话列表Adapter
 */
public class MsgSessionListAdapter extends BaseAdapter {

	private static final String TAG = "MsgSessionListAdapter";

	private Context mContext;
	/**
	 * A LinkedList so a moved session can be put at the head with addFirst.
	 */
	private LinkedList<MsgSessionListItemView> sessionList;

	// 回调接口
	public interface MsgSessionListItemDeleteListener {
		/**
		 * Receives the position the row had when it was last bound.
		 */
		public void onDelete(int position);
	}

	private MsgSessionListItemDeleteListener msgSessionListItemDeleteListener;

	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public MsgSessionListAdapter(Context context) {
		mContext = context;
		sessionList = new LinkedList<MsgSessionListItemView>();
	}

	@Override
	public int getCount() {
		return sessionList.size();
	}

	@Override
	public MsgSessionListItemView getItem(int position) {
		return sessionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_msg_session, null);
		}

		MsgSessionListItemView session = getItem(position);
		if (session != null) {
			ImageView headIv = (ImageView) convertView.findViewById(R.id.iv_head);
			TextView nicknameTv = (TextView) convertView.findViewById(R.id.tv_nickname);
			TextView summaryTv = (TextView) convertView.findViewById(R.id.tv_summary);
			TextView timeTv = (TextView) convertView.findViewById(R.id.tv_time);
			SwipeLayout layout = (SwipeLayout) convertView.findViewById(R.id.swipe_layout);
			Button deleteBtn = (Button) convertView.findViewById(R.id.delete);
			deleteBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Called with no null check, so a listener must be set before any delete
					// button can be tapped.
					msgSessionListItemDeleteListener.onDelete(position);
				}
			});

			// Type 1 loads the other person's image, or the default head when there is none; type
			// 2 uses the fixed group icon.
			if (session.getType() == 1) {
				// 如果是个人消息
				// 设置头像
				if (session.getImgUrl() != null) {
					ImageLoader imageLoader = ImageLoader.getInstance();
					imageLoader.displayImage(session.getImgUrl(), headIv, ImageLoaderUtil.getDisplayImageOptions());
				} else {
					headIv.setImageResource(R.drawable.default_head);
				}
			} else if (session.getType() == 2) {
				// 如果是群组消息
				headIv.setImageResource(R.drawable.ic_group);
			}

			// 标题
			nicknameTv.setText(session.getTitle());
			// 摘要
			if (session.getContentType() == 2) {
				summaryTv.setText("[图片]");
			} else {
				summaryTv.setText(session.getSummary());
			}
			// 时间
			timeTv.setText(session.getTime());
		}

		return convertView;
	}

	/**
	 * 初始化数据
	 * 
	 * @param sessionList
	 */
	public void initData(LinkedList<MsgSessionListItemView> sessionList) {
		if (sessionList != null) {
			this.sessionList = sessionList;
			notifyDataSetChanged();
		}
	}

	/**
	 * 设置删除会话监听器
	 * 
	 * @param msgSessionListItemDeleteListener
	 */
	public void setMsgSessionListItemDeleteListener(MsgSessionListItemDeleteListener msgSessionListItemDeleteListener) {
		this.msgSessionListItemDeleteListener = msgSessionListItemDeleteListener;
	}

	/**
	 * 根据会话id移除
	 * 
	 * @param sessionId
	 */
	public void deleteBySessionId(Integer sessionId) {
		// Nothing happens when the id is null or the list is empty.
		if (sessionId == null || sessionList == null || sessionList.size() <= 0) {
			return;
		}

		for (Iterator<MsgSessionListItemView> it = sessionList.iterator(); it.hasNext();) {
			MsgSessionListItemView listItem = it.next();
			// Only the first session with an equal id is removed.
			if (listItem != null && listItem.getSessionId() != null && listItem.getSessionId().equals(sessionId)) {
				it.remove();
				break;
			}
		}

		// Runs even when no session matched, which just redraws the same rows.
		notifyDataSetChanged();
	}

	/**
	 * 推送消息到来时更新对应会话
	 * 
	 * @param targetId
	 * @param msgType
	 * @param view
	 */
	public void updateOnNewMsgArrive(Integer targetId, Integer msgType, ToMessageView view) {
		// The message view is read only after a match, so it is not checked for null here.
		if (targetId == null || msgType == null) {
			return;
		}

		for (Iterator<MsgSessionListItemView> it = sessionList.iterator(); it.hasNext();) {
			MsgSessionListItemView listItem = it.next();
			// A session must match both the message type and the target id to be updated.
			if (listItem != null && listItem.getType() != null && listItem.getToId() != null && listItem.getType() == msgType) {
				if (listItem.getToId().equals(targetId)) {
					// 修改信息再置顶
					listItem.setContentType(view.getContentType());
					listItem.setSummary(view.getContent());
					listItem.setTime(view.getSendTime());
					// A null unread count stays null; any other count goes up by one, such as 3
					// becoming 4.
					listItem.setUnreadCnt(listItem.getUnreadCnt() == null ? null : (listItem.getUnreadCnt() + 1));

					// 将该item移至顶部
					// The list itself is modified, not through the iterator. The break right after
					// is required, or the next it.next() would throw
					// ConcurrentModificationException.
					sessionList.remove(listItem);
					sessionList.addFirst(listItem);
					break;
				}
			}
		}

		// Called even when no session matched; a message for a session that is not in the list
		// adds no row.
		notifyDataSetChanged();
	}

}
