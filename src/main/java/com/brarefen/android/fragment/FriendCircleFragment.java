/*
 * Shows a timeline feed in a RecyclerView inside a SwipeRefreshLayout; an int type sent to the
 * server selects which feed. The feed reloads its first page on view creation, on swipe-down and
 * when a publish-complete broadcast arrives. Scrolling to the last item loads the next page, using
 * the adapter's last item time as the cursor. The loading flag blocks repeat scroll requests until
 * a reply comes back. HTTP callbacks pack their results into Messages for the handler, which stops
 * the refresh animation, clears loading, and then either replaces or appends the adapter's data or
 * shows an error toast.
 */
package com.brarefen.android.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.quanzi.dto.view.TimelineView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.activity.PublishBlogActivity;
import com.brarefen.android.adapter.FriendCircleListAdapter;
import com.brarefen.android.listener.OnLoadMoreListener;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Besides the empty constructor there is one that takes the type. It also stores the type in the
 * arguments bundle, which onCreateView reads, so a fragment recreated through the empty
 * constructor with its saved arguments still gets its type.
 */
@SuppressLint("ValidFragment")
public class FriendCircleFragment extends Fragment {

    protected static final String TAG = "FriendCircleFragment";

    //请求好友圈时间动态列表成功
    private static final int MSG_LIST_TIMELINE_SUCCESS = 0;
    //请求好友圈时间动态列表失败
    private static final int MSG_LIST_TIMELINE_FAILURE = 1;
    //服务器内部错误
    private static final int MSG_SERVER_ERROR = 2;

    //朋友圈时间动态
    public static final int TYPE_FRIEND_CIRCLE = 0;
    //推送内容
    public static final int TYPE_PUSH_CONTENT = 1;
    //我的时光录
    public static final int TYPE_MY_GALLERY = 2;

    /**
     * Sent as the type query parameter, expected to be TYPE_FRIEND_CIRCLE, TYPE_PUSH_CONTENT or
     * TYPE_MY_GALLERY; onCreateView reloads it from the arguments.
     */
    private int type;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private FloatingActionButton publishBtn;

    private FriendCircleListAdapter friendCircleListAdapter;

    /**
     * The same listener that the adapter holds; it is kept here so the scroll listener can trigger
     * it as well.
     */
    private OnLoadMoreListener onLoadMoreListener;

    /**
     * True from the moment a scroll-triggered page request starts until the handler receives any
     * reply. It stops onScrolled, which fires many times, from sending duplicate requests.
     */
    private boolean loading;

    // 数据加载等待提示
    private ProgressDialog progressDialog;

