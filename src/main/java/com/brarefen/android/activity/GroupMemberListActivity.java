/*
 * Shows the members of one group as a paged list that the user can pull to refresh, loading each
 * page from the server with the stored access token. onCreate reads the group id from the
 * launching intent, wires the pull-to-refresh list to its adapter and requests page 1. Pulling
 * down requests page 1 again, and pulling up requests the page after curPage. doListGroupMember
 * records the requested page, sends an asynchronous GET and forwards the parsed result to handler,
 * which replaces or appends adapter data depending on curPage.
 */
package com.brarefen.android.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.group.dto.view.GroupMemberView;
import com.ralrovan.common.dto.View;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.adapter.GroupMemberListAdapter;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.List;

public class GroupMemberListActivity extends AppCompatActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * Codes that the network callback sends to handler; every one ends the refresh animation, and
     * only the success message carries a member list in obj.
     */
    private static final int MSG_LIST_GROUP_MEMBER_SUCCESS = 1;
    private static final int MSG_LIST_GROUP_MEMBER_FAILURE = 2;
    private static final int MSG_SERVER_ERROR = 3;
    private ProgressDialog progressDialog;

    private Integer groupId;

    private PullToRefreshListView pullToRefreshListView;

    private GroupMemberListAdapter groupMemberListAdapter;

    /**
     * Set by doListGroupMember before the request is sent, so it holds the page last asked for
     * rather than the last one received.
     */
    private Integer curPage;

    /**
     * Bound to the thread that builds the activity, so handleMessage can touch the list view and
     * adapter while the OkHttp callbacks, which run elsewhere, only post messages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_LIST_GROUP_MEMBER_SUCCESS) {
                pullToRefreshListView.onRefreshComplete();

                List<GroupMemberView> memberList = (List<GroupMemberView>)msg.obj;

                // Page 1 replaces the adapter contents on the first load or a pull-down, while any
                // later page is appended, so after a pull-up from page 2 the third page lands
                // below the first two.
                if (GroupMemberListActivity.this.curPage == 1) {
                    groupMemberListAdapter.initData(memberList);
                } else {
                    groupMemberListAdapter.appendData(memberList);
                }
            } else if (msg.what == MSG_LIST_GROUP_MEMBER_FAILURE) {
                pullToRefreshListView.onRefreshComplete();
            } else if (msg.what == MSG_SERVER_ERROR) {
                pullToRefreshListView.onRefreshComplete();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_list);

        // A missing extra yields 0, which is treated as no group.
        groupId = this.getIntent().getIntExtra("groupId", 0);

        if (groupId == 0) {
            this.finish();
        }

        pullToRefreshListView = (PullToRefreshListView)findViewById(R.id.list_view);
        pullToRefreshListView.setOnRefreshListener(this);
        // BOTH enables pulling in either direction, routing gestures to onPullDownToRefresh and
        // onPullUpToRefresh.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        ListView actualListView = pullToRefreshListView.getRefreshableView();
        groupMemberListAdapter = new GroupMemberListAdapter(this);
        actualListView.setAdapter(groupMemberListAdapter);

        doListGroupMember(groupId, 1);
    }

    private void showProgress() {
        progressDialog = ProgressDialog.show(this, null, "正在加载数据，请稍后");
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        if (groupId != null) {
            doListGroupMember(groupId, 1);
        } else {
            pullToRefreshListView.onRefreshComplete();
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // With curPage at 2, this requests page 3, and handler appends it because the page is not
        // 1.
        if (curPage != null) {
            doListGroupMember(groupId, curPage + 1);
        } else {
            pullToRefreshListView.onRefreshComplete();
        }
    }

    private void doListGroupMember(final Integer groupId, final Integer page) {
        showProgress();

        curPage = page;

        StringBuffer sb = new StringBuffer(Constants.URL_LIST_GROUP_MEMBER);
        // For groupId 7 and page 2 this appends "?groupId=7&page=2" to the base list URL.
        sb.append("?").append("groupId=").append(groupId).append("&").append("page=").append(page);
        String url = sb.toString();

        // The token is read from shared preferences on each call, and both callbacks only dismiss
        // the dialog and post to handler.
        HttpUtil.asyncGetWithToken(url, SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN"), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                hideProgress();
                handler.sendEmptyMessage(MSG_SERVER_ERROR);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                hideProgress();
                if (response.isSuccessful()) {
                    // A null or unsuccessful parsed result is reported as a list failure rather
                    // than a server error.
                    View<List<GroupMemberView>> result = JSONUtil.toListGroupMemberResponse(response.body().charStream());
                    if (result != null && result.isSuccess()) {
                        List<GroupMemberView> memberList = result.getData();
                        Message message = Message.obtain();
                        message.obj = memberList;
                        message.what = MSG_LIST_GROUP_MEMBER_SUCCESS;
                        handler.sendMessage(message);
                    } else {
                        handler.sendEmptyMessage(MSG_LIST_GROUP_MEMBER_FAILURE);
                    }
                } else {
                    // The body is closed here because it is never read on a non-success status.
                    response.body().close();
                    handler.sendEmptyMessage(MSG_SERVER_ERROR);
                }
            }
        });
    }
}
