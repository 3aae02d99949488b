/*
 * Binds a timeline list to RecyclerView cards showing the publisher's head image and nickname, an
 * optional photo, titles, counts and a summary. A tap on a card opens the detail screen for that
 * timeline. A long press is reported to an optional listener. The delete button shows only on
 * cards whose publisher id equals the user id stored in shared preferences. A delete tap reports
 * the timeline id, and the caller removes the card through deleteByTimelineId. initData and
 * appendData accept only non-empty lists, and getLastItemTimeLong returns the publish time of the
 * last card.
 */
package com.brarefen.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralrovan.api.quanzi.dto.view.TimelineView;
import com.brarefen.android.R;
import com.brarefen.android.activity.FriendCircleDetailActivity;
import com.brarefen.android.listener.OnLoadMoreListener;
import com.brarefen.android.util.ImageLoaderUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.util.Iterator;
import java.util.List;

/**
 * 我的圈子列表Adapter
 */
public class MyCircleListAdapter extends RecyclerView.Adapter<MyCircleListAdapter.MyCircleListItemViewHolder> {

	private Context context;

	/**
	 * Comes from the constructor and must not be null, since getItemCount calls size on it.
	 */
	private List<TimelineView> timelineList;

	private OnLoadMoreListener onLoadMoreListener;

	public interface OnItemLongClickListener {
		void onLongClick(View v, int position);
	}

	public interface TimelineDeleteListener {
		void onTimelineDelete(Integer timelineId);
	}

	/**
	 * Optional; a delete tap with no listener set does nothing.
	 */
	private TimelineDeleteListener timelineDeleteListener;

	/**
	 * Optional; a long press with no listener is still consumed.
	 */
	private OnItemLongClickListener onLongClickListener;

	/**
	 * Looks up each child view once per inflated card so rebinding needs no findViewById calls.
	 */
	class MyCircleListItemViewHolder extends RecyclerView.ViewHolder {

		CardView cardView; // 一卡片为单位
		ImageView blogPhotoIv;
		TextView mainTitleTv;
		ImageView userheadIv;
		TextView subTitleTv;
		TextView commentCountTv;
		TextView upCountTv;
		TextView latestContentTv;
		TextView nicknameTv;
		View deleteBtnWrap;

		public MyCircleListItemViewHolder(View itemView) {
			super(itemView);
			cardView = (CardView) itemView.findViewById(R.id.card_view);
			blogPhotoIv = (ImageView) itemView.findViewById(R.id.blog_photo);
			mainTitleTv = (TextView) itemView.findViewById(R.id.main_title);
			userheadIv = (ImageView) itemView.findViewById(R.id.userhead);
			subTitleTv = (TextView) itemView.findViewById(R.id.sub_title);
			commentCountTv = (TextView) itemView.findViewById(R.id.comment_count);
			upCountTv = (TextView) itemView.findViewById(R.id.up_count);
			latestContentTv = (TextView) itemView.findViewById(R.id.latest_content);
			nicknameTv = (TextView) itemView.findViewById(R.id.tv_nickname);
			deleteBtnWrap = itemView.findViewById(R.id.ll_btn_delete_wrap);
		}

	}

	/**
	 * Keeps the given list object itself; later appends and deletes change that same list.
	 */
	public MyCircleListAdapter(List<TimelineView> timelineList, Context context) {
		this.timelineList = timelineList;
		this.context = context;
	}

