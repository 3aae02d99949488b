/*
 * Searches for users by keyword or at random, pages the results into a pull-to-refresh list, and
 * shows a tapped user's profile in a popup. Each request runs through HttpUtil with the stored
 * access token. Its callback turns the parsed response into a Message for the handler, which
 * updates the list or popup and ends the refresh animation. The fields keywords and curPage keep
 * the last search, so pulls can repeat it or fetch the page after it.
 */
package com.brarefen.android.activity;

import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.common.dto.view.UserInfoView;
import com.ralrovan.api.common.dto.view.UserListView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.adapter.SearchFriendResultListAdapter;
import com.brarefen.android.listener.OnLoadUserInfoListener;
import com.brarefen.android.util.ActionbarMenuHelper;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.ImageLoaderUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;
import com.brarefen.android.util.UrlUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 搜索好友
 */
public class SearchFriendActivity extends AppCompatActivity
    implements SearchView.OnQueryTextListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    private static final String TAG = "SearchFriendActivity";
    /**
     * Message codes the network callbacks send to the handler, which picks its branch by them.
     */
    private static final int MSG_SEARCH_SUCCESS = 0;
    private static final int MSG_SEARCH_FAILURE = 1;
    private static final int MSG_LOAD_USER_INFO_SUCCESS = 2;
    private static final int MSG_LOAD_USER_INFO_FAILURE = 3;
    private static final int MSG_SERVER_ERROR = 4;

    /**
     * Sent as pageSize in every search request.
     */
    private static final int PAGE_SIZE = 10;

    private PullToRefreshListView pullToRefreshListView;
    private SearchFriendResultListAdapter searchResultAdapter;
    private SearchView searchView;
    private Button randomSearchButton;
    private ProgressDialog progressDialog;
    private ProgressDialog loadInfoProgressDialog;
    /**
     * Keywords of the last search, set even if the request never completes; null after a random
     * search, which makes both pull gestures just end the refresh.
     */
    private String keywords;
    /**
     * Page of the last requested search. It is set before the reply arrives and kept if the
     * request fails, so a failed pull-up from page 2 still leaves 3 here and the next pull-up asks
     * for page 4.
     */
    private Integer curPage;
    /**
     * Anchor view the user-info popup is centred on.
     */
    private View layoutView;
    private PopupWindow mPopWindow;

    /**
     * Created while the activity is built, so it handles messages on that thread's looper and can
     * touch views that the network callbacks must not.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SEARCH_SUCCESS) {
                if (searchResultAdapter != null) {
                    UserListView userListView = (UserListView)msg.obj;
                    // Page 1 replaces the list and any later page appends; for example, a pull-up
                    // after page 2 requests page 3, and its users go below the existing rows.
                    if (curPage == 1) {
                        searchResultAdapter.initData(userListView.getUsers());
                    } else {
                        searchResultAdapter.appendData(userListView.getUsers());
                    }
                }
            } else if (msg.what == MSG_SEARCH_FAILURE) {
                // Null when the response body could not be parsed, so the toast text is then
                // empty.
                String errorMsg = (String)msg.obj;
                Toast.makeText(SearchFriendActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            } else if (msg.what == MSG_LOAD_USER_INFO_SUCCESS) {
                UserInfoView userInfoView = (UserInfoView)msg.obj;
                showPopupWindow(userInfoView);
            } else if (msg.what == MSG_LOAD_USER_INFO_FAILURE) {
                Toast.makeText(SearchFriendActivity.this, R.string.error_load_error, Toast.LENGTH_SHORT).show();
            } else if (msg.what == MSG_SERVER_ERROR) {
                Toast.makeText(SearchFriendActivity.this, R.string.error_server_error, Toast.LENGTH_SHORT).show();
            }

            // Runs after every message kind, including the user-info ones, so any reply ends a
            // running pull-to-refresh.
            pullToRefreshListView.onRefreshComplete();
        }
    };

    //显示用户信息
    private void showPopupWindow(UserInfoView userInfoView) {
        // Inflates a fresh layout on each call, so no state from an earlier popup carries over.
        View contentView = LayoutInflater.from(this).inflate(R.layout.popwindow_user_info, null);
        View publicView = contentView.findViewById(R.id.ll_public);
        ImageView userHeadIv = (ImageView)contentView.findViewById(R.id.iv_userhead);
        TextView nicknameTv = (TextView)contentView.findViewById(R.id.tv_nickname);
        TextView realnameTv = (TextView)contentView.findViewById(R.id.tv_realname);
        TextView sexTv = (TextView)contentView.findViewById(R.id.tv_sex);
        TextView countryTv = (TextView)contentView.findViewById(R.id.tv_country);

        TextView emailTv = (TextView)contentView.findViewById(R.id.tv_email);
        TextView mobileTv = (TextView)contentView.findViewById(R.id.tv_mobile);
        TextView qqTv = (TextView)contentView.findViewById(R.id.tv_qq);
        TextView wechatTv = (TextView)contentView.findViewById(R.id.tv_wechat);
        TextView degreeTv = (TextView)contentView.findViewById(R.id.tv_degree);
        TextView workExperienceTv = (TextView)contentView.findViewById(R.id.tv_work_experience);
        TextView researchExperienceTv = (TextView)contentView.findViewById(R.id.tv_research_experience);
        TextView extraTv = (TextView)contentView.findViewById(R.id.tv_extra);

        String userHead = userInfoView.getUserHead();
        // The image loader is only called when the user has a head image URL.
        if (userHead != null) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(userHead, userHeadIv, ImageLoaderUtil.getDisplayImageOptions());
        }
        // Null fields show as empty text rather than the string "null".
        nicknameTv.setText(userInfoView.getNickName() == null ? "" : userInfoView.getNickName());
        sexTv.setText(userInfoView.getSex() == null ? "" : userInfoView.getSex());
        countryTv.setText(userInfoView.getCountryName() == null ? "" : userInfoView.getCountryName());

        // A null public flag counts as private: the whole public section is hidden and its fields
        // are left unset.
        if (userInfoView.getIsPublic() != null && userInfoView.getIsPublic()) {
            realnameTv.setText(userInfoView.getRealName() == null ? "" : userInfoView.getRealName());
            emailTv.setText(userInfoView.getEmail() == null ? "" : userInfoView.getEmail());
            mobileTv.setText(userInfoView.getMobile() == null ? "" : userInfoView.getMobile());
            qqTv.setText(userInfoView.getQq() == null ? "" : userInfoView.getQq());
            wechatTv.setText(userInfoView.getWechat() == null ? "" : userInfoView.getWechat());
            degreeTv.setText(userInfoView.getDegree() == null ? "" : userInfoView.getDegree());
            researchExperienceTv.setText(userInfoView.getResearchExperience() == null ? "" : userInfoView.getResearchExperience());
            workExperienceTv.setText(userInfoView.getWorkExperience() == null ? "" : userInfoView.getWorkExperience());
            extraTv.setText(userInfoView.getExtra() == null ? "" : userInfoView.getExtra());
        } else {
            publicView.setVisibility(View.GONE);
        }

        // Focusable with outside touches and a background drawable, so a tap outside the popup
        // dismisses it.
        mPopWindow = new PopupWindow(contentView,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        mPopWindow.setContentView(contentView);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setFocusable(true);
        mPopWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopWindow.showAtLocation(layoutView, Gravity.CENTER, 0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_friend);

        layoutView = findViewById(R.id.search_friend_layout);

        //结果列表
        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.list_view);
        pullToRefreshListView.setOnRefreshListener(this);
        // BOTH turns on pull-down, which repeats page 1, and pull-up, which loads the next page.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        ListView actualListView = pullToRefreshListView.getRefreshableView();
        searchResultAdapter = new SearchFriendResultListAdapter(this);
        actualListView.setAdapter(searchResultAdapter);

        //搜索框
        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(true);

        //随机好友按钮
        randomSearchButton = (Button) findViewById(R.id.btn_random_search);
        randomSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null keywords leave the keywords parameter out of the URL, giving page 1 of a
                // random search.
                doSearchFriend(null, 1);
            }
        });

        ActionbarMenuHelper.forceShowOverflowMenu(this);

        // The adapter calls this with a row's user id; the view argument is not used.
        searchResultAdapter.setLoadUserInfoListener(new OnLoadUserInfoListener() {
            @Override
            public void showUserInfo(Integer userId, View view) {
                doLoadUserInfo(userId);
            }
        });
    }

    private void showSearchProgress() {
        // Cancelable both by back and by outside touch, so the user can dismiss it before the
        // reply arrives.
        progressDialog = ProgressDialog.show(this, null, "正在搜索，请稍后");
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
    }

    private void hideSearchProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showLoadProgress() {
        loadInfoProgressDialog = ProgressDialog.show(this, null, "正在加载数据，请稍后");
        loadInfoProgressDialog.setCancelable(true);
        loadInfoProgressDialog.setCanceledOnTouchOutside(true);
    }

    private void hideLoadProgress() {
        if (loadInfoProgressDialog != null && loadInfoProgressDialog.isShowing()) {
            loadInfoProgressDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_friend, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Refreshes from page 1 with the same keywords; with none stored the refresh is ended at
        // once.
        if (keywords != null) {
            doSearchFriend(keywords, 1);
        } else {
            pullToRefreshListView.onRefreshComplete();
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Requests the page after the last one requested, reusing the stored keywords.
        if (keywords != null && curPage != null) {
            doSearchFriend(keywords, curPage + 1);
        } else {
            pullToRefreshListView.onRefreshComplete();
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView's default handling; no search runs until
        // submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Blank or whitespace-only queries are rejected; a valid query is stored and sent
        // untrimmed.
        if (query != null && query.trim().length() != 0) {
            doSearchFriend(query, 1);
        } else {
            Toast.makeText(this, R.string.searchfriend_keywords_invalid, Toast.LENGTH_SHORT).show();
        }
        // Returning false lets the SearchView also run its default submit action.
        return false;
    }

    private void doSearchFriend(String keywords, Integer page) {
        // State is stored before the URL is built, so even the early return on an encoding error
        // leaves these fields changed.
        this.keywords = keywords;
        this.curPage = page;

        StringBuffer sb = new StringBuffer(Constants.URL_SEARCH_USER);
        String url;
        try {
            // For keywords "ab" on page 1 the query becomes "?keywords=" plus the twice-encoded
            // text, then "&page=1&pageSize=10". For a random search it is just
            // "?page=1&pageSize=10".
            sb.append("?");
            // Blank keywords are left out, the same as null.
            if (keywords != null && keywords.trim().length() != 0) {
                //关键词做两次URL编码
                sb.append("keywords=").append(
                        UrlUtils.urlEncode(UrlUtils.urlEncode(keywords))).append("&");
            }
            sb.append("page=").append(page).append("&").append("pageSize=").append(PAGE_SIZE);
            url = sb.toString();
        } catch (UnsupportedEncodingException ex) {
            // Returns before the progress dialog is shown, so nothing is shown to the user and no
            // message reaches the handler.
            return;
        }
        // Token saved under this preference key and passed to each request.
        String accessToken = SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN");
        showSearchProgress();
        HttpUtil.asyncGetWithToken(url, accessToken, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Transport failures show the generic server-error toast, not a search error.
                hideSearchProgress();
                handler.sendEmptyMessage(MSG_SERVER_ERROR);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                hideSearchProgress();
                if (response.isSuccessful()) {
                    // Parses the body's character stream into a result wrapper holding a success
                    // flag, a message and the user list.
                    com.ralrovan.common.dto.View<UserListView> result = JSONUtil.toSearchUserResponse(response.body().charStream());
                    if (result != null && result.isSuccess()) {
                        //搜索成功
                        UserListView userListView = result.getData();
                        Message message = Message.obtain();
                        message.obj = userListView;
                        message.what = MSG_SEARCH_SUCCESS;
                        handler.sendMessage(message);
                    } else {
                        //搜索失败
                        Message message = Message.obtain();
                        // A null result means the body could not be parsed, so no server message
                        // is available.
                        message.obj = result == null ? null : result.getMsg();
                        message.what = MSG_SEARCH_FAILURE;
                        handler.sendMessage(message);
                    }
                } else {
                    // Non-2xx replies are not parsed; their body is closed here before reporting a
                    // server error.
                    response.body().close();
                    handler.sendEmptyMessage(MSG_SERVER_ERROR);
                }
            }
        });
    }

    private void doLoadUserInfo(Integer userId) {
        // Appends the user id as the only query parameter.
        String url = Constants.URL_LOAD_OTHER_USER_INFO + "?userId=" + userId;
        showLoadProgress();
        String accessToken = SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN");
        HttpUtil.asyncGetWithToken(url, accessToken, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                hideLoadProgress();
                handler.sendEmptyMessage(MSG_SERVER_ERROR);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The dialog is dismissed before the status is checked, so it closes on every
                // reply.
                hideLoadProgress();
                if (response.isSuccessful()) {
                    com.ralrovan.common.dto.View<UserInfoView> result = JSONUtil.toLoadOtherUserInfoResponse(response.body().charStream());
                    if (result != null && result.isSuccess()) {
                        //加载成功
                        UserInfoView userInfoView = result.getData();
                        Message msg = Message.obtain();
                        msg.obj = userInfoView;
                        msg.what = MSG_LOAD_USER_INFO_SUCCESS;
                        handler.sendMessage(msg);
                    } else {
                        //加载失败
                        Message msg = Message.obtain();
                        // The handler ignores this text for load failures and shows a fixed error
                        // string instead.
                        msg.obj = result == null ? null : result.getMsg();
                        msg.what = MSG_LOAD_USER_INFO_FAILURE;
                        handler.sendMessage(msg);
                    }
                } else {
                    // The non-2xx body is closed without being read, as in the search request.
                    response.body().close();
                    handler.sendEmptyMessage(MSG_SERVER_ERROR);
                }
            }
        });
    }
}
