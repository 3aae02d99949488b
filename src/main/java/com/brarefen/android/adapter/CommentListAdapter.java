/*
 * Supplies comment rows for a ListView, each bound from a CommentView: an avatar loaded by URL
 * through Universal Image Loader or a default drawable, then the nickname, time and text. A
 * LinkedList lets comments be added at either end. The two-argument constructor and initData keep
 * the caller's list itself, so appendData and prependData change that list too.
 */
package com.brarefen.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralrovan.api.common.dto.view.CommentView;
import com.brarefen.android.R;
import com.brarefen.android.util.ImageLoaderUtil;

import java.util.LinkedList;

public class CommentListAdapter extends BaseAdapter {
	private LinkedList<CommentView> commentList;
	private Context mContext;

	public CommentListAdapter(Context context) {
		mContext = context;
		this.commentList = new LinkedList<CommentView>();
	}

	public CommentListAdapter(Context context, LinkedList<CommentView> commentList) {
		mContext = context;
		this.commentList = commentList;
	}

	@Override
	public int getCount() {
		return commentList.size();
	}

	@Override
	public CommentView getItem(int position) {
		return commentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(mContext);
			// Inflating with a null parent means layout params from the row's root element are not
			// applied.
			v = vi.inflate(R.layout.list_item_timeline_comment, null);
		}

		CommentView comment = getItem(position);
		if (comment != null) {
			ImageView headIv = (ImageView) v.findViewById(R.id.iv_user_head);
			TextView userNicknameTv = (TextView) v
					.findViewById(R.id.tv_user_nickname);
			TextView userExtraTv = (TextView) v.findViewById(R.id.tv_user_extra);
			TextView commentTv = (TextView) v.findViewById(R.id.tv_comment);

			String userHeadUrl = comment.getCommentUserHead();
			// A null or empty URL falls back to the bundled default head image.
			if (!TextUtils.isEmpty(userHeadUrl)) {
				ImageLoader.getInstance().displayImage(userHeadUrl, headIv,
						ImageLoaderUtil.getDisplayImageOptions());
			} else {
				headIv.setImageResource(R.drawable.default_head);
			}

			// Null fields are written as empty text so that a recycled row does not keep the
			// previous comment's values.
			if (comment.getCommentUserNickname() != null) {
				userNicknameTv.setText(comment.getCommentUserNickname());
			} else {
				userNicknameTv.setText("");
			}
			if (comment.getCommentTime() != null) {
				userExtraTv.setText(comment.getCommentTime());
			} else {
				userExtraTv.setText("");
			}
			if (comment.getContent() != null) {
				commentTv.setText(comment.getContent());
			} else {
				commentTv.setText("");
			}
		}
		return v;
	}

	public void initData(LinkedList<CommentView> commentList) {
		if (commentList != null) {
			this.commentList = commentList;
			this.notifyDataSetChanged();
		}
	}

	public void appendData(CommentView commentView) {
		// A null comment is ignored; each successful add triggers a redraw.
		if (commentView != null && this.commentList != null) {
			this.commentList.add(commentView);
			this.notifyDataSetChanged();
		}
	}
	
	public void prependData(CommentView commentView) {
		if (commentView != null && this.commentList != null) {
			// addFirst puts the comment at row 0, which is the position BlogItemListAdapter's
			// handler relies on for a new comment.
			this.commentList.addFirst(commentView);
			this.notifyDataSetChanged();
		}
	}
}
