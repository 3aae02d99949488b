/*
 * Backs a RecyclerView of blog entries that can have an optional header view at position 0,
 * followed by one card per BlogItemListItemView. Binding a card shows its subtitle, its HTML
 * content in a WebView and the users who liked it. It also sets up a collapsible comment list, a
 * comment input and a like button. Those controls post to the server through HttpUtil, and the
 * OkHttp callbacks turn each outcome into a Message for the handler. The handler updates both the
 * data list and the holder recorded in viewHolderList at the same data index. While a header is
 * set, data indices sit one below adapter positions.
 */
package com.brarefen.android.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.common.dto.view.CommentView;
import com.ralrovan.api.quanzi.dto.view.BlogItemListItemView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.listener.OnSendListener;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.ListViewUtil;
import com.brarefen.android.util.SharedPreferencesUtil;
import com.brarefen.android.widget.CommentKeyboard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BlogItemListAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ProgressDialog progressDialog;
    private List<BlogItemListItemView> blogItemList;
    /**
     * Indexed by data index, not adapter position: it holds the holder last bound for each item so
     * that handler updates can reach that row's views.
     */
    private List<BlogItemListItemViewHolder> viewHolderList;
    /**
     * When non-null, this view takes adapter position 0 and shifts every data item down by one.
     */
    private View mHeaderView;// headerView
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_NORMAL = 1;
    /**
     * The handler dispatches on these codes, so the five values must stay distinct.
     */
    private static final int MSG_COMMENT_SUCCESS = 0;
    private static final int MSG_COMMENT_FAILURE = 1;
    protected static final int MSG_TOGGLE_UP_SUCCESS = 2;
    protected static final int MSG_TOGGLE_UP_FAILURE = 3;
    private static final int MSG_SERVER_ERROR = 4;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the adapter, so
     * handleMessage runs there. This is how results from OkHttp's callback threads are brought
     * back to update views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_COMMENT_SUCCESS) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) msg.obj;
                // The key must match the one doComment puts into the map.
                int blogDataIndex = (int) map.get("blogItemDataIndex");
                CommentView commentView = (CommentView) map.get("commentView");
                // Adding at the front of the item's own list makes a later rebind show the new
                // comment first.
                blogItemList.get(blogDataIndex).getCommentList().add(0, commentView);
                // The comment ListView adapter holds a separate copy made in onBindViewHolder, so
                // it must be prepended to as well or the visible list would lack the comment until
                // the next rebind.
                CommentListAdapter commentAdapter = (CommentListAdapter) viewHolderList
                        .get(blogDataIndex).commentListLv.getAdapter();
                commentAdapter.prependData(commentView);
                // The label count is taken from the adapter after the prepend, so it includes the
                // new comment.
                viewHolderList
                        .get(blogDataIndex).commentButton.setText("评论("
                        + commentAdapter.getCount() + ")");
                // The row count has just changed, so this is called again, as it is at bind time,
                // on the same ListView.
                ListViewUtil
                        .setListViewHeightBasedOnItems(viewHolderList
                                .get(blogDataIndex).commentListLv);
                Toast.makeText(context, "评论提交成功", Toast.LENGTH_SHORT).show();
            } else if (msg.what == MSG_COMMENT_FAILURE) {
                String errMsg = (String) msg.obj;
                Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
            } else if (msg.what == MSG_TOGGLE_UP_SUCCESS) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) msg.obj;
                // The key must match the one doUp puts into the map.
                int blogItemIndex = (int) map.get("blogItemIndex");
                String upUserlist = (String) map.get("upUserlist");
                // The server returns the whole liker list as one string, which replaces the stored
                // value instead of being merged with it.
                blogItemList.get(blogItemIndex).setUpUserlist(upUserlist);
                viewHolderList.get(blogItemIndex).upUserListTv.setText(upUserlist);
            } else if (msg.what == MSG_TOGGLE_UP_FAILURE){
                String errMsg = (String) msg.obj;
                Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
            } else if (msg.what == MSG_SERVER_ERROR) {
                Toast.makeText(context, R.string.error_server_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    public void setHeaderView(View headerView) {
        this.mHeaderView = headerView;
        // Reported as an insertion at 0 because every existing item moves down one position.
        notifyItemInserted(0);
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with a header set, position 0 gives TYPE_HEADER and position 3 gives
        // TYPE_NORMAL for data index 2.
        if (mHeaderView == null)
            return TYPE_NORMAL;
        if (position == 0)
            return TYPE_HEADER;
        return TYPE_NORMAL;
    }

    public BlogItemListAdapter(List<BlogItemListItemView> blogItemList,
            Context context) {
        this.blogItemList = blogItemList;
        this.context = context;
        viewHolderList = new ArrayList<BlogItemListAdapter.BlogItemListItemViewHolder>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
            int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Every header holder wraps the single mHeaderView instance.
        if (mHeaderView != null && viewType == TYPE_HEADER) {
            holder = new HeaderViewHolder(mHeaderView);

        } else {
            // The parent is passed for layout params, while attachToRoot is false because
            // RecyclerView attaches the view itself.
            View v = LayoutInflater.from(context).inflate(
                    R.layout.list_item_blog_item_list, viewGroup, false);
            holder = new BlogItemListItemViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
            int realPosition) {
        if (getItemViewType(realPosition) != TYPE_HEADER) {
            // For example, adapter position 3 with a header gives data index 2; without a header
            // it gives data index 3.
            final int itemIndex = mHeaderView == null ? realPosition
                    : realPosition - 1;
            final BlogItemListItemViewHolder viewHolder = ((BlogItemListItemViewHolder) holder);
            // Padding with nulls keeps set from throwing: with an empty list and itemIndex 2,
            // three nulls are added and then slot 2 is filled.
            while (viewHolderList.size() <= itemIndex) {
                viewHolderList.add(null);
            }
            viewHolderList.set(itemIndex, viewHolder);
            final BlogItemListItemView blogItem = blogItemList.get(itemIndex);

            // 设置subtitle
            String subtitle = blogItem.getSubTitle();
            if (!TextUtils.isEmpty(subtitle)) {
                viewHolder.subTitleTv.setText(subtitle);
            } else {
                // Empty values are written explicitly because holders are recycled and would
                // otherwise keep a previous item's text.
                viewHolder.subTitleTv.setText("");
            }
            // 设置正文内容
            String content = blogItem.getBlogContent();
            if (!TextUtils.isEmpty(content)) {
                // The encoding argument is null, so the charset travels in the MIME type string
                // instead.
                viewHolder.contentWv.loadData(content, "text/html;charset=utf8",
                        null);
            } else {
                viewHolder.contentWv.loadData("", "text/html;charset=utf8", null);
            }
            // 设置up userlist
            String upUserlist = blogItem.getUpUserlist();
            if (!TextUtils.isEmpty(upUserlist)) {
                viewHolder.upUserListTv.setText(upUserlist);
            } else {
                viewHolder.upUserListTv.setText("");
            }
            // 设置评论
            LinkedList<CommentView> commentList = new LinkedList<CommentView>();
            // This copy is what the comment adapter owns; the handler later inserts into both this
            // copy and blogItem's list.
            commentList.addAll(blogItem.getCommentList());
            viewHolder.commentButton.setText("评论("
                    + blogItem.getCommentList().size() + ")");
            // 设置是否显示评论
            viewHolder.commentButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewHolder.commentView.getVisibility() == View.VISIBLE) {
                        viewHolder.commentView.setVisibility(View.GONE);
                    } else {
                        viewHolder.commentView.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Each bind starts with the comment section collapsed, whatever state the recycled
            // holder was in.
            viewHolder.commentView.setVisibility(View.GONE);

            // 设置评论列表
            CommentListAdapter commentListAdapter = new CommentListAdapter(
                    context, commentList);
            viewHolder.commentListLv.setAdapter(commentListAdapter);
            ListViewUtil.setListViewHeightBasedOnItems(viewHolder.commentListLv);
            // 添加评论
            viewHolder.commentKeyboard
                    .setOnSendListener(new OnSendListener() {
                        @Override
                        public void send(String content) {
                            doComment(blogItem.getBlogItemId(), content,
                                    itemIndex);
                        }
                    });
            // 赞按钮事件监听器
            viewHolder.upIv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doUp(blogItem.getBlogItemId(), itemIndex);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // For example, 5 items plus a header give a count of 6.
        return (mHeaderView == null ? blogItemList.size()
                : blogItemList.size() + 1);
    }

    public void initData(List<BlogItemListItemView> blogItemList) {
        // A null or empty list is ignored and the current items stay; otherwise the caller's list
        // is kept by reference.
        if (blogItemList != null && blogItemList.size() > 0) {
            this.blogItemList = blogItemList;
            notifyDataSetChanged();
        }
    }

    public void appendData(List<BlogItemListItemView> blogItemList) {
        // The new items are added in place to the list currently held, which may be the caller's
        // list from the constructor or from initData.
        if (blogItemList != null && blogItemList.size() > 0) {
            this.blogItemList.addAll(blogItemList);
            notifyDataSetChanged();
        }
    }

    /**
     * Views are looked up once per inflated card and reused on every rebind of this holder.
     */
    static class BlogItemListItemViewHolder extends
            RecyclerView.ViewHolder {
        CardView cardView;
        TextView subTitleTv;
        WebView contentWv;
        TextView upUserListTv;
        Button commentButton;
        View commentView;
        ListView commentListLv;
        private CommentKeyboard commentKeyboard;
        ImageView upIv;

        public BlogItemListItemViewHolder(View itemView) {
            super(itemView);

            cardView = (CardView) itemView.findViewById(R.id.card_view);
            subTitleTv = (TextView) itemView.findViewById(R.id.tv_sub_title);
            contentWv = (WebView) itemView.findViewById(R.id.wv_content);
            upIv = (ImageView) itemView.findViewById(R.id.iv_up);
            upUserListTv = (TextView) itemView.findViewById(R.id.tv_up_userlist);
            commentListLv = (ListView) itemView
                    .findViewById(R.id.lv_comment_list);
            commentKeyboard = (CommentKeyboard) itemView
                    .findViewById(R.id.comment_input_box);
            commentButton = (Button) itemView.findViewById(R.id.comment_button);
            commentView = itemView.findViewById(R.id.comment_view);
        }
    }

    /**
     * The header holder carries no bindings, and onBindViewHolder skips it.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private void showProgress() {
        // Cancelling by back press or an outside touch only closes the dialog; nothing here
        // cancels the request in flight.
        progressDialog = ProgressDialog.show(context, null, "正在提交评论，请稍后");
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
    }

    private void hideProgress() {
        // This guard covers the case where no dialog was ever shown as well as one that was
        // already dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void doComment(Integer blogItemId, String content,
            final int blogItemDataIndex) {
        // A null id does nothing. Empty content shows a toast and sends no request, so the
        // progress dialog is never shown for it.
        if (blogItemId != null) {
            if (TextUtils.isEmpty(content)) {
                Toast.makeText(context, "评论内容不可为空", Toast.LENGTH_SHORT)
                        .show();
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("blogItemId", blogItemId.toString());
                params.put("commentContent", content);
                showProgress();
                // The access token is read from shared preferences on each call and sent along
                // with blogItemId and commentContent.
                HttpUtil.asyncPostWithToken(
                        Constants.URL_COMMENT_BLOG_ITEM,
                        SharedPreferencesUtil.getString(context,
                                "SP_KEY_ACCESS_TOKEN"), params,
                        new Callback() {
                            @Override
                            public void onFailure(Request request, IOException ex) {
                                // A network failure hides the dialog and shows the generic
                                // server-error toast.
                                hideProgress();
                                handler.sendEmptyMessage(MSG_SERVER_ERROR);
                            }

                            @Override
                            public void onResponse(Response response)
                                    throws IOException {
                                hideProgress();
                                if (response.isSuccessful()) {
                                    com.ralrovan.common.dto.View<CommentView> result = JSONUtil
                                            .toCommentTimelineResponse(response
                                                    .body().charStream());
                                    // The HTTP call can succeed while the result flag is false;
                                    // the server's message is then shown through
                                    // MSG_COMMENT_FAILURE.
                                    if (result.isSuccess()) {
                                        CommentView commentView = result
                                                .getData();
                                        // Message has one obj slot, so the index and the comment
                                        // travel together in a map.
                                        Map<String, Object> map = new HashMap<String, Object>();
                                        map.put("blogItemDataIndex",
                                                blogItemDataIndex);
                                        map.put("commentView", commentView);
                                        Message msg = Message.obtain();
                                        msg.obj = map;
                                        msg.what = MSG_COMMENT_SUCCESS;
                                        handler.sendMessage(msg);
                                    } else {
                                        Message msg = Message.obtain();
                                        msg.obj = result.getMsg();
                                        msg.what = MSG_COMMENT_FAILURE;
                                        handler.sendMessage(msg);
                                    }
                                } else {
                                    // The body is closed here because it is not read on a
                                    // non-success status.
                                    response.body().close();
                                    handler.sendEmptyMessage(MSG_SERVER_ERROR);
                                }
                            }
                        });
            }
        }
    }

    /**
     * blog点赞
     * 
     * @param blogItemId
     * @param blogItemIndex
     */
    private void doUp(Integer blogItemId, final int blogItemIndex) {
        // No progress dialog is shown for a like. The reply goes through the MSG_TOGGLE_UP_*
        // codes, carrying blogItemIndex and the new liker list.
        Map<String, String> params = new HashMap<String, String>();
        params.put("blogItemId", blogItemId.toString());
        HttpUtil.asyncPostWithToken(
                Constants.URL_TOGGLE_BLOG_ITEM_UP, SharedPreferencesUtil
                .getString(context, "SP_KEY_ACCESS_TOKEN"), params,
                new Callback() {
                    @Override
                    public void onFailure(Request request, IOException ex) {
                        handler.sendEmptyMessage(MSG_SERVER_ERROR);
                    }

                    @Override
                    public void onResponse(Response response)
                            throws IOException {
                        if (response.isSuccessful()) {
                            com.ralrovan.common.dto.View<String> result = JSONUtil
                                    .toToggleUpResponse(response.body().charStream());
                            if (result.isSuccess()) {
                                String upUserlist = result
                                        .getData();
                                Map<String, Object> msgObj = new HashMap<String, Object>();
                                msgObj.put("blogItemIndex",
                                        blogItemIndex);
                                msgObj.put("upUserlist", upUserlist);
                                Message msg = Message.obtain();
                                msg.obj = msgObj;
                                msg.what = MSG_TOGGLE_UP_SUCCESS;
                                handler.sendMessage(msg);
                            } else {
                                Message msg = Message.obtain();
                                msg.obj = result.getMsg();
                                msg.what = MSG_TOGGLE_UP_FAILURE;
                                handler.sendMessage(msg);
                            }
                        } else {
                            response.body().close();
                            handler.sendEmptyMessage(MSG_SERVER_ERROR);
                        }
                    }
                });
    }
}