	@Override
	public MyCircleListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// Passing the parent with attachToRoot false gives the card the RecyclerView's layout
		// params without adding it twice.
		View v = LayoutInflater.from(context).inflate(R.layout.list_item_my_circle_list, viewGroup, false); // 将inflate之后的布局赋给View
		return new MyCircleListItemViewHolder(v);
	}

	@Override
	public void onBindViewHolder(MyCircleListItemViewHolder viewHolder, final int position) {
		// Listeners read position at click time. It stays valid because every list change here calls
		// notifyDataSetChanged, which rebinds all cards.

		TimelineView timeline = timelineList.get(position);

		// 头像
		String publishUserHead = timeline.getPublishUserHead();
		if (publishUserHead != null) {
			ImageLoader.getInstance().displayImage(publishUserHead, viewHolder.userheadIv, ImageLoaderUtil.getDisplayImageOptions());
		} else {
			viewHolder.userheadIv.setImageResource(R.drawable.default_head);
		}

		// 图片
		String latestBlogItemImageUrl = timeline.getLatestBlogItemImageUrl();
		// GONE rather than INVISIBLE, so cards without a photo take no space for it.
		if (latestBlogItemImageUrl != null) {
			// 存在图片
			viewHolder.blogPhotoIv.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(latestBlogItemImageUrl, viewHolder.blogPhotoIv, ImageLoaderUtil.getDisplayImageOptions());
		} else {
			// 没有图片
			viewHolder.blogPhotoIv.setVisibility(View.GONE);
		}

		// 主标题
		String blogSubject = timeline.getBlogSubject();
		// Trimming hides titles made only of spaces, so "  " hides the view.
		if (blogSubject != null && blogSubject.trim().length() != 0) {
			viewHolder.mainTitleTv.setVisibility(View.VISIBLE);
			viewHolder.mainTitleTv.setText(timeline.getBlogSubject());
		} else {
			viewHolder.mainTitleTv.setVisibility(View.GONE);
		}

		// 次标题
		String subTitle = timeline.getLatestBlogItemSubTitle();
		if (subTitle != null && subTitle.trim().length() != 0) {
			viewHolder.subTitleTv.setVisibility(View.VISIBLE);
			viewHolder.subTitleTv.setText(timeline.getLatestBlogItemSubTitle());
		} else {
			viewHolder.subTitleTv.setVisibility(View.GONE);
		}

		// 评论数
		viewHolder.commentCountTv.setText(timeline.getCommentCount() == null ? "0" : timeline.getCommentCount().toString());

		// 赞
		viewHolder.upCountTv.setText(timeline.getUpCount() == null ? "0" : timeline.getUpCount().toString());

		// 最新内容节选
		viewHolder.latestContentTv.setText(timeline.getLatestBlogItemSummary() == null ? "" : timeline.getLatestBlogItemSummary());

		// 用户昵称
		viewHolder.nicknameTv.setText(timeline.getPublishUserNickname());

		// 点击单项卡片时
		viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转到朋友圈详情
				Intent intent = new Intent(context, FriendCircleDetailActivity.class);
				// Reads the list at tap time and sends the timeline's id, not its position.
				intent.putExtra("timelineId", timelineList.get(position).getTimelineId());
				context.startActivity(intent);
			}

		});

		// 长按项目时
		viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (onLongClickListener != null) {
					onLongClickListener.onLongClick(v, position);
				}
				// Returning true consumes the long press even when no listener is set.
				return true;
			}
		});

		// 显示/隐藏“删除”项
		Integer curUserId = SharedPreferencesUtil.getInt(context, "SP_KEY_USER_ID");
		// The delete button shows only when both ids are non-null and equal.
		if (curUserId != null && timelineList.get(position).getPublishUserId() != null && timelineList.get(position).getPublishUserId().equals(curUserId)) {
			// 是自己的项目，则显示此项
			viewHolder.deleteBtnWrap.setVisibility(View.VISIBLE);
		} else {
			viewHolder.deleteBtnWrap.setVisibility(View.GONE);
		}

		// “删除”项被点击事件
		viewHolder.deleteBtnWrap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (timelineDeleteListener != null) {
					// Sends the timeline id; the card stays until the caller calls
					// deleteByTimelineId.
					timelineDeleteListener.onTimelineDelete(timelineList.get(position).getTimelineId());
				}
			}
		});

	}

	@Override
	public int getItemCount() {
		return timelineList.size();
	}

	/**
	 * 设置加载更多的监听
	 * 
	 * @param onLoadMoreListener
	 */
	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	/**
	 * 设置长按监听
	 * 
	 * @param onLongClickListener
	 */
	public void setOnItemLongClickListener(OnItemLongClickListener onLongClickListener) {
		this.onLongClickListener = onLongClickListener;
	}

	/**
	 * 初始化数据
	 * 
	 * @param timelineList
	 */
	public void initData(List<TimelineView> timelineList) {
		// A null or empty list is ignored, so this can never clear the cards. An empty refresh
		// result leaves the old cards in place.
		if (timelineList != null && timelineList.size() > 0) {
			this.timelineList = timelineList;
			notifyDataSetChanged();
		}
	}

	/**
	 * 追加数据
	 * 
	 * @param timelineList
	 */
	public void appendData(List<TimelineView> timelineList) {
		if (timelineList != null && timelineList.size() > 0) {
			// Adds to the list already held, which may be the list the constructor received.
			this.timelineList.addAll(timelineList);
			notifyDataSetChanged();
		}
	}

	/**
	 * 获取最后一项的timeLong
	 * 
	 * @return
	 */
	public Long getLastItemTimeLong() {
		// Null for an empty list or a last item with no time. Otherwise it returns the last item's
		// publishTimeLong, such as 1500 when that is its value.
		return (timelineList == null || timelineList.size() <= 0 || timelineList.get(timelineList.size() - 1).getPublishTimeLong() == null) ? null : timelineList.get(timelineList.size() - 1).getPublishTimeLong();
	}

	/**
	 * 设置删除监听器
	 * 
	 * @param timelineDeleteListener
	 */
	public void setTimelineDeleteListener(TimelineDeleteListener timelineDeleteListener) {
		this.timelineDeleteListener = timelineDeleteListener;
	}

	/**
	 * 删除后，根据timelineId删除该单项
	 * 
	 * @param timelineId
	 */
	public void deleteByTimelineId(Integer timelineId) {
		// A null id or an empty list returns without a redraw.
		if (timelineId == null || timelineList.size() <= 0) {
			return;
		}

		for (Iterator<TimelineView> it = timelineList.iterator(); it.hasNext();) {
			TimelineView timelineView = it.next();
			// Removes only the first card whose id matches.
			if (timelineView.getTimelineId() != null && timelineView.getTimelineId().equals(timelineId)) {
				// 该项已被删除
				it.remove();
				break;
			}
		}

		// Redraws all cards, even when no card matched.
		notifyDataSetChanged();
	}

}