    /**
     * Registered against the hosting activity in onCreateView and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new PublishBlogCompleteReceiver(); // 接收发表博文成功的广播
    private IntentFilter intentFilter;

    public FriendCircleFragment() {
    }

    public FriendCircleFragment(int type) {
        this.type = type;
        // The fragment is recreated through the empty constructor, so the type is also kept in the
        // arguments, and onCreateView overwrites the field from them.
        Bundle args = new Bundle();
        args.putInt("type", type);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Precondition: arguments containing type must be set before the view is created, since
        // getArguments is read here without a null check.
        type = getArguments().getInt("type");
        View view = inflater.inflate(R.layout.fragment_friend_circle, null);
        // 动态广播过滤器
        intentFilter = new IntentFilter();
        // Must match the action that is broadcast after publishing; PublishBlogCompleteReceiver
        // compares against the same string.
        intentFilter.addAction("com.brarefen.android.action.publishblogcomplete");

        // 注册动态广播接收者
        getActivity().registerReceiver(receiver, intentFilter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        publishBtn = (FloatingActionButton) view.findViewById(R.id.btn_publish);

        /**
         * 给SwipeRefreshLayout添加监听器，拖动刷新时会触发此监听。
         */
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //重新加载数据
                doLoadTimeline(null);
            }
        });

        // 创建布局管理器，默认为纵向
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // RecyclerView的尺寸不随内容变化，设置这个选项可以提高性能
        mRecyclerView.setHasFixedSize(true);
        // 设置布局管理器
        mRecyclerView.setLayoutManager(layoutManager);
        // Starts empty; the first doLoadTimeline fills it through initData in the handler.
        List<TimelineView> data = new ArrayList<TimelineView>();
        // 创建适配器
        friendCircleListAdapter = new FriendCircleListAdapter(data, getActivity());
        // 设置适配器
        mRecyclerView.setAdapter(friendCircleListAdapter);
        // 注册上下文菜单，长时间点击时就会弹出菜单
        registerForContextMenu(mRecyclerView);

        // The assignment inside the call also stores this listener in the field that the scroll
        // listener below uses.
        friendCircleListAdapter.setOnLoadMoreListener(onLoadMoreListener = new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                doLoadTimeline(friendCircleListAdapter.getLastItemTimeLong());
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Example: with 20 items, the next page is requested once position 19 becomes
                // visible and no load is pending.
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                if (!loading && lastVisibleItem == totalItemCount - 1) {
                    // End has been reached
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    // The flag is set after the request starts. The reply is handled later as a
                    // separate message on the same thread, so the reset in the handler is not
                    // overwritten by this line.
                    loading = true;
                }
            }
        });

        // 设置发表博文按钮的监听器
        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到发表博文界面
                Intent intent = new Intent(getActivity(), PublishBlogActivity.class);
                startActivity(intent);
            }
        });

        // 获取好友圈数据
        doLoadTimeline(null);

        return view;
    }

    /**
     * 显示数据加载等待进度框
     */
    private void showProgress() {
        // Each call shows a new dialog and the field keeps only the newest, so overlapping loads
        // can leave an earlier dialog open.
        progressDialog = ProgressDialog.show(getActivity(), null, "正在加载数据，请稍后");
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * 隐藏数据加载等待进度框
     */
    private void hideProgress() {
        // A no-op when no dialog was shown or the user already cancelled it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 停止刷新
     */
    void onItemsLoadComplete() {
        // Stop refresh animation
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * 请求服务获取好友圈/推送内容/我的时光录数据
     *
     * @param time 已加载的最后一条的时间，为null时加载第一页
     */
    private void doLoadTimeline(Long time) {
        // 显示请求数据的等待对话框
        showProgress();

        // Final so that the callback sees this call's value when its reply arrives.
        final boolean isFirstPage;
        if (time == null) {
            isFirstPage = true;
        } else {
            isFirstPage = false;
        }
        String url = "";
        if (time == null) {
            // Example: type 2 with no cursor gives ?type=2; with time 1500 it gives
            // ?type=2&time=1500. No page size is sent.
            url = Constants.URL_LIST_CIRCLE_TIMELINE + "?type="
                    + type;
        } else {
            url = Constants.URL_LIST_CIRCLE_TIMELINE + "?type=" + type
                    + "&time=" + time;
        }

        // The access token saved under SP_KEY_ACCESS_TOKEN is attached to the request by
        // asyncGetWithToken.
        String accessToken = SharedPreferencesUtil.getString(getActivity(),
                "SP_KEY_ACCESS_TOKEN");
        HttpUtil.asyncGetWithToken(url, accessToken, new com.squareup.okhttp.Callback() {
            @Override
            public void onResponse(Response response) throws IOException {
                // 隐藏请求数据的等待对话框
                hideProgress();

                if (response.isSuccessful()) {
                    // Parsing reads the body stream; a null result is reported below as a server
                    // error.
                    com.ralrovan.common.dto.View<List<TimelineView>> result = JSONUtil.toListCircleTimelineResponse(response
                            .body().charStream());
                    if (result != null && result.isSuccess()) {
                        List<TimelineView> timelineList = result.getData();

                        // A Message has one obj slot, so the list and the isFirstPage flag are
                        // carried together in a map.
                        Map<String, Object> objMap = new HashMap<String, Object>();
                        objMap.put("timelineList", timelineList);
                        objMap.put("isFirstPage", isFirstPage);
                        Message msg = Message.obtain();
                        msg.obj = objMap;
                        msg.what = MSG_LIST_TIMELINE_SUCCESS;
                        handler.sendMessage(msg);
                    } else if (result != null) {
                        Message msg = Message.obtain();
                        // The server's message text is passed to the handler and shown as a toast.
                        msg.obj = result.getMsg();
                        msg.what = MSG_LIST_TIMELINE_FAILURE;
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(MSG_SERVER_ERROR);
                    }
                } else {
                    // Non-success responses are closed unread, which releases the connection.
                    response.body().close();
                    handler.sendEmptyMessage(MSG_SERVER_ERROR);
                }
            }

            @Override
            public void onFailure(Request arg0, IOException exception) {
                // 隐藏请求数据的等待对话框
                hideProgress();
                // Network failures give the same generic toast as bad responses.
                handler.sendEmptyMessage(MSG_SERVER_ERROR);
            }
        });
    }

    /**
     * The handler is built with the looper of the thread that constructs the fragment, so
     * handleMessage runs there and can update the views.
     */
    @SuppressWarnings("unchecked")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // A reply that arrives after the fragment is detached is dropped, because the toasts
            // need an activity.
            if (getActivity() == null) {
                return;
            }
            // The swipe animation is stopped for every kind of reply, whether success or error.
            if (mSwipeRefreshLayout.isRefreshing()) {
                // stop refreshing
                onItemsLoadComplete();
            }
            // Cleared on success and on failure alike, so scrolling to the end again can request
            // the next page or retry a failed one.
            loading = false;
            if (msg.what == MSG_LIST_TIMELINE_SUCCESS) {
                Map<String, Object> map = (Map<String, Object>) msg.obj;
                List<TimelineView> timelineList = (List<TimelineView>) map.get("timelineList");
                boolean isFirstPage = (Boolean) map.get("isFirstPage");
                // The first page replaces the list, so a swipe refresh or a publish broadcast
                // resets it; later pages are appended.
                if (isFirstPage) {
                    friendCircleListAdapter.initData(timelineList);
                } else {
                    friendCircleListAdapter.appendData(timelineList);
                }
            } else if (msg.what == MSG_LIST_TIMELINE_FAILURE) {
                String errMsg = (String) msg.obj;
                Toast.makeText(FriendCircleFragment.this.getActivity(), errMsg, Toast.LENGTH_SHORT)
                        .show();
            } else if (msg.what == MSG_SERVER_ERROR) {
                Toast.makeText(FriendCircleFragment.this.getActivity(), R.string.error_server_error,
                        Toast.LENGTH_SHORT).show();
            }

        }
    };

    // 接收发表博文成功的广播接收者
    class PublishBlogCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again here, although the filter registered in onCreateView
            // holds only this action.
            if (intent.getAction().equals("com.brarefen.android.action.publishblogcomplete")) {
                // Reloads from the first page so the newly published post appears.
                doLoadTimeline(null);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreateView and uses the same receiver
        // instance.
        super.onDestroy();
        // 注销广播接收器
        getActivity().unregisterReceiver(receiver);
    }
}
