/*
 * Binds timeline entries to cards in a RecyclerView: avatar, optional photo, subject, subtitle,
 * counts, summary and nickname, and a tap opens the entry's detail screen. The list given to the
 * constructor is held by reference. initData replaces it, and appendData adds to whichever list is
 * held at that moment, so the caller's list grows too. getLastItemTimeLong reads the publish time
 * of the last held entry.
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

import java.util.List;

public class FriendCircleListAdapter extends RecyclerView.Adapter<FriendCircleListAdapter.FriendCircleListItemViewHolder> {

    private List<TimelineView> timelineList;

    private OnLoadMoreListener onLoadMoreListener;

    private Context context;

    public FriendCircleListAdapter(List<TimelineView> timelineList, Context context) {
        this.timelineList = timelineList;
        this.context = context;
    }

    @Override
    public FriendCircleListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passes the parent for layout params but does not attach, since RecyclerView attaches the
        // row itself.
        View v = LayoutInflater.from(context)
                .inflate(R.layout.list_item_friend_circle_list, viewGroup, false);
        return new FriendCircleListItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FriendCircleListItemViewHolder viewHolder, final int position) {

        // Each view is set in both branches of every check, so a recycled card never keeps an
        // earlier entry's photo, title or visibility.
        final TimelineView timeline = timelineList.get(position);
        String publishUserHead = timeline.getPublishUserHead();
        if (publishUserHead != null) {
            // A null avatar URL shows the bundled default head; any non-null URL, even an empty
            // one, goes to the image loader.
            ImageLoader.getInstance().displayImage(publishUserHead, viewHolder.userheadIv, ImageLoaderUtil.getDisplayImageOptions());
        } else {
            viewHolder.userheadIv.setImageResource(R.drawable.default_head);
        }

        String latestBlogItemImageUrl = timeline.getLatestBlogItemImageUrl();
        if (latestBlogItemImageUrl != null) {
            viewHolder.blogPhotoIv.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(latestBlogItemImageUrl, viewHolder.blogPhotoIv, ImageLoaderUtil.getDisplayImageOptions());
        } else {
            viewHolder.blogPhotoIv.setVisibility(View.GONE);
        }

        String blogSubject = timeline.getBlogSubject();
        // A subject that is null, empty or only whitespace hides the title view rather than
        // leaving a blank line; the subtitle below follows the same rule.
        if (blogSubject != null && blogSubject.trim().length() != 0) {
            viewHolder.mainTitleTv.setVisibility(View.VISIBLE);
            viewHolder.mainTitleTv.setText(timeline.getBlogSubject());
        } else {
            viewHolder.mainTitleTv.setVisibility(View.GONE);
        }

        String subTitle = timeline.getLatestBlogItemSubTitle();
        if (subTitle != null && subTitle.trim().length() != 0) {
            viewHolder.subTitleTv.setVisibility(View.VISIBLE);
            viewHolder.subTitleTv.setText(timeline.getLatestBlogItemSubTitle());
        } else {
            viewHolder.subTitleTv.setVisibility(View.GONE);
        }

        // A null count shows as "0" and a null summary as empty text; the nickname is set as
        // returned.
        viewHolder.commentCountTv.setText(timeline.getCommentCount() == null ? "0" : timeline.getCommentCount().toString());
        viewHolder.upCountTv.setText(timeline.getUpCount() == null ? "0" : timeline.getUpCount().toString());
        viewHolder.latestContentTv.setText(timeline.getLatestBlogItemSummary() == null ? "" : timeline.getLatestBlogItemSummary());
        viewHolder.nicknameTv.setText(timeline.getPublishUserNickname());


        // The tap opens the detail activity with the entry's timeline id under the extra key
        // "timelineId", looked up by the position bound here.
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FriendCircleDetailActivity.class);
                intent.putExtra("timelineId", timelineList.get(position).getTimelineId());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return timelineList.size();
    }

    /**
     * Looks up every child view once, when the card is created, so onBindViewHolder only sets
     * content.
     */
    class FriendCircleListItemViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        ImageView userheadIv;
        ImageView blogPhotoIv;
        TextView mainTitleTv;
        TextView subTitleTv;
        TextView commentCountTv;
        TextView upCountTv;
        TextView latestContentTv;
        TextView nicknameTv;


        public FriendCircleListItemViewHolder(View itemView) {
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
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void initData(List<TimelineView> timelineList) {
        // A null or empty list is ignored, so a refresh that returns nothing keeps the old entries
        // on screen.
        if (timelineList != null && timelineList.size() > 0) {
            this.timelineList = timelineList;
            this.notifyDataSetChanged();
        }
    }

    public void appendData(List<TimelineView> timelineList) {
        if (timelineList != null && timelineList.size() > 0) {
            // Adds to the list object now held, which is the one passed to the constructor or to
            // the last initData.
            this.timelineList.addAll(timelineList);
            this.notifyDataSetChanged();
        }
    }

    public Long getLastItemTimeLong() {
        // Returns null when the list is empty or its last entry has no publish time. Only the last
        // entry is checked: with entries A and B the result is B's time, even if A's is later.
        if (timelineList != null && timelineList.size() > 0 && timelineList.get(timelineList.size() - 1).getPublishTimeLong() != null) {
            return timelineList.get(timelineList.size() - 1).getPublishTimeLong();
        }
        return null;
    }
}
