/*
 * Lets the user search groups by keyword or run a keyword-less "random" search, shows the paged
 * results in a pull-to-refresh list, and shows one group's details in a centered popup when the
 * adapter reports a group id. doSearchGroup and doLoadGroupInfo send GET requests with an access
 * token. Their OkHttp callbacks hide the matching progress dialog and post a message code to
 * handler, which applies the result on the main thread and then ends the list's refresh state.
 * curPage and keywords hold the parameters of the latest search. The pull gestures reuse them to
 * reload page 1 or fetch the next page, and the handler uses curPage to choose between replacing
 * and appending rows.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.common.dto.view.GroupListView;
import com.ralrovan.api.group.dto.view.GroupDetailView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.adapter.SearchGroupResultListAdapter;
import com.brarefen.android.listener.OnLoadGroupInfoListener;
import com.brarefen.android.util.ActionbarMenuHelper;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;
import com.brarefen.android.util.UrlUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class SearchGroupActivity extends AppCompatActivity implements
		SearchView.OnQueryTextListener ,PullToRefreshBase.OnRefreshListener2<ListView>{
	
	private static final String TAG = SearchGroupActivity.class.getSimpleName();
	
	/**
	 * Message codes sent from the network callbacks to handler; each branch in handleMessage
	 * matches one of these values.
	 */
	private static final int MSG_SEARCH_SUCCESS = 0;
	private static final int MSG_SEARCH_FAILURE = 1;
	private static final int MSG_LOAD_GROUP_INFO_SUCCESS = 2;
	private static final int MSG_LOAD_GROUP_INFO_FAILURE = 3;
	private static final int MSG_SERVER_ERROR = 4;
	
	/**
	 * Number of results requested per page, sent as pageSize with every search.
	 */
	private static final int PAGE_SIZE = 10;

	private SearchView searchView;
	private PullToRefreshListView pullToRefreshListView;
	private SearchGroupResultListAdapter searchResultAdapter;
	private Button randomSearchButton;
	
	private ProgressDialog progressDialog;
	/**
	 * Page number of the latest search request, set before the request is sent rather than on
	 * success; it stays null until the first search, and pull-up paging does nothing while it is
	 * null.
	 */
	private Integer curPage;
	/**
	 * Keywords of the latest search; null after a random search, in which case both pull gestures
	 * only end the refresh.
	 */
	private String keywords;
	
	private ProgressDialog loadInfoProgressDialog;
	private PopupWindow mPopWindow;
	private View layoutView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_group);
		
		// Anchor view that the group-info popup is shown over.
		layoutView = findViewById(R.id.search_group_layout);
		
		// 初始化下拉刷新列表和其Adapter
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.list_view);
		pullToRefreshListView.setOnRefreshListener(this);
		// BOTH enables the pull-down gesture (reload page 1) and the pull-up gesture (next page).
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		ListView actualListView = pullToRefreshListView.getRefreshableView();
		searchResultAdapter = new SearchGroupResultListAdapter(SearchGroupActivity.this);
		actualListView.setAdapter(searchResultAdapter);
		// The adapter reports a group id, which starts a detail request and, on success, opens the
		// popup.
		searchResultAdapter.setLoadGroupInfoListener(new OnLoadGroupInfoListener() {
			@Override
			public void showGroupInfo(Integer groupId) {
				doLoadGroupInfo(groupId);
			}
		});
		
		// 初始化搜索视图
		searchView = (SearchView) findViewById(R.id.search_view);		
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(SearchGroupActivity.this);
		searchView.setSubmitButtonEnabled(true);
		
		randomSearchButton = (Button) findViewById(R.id.btn_random_search);
		randomSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Null keywords build a URL with only page and pageSize, e.g. ?page=1&pageSize=10,
				// and also clear the stored keywords.
				doSearchGroup(null,1);
			}
		});
		
		ActionbarMenuHelper.forceShowOverflowMenu(SearchGroupActivity.this);
		
	}
	
	private void showSearchProgress(){
		// Each call replaces progressDialog with a new dialog; it is cancelable so the user can
		// dismiss it while the request keeps running.
		progressDialog = ProgressDialog.show(SearchGroupActivity.this, null, "正在搜索，请稍后");
		progressDialog.setCancelable(true);
    	progressDialog.setCanceledOnTouchOutside(true);
	}
	
	private void hideSearchProgress(){
		// The guard lets this run even if no dialog was shown or the user already cancelled it.
		if(progressDialog!=null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
	private void showLoadInfoProgress(){
		loadInfoProgressDialog = ProgressDialog.show(SearchGroupActivity.this, null, "正在加载数据，请稍后");
		loadInfoProgressDialog.setCancelable(true);
    	loadInfoProgressDialog.setCanceledOnTouchOutside(true);
	}
	
	private void hideLoadInfoProgress(){
		if(loadInfoProgressDialog!=null && loadInfoProgressDialog.isShowing()){
			loadInfoProgressDialog.dismiss();
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_group, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Created during construction on the main thread, so messages are handled there; the OkHttp
	 * callbacks post here instead of touching views directly.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == MSG_SEARCH_SUCCESS){
				if(searchResultAdapter!=null){
					GroupListView groupListView = (GroupListView) msg.obj;
					// curPage is the page of the latest request: page 1 replaces the list, and any
					// later page is appended below the existing rows.
					if (curPage == 1) {
						searchResultAdapter.initData(groupListView.getGroups());
					} else {
						searchResultAdapter.appendData(groupListView.getGroups());
					}
				}
			}
			else if (msg.what == MSG_SEARCH_FAILURE){
				// obj carries the server's message, or null when the body could not be parsed into
				// a result.
				String errorMsg = (String) msg.obj;
				Toast.makeText(SearchGroupActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
			else if(msg.what == MSG_LOAD_GROUP_INFO_SUCCESS){
				GroupDetailView groupDetailView = (GroupDetailView) msg.obj;
				showPopupWindow(groupDetailView);
			}
			else if(msg.what == MSG_LOAD_GROUP_INFO_FAILURE){
				Toast.makeText(SearchGroupActivity.this, R.string.error_load_error, Toast.LENGTH_SHORT).show();
			}else if(msg.what == MSG_SERVER_ERROR){
				Toast.makeText(SearchGroupActivity.this, R.string.error_server_error, Toast.LENGTH_SHORT).show();
			}
			
			// 无论成功或失败，都要取消刷新状态
			pullToRefreshListView.onRefreshComplete();
		}
	};

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-down repeats the last keyword search from page 1; with no keywords there is nothing
		// to repeat, so the spinner is stopped at once.
		if (keywords != null) {
			doSearchGroup(keywords, 1);
		} else {
			pullToRefreshListView.onRefreshComplete();
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (keywords != null && curPage != null) {
			// E.g. after page 2 has loaded for some keywords, pull-up requests page 3, and the
			// handler appends its results.
			doSearchGroup(keywords, curPage + 1);
		} else {
			pullToRefreshListView.onRefreshComplete();
		}
	}
	

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to SearchView's default handling; searches run only on
		// submit.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Blank or whitespace-only queries are rejected with a toast and no request is sent.
		if(query==null || query.trim().length() == 0){
			Toast.makeText(this, R.string.searchgroup_keywords_invalid, Toast.LENGTH_SHORT).show();
		}else{
			doSearchGroup(query, 1);
		}
		
		// Returning false lets SearchView also perform its default submit action.
		return false;
	}
	
	private void doSearchGroup(String keywords, Integer page) {
		// Both values are stored before the request is built, so they reflect the latest attempt
		// even if it fails or returns early.
		this.curPage = page;
		this.keywords = keywords;
		
		String url = null;
		// Example: keywords "abc" and page 2 give URL_SEARCH_GROUP +
		// "?keywords=abc&page=2&pageSize=10"; blank keywords leave out the keywords parameter
		// entirely.
		StringBuffer sb = new StringBuffer(Constants.URL_SEARCH_GROUP);
		try {
			sb.append("?");
			if (keywords != null && keywords.trim().length() != 0) {
				// 关键字需进行两次URL编码
				sb.append("keywords=")
						.append(UrlUtils.urlEncode(UrlUtils
								.urlEncode(keywords))).append("&");
			}
			sb.append("page=").append(page).append("&")
					.append("pageSize=").append(PAGE_SIZE);
			url = sb.toString();
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, no progress dialog is shown and no request is sent.
			return;
		}
		
		// 获取Access Token
		String accessToken = SharedPreferencesUtil.getString(SearchGroupActivity.this, 
				"SP_KEY_ACCESS_TOKEN");
		
		showSearchProgress();

		// 异步发送搜索请求
		HttpUtil.asyncGetWithToken(url, accessToken, new com.squareup.okhttp.Callback() {
			@Override
			public void onResponse(Response response) throws IOException {
				// The dialog is dismissed before parsing, so it closes for every outcome handled
				// below.
				hideSearchProgress();
				if (response.isSuccessful()) {
					// Parses the body stream into a result wrapper; success requires both a
					// non-null result and its success flag.
					com.ralrovan.common.dto.View<GroupListView> result = JSONUtil.toSearchGroupResponse(response.body()
								.charStream());
					if (result != null && result.isSuccess()) {
						GroupListView groupListView = result.getData();
	
						Message message = Message.obtain();
						message.obj = groupListView;
						message.what = MSG_SEARCH_SUCCESS;
						handler.sendMessage(message);
					} else {
						Message message = Message.obtain();
						message.obj = result == null ? null : result.getMsg();
						message.what = MSG_SEARCH_FAILURE;
						handler.sendMessage(message);
					}
				} else {
					// For a non-2xx response the unread body is closed and only a generic
					// server-error toast is shown.
					response.body().close();
					handler.sendEmptyMessage(MSG_SERVER_ERROR);
				}
			}

			@Override
			public void onFailure(Request request, IOException e) {
				hideSearchProgress();
				// Network failures also map to MSG_SERVER_ERROR, so the handler still ends the
				// refresh state.
				handler.sendEmptyMessage(MSG_SERVER_ERROR);
			}
		});
	}

	/**
	 * Fetches one group's details using the same token and progress-dialog pattern as
	 * doSearchGroup; on success it opens the popup through MSG_LOAD_GROUP_INFO_SUCCESS.
	 */
	private void doLoadGroupInfo(Integer groupId) {

		// 获取Access Token
		String accessToken = SharedPreferencesUtil.getString(SearchGroupActivity.this, 
				"SP_KEY_ACCESS_TOKEN");
		
		showLoadInfoProgress();
		
		// groupId is appended unencoded as the only query parameter, e.g. ?groupId=42.
		HttpUtil.asyncGetWithToken(Constants.URL_LOAD_GROUP_DETAIL + "?groupId=" + groupId, accessToken,
				new com.squareup.okhttp.Callback() {
					@Override
					public void onResponse(Response response)
							throws IOException {
						hideLoadInfoProgress();
						if (response.isSuccessful()) {
							com.ralrovan.common.dto.View<GroupDetailView> result = JSONUtil.toLoadGroupDetailResponse(response
										.body().charStream());
							if (result != null && result.isSuccess()) {
								GroupDetailView groupDetailView = result.getData();
	
								Message msg = Message.obtain();
								msg.obj = groupDetailView;
								msg.what = MSG_LOAD_GROUP_INFO_SUCCESS;
								handler.sendMessage(msg);
							} else {
								Message message = Message.obtain();
								message.obj = result == null ? null : result.getMsg();
								// Any parse or business failure shows a generic load-error toast;
								// the handler does not display the server message set here.
								message.what = MSG_LOAD_GROUP_INFO_FAILURE;
								handler.sendMessage(message);
							}
						} else {
							response.body().close();
							handler.sendEmptyMessage(MSG_SERVER_ERROR);
						}
					}

					@Override
					public void onFailure(Request request, IOException e) {
						hideLoadInfoProgress();
						handler.sendEmptyMessage(MSG_SERVER_ERROR);
					}
				});
	}
	
	/**
	 * Inflates the group-info layout, fills it from the detail view and shows it centered over
	 * layoutView.
	 */
	private void showPopupWindow(GroupDetailView groupDetailView) {
		
		View contentView = LayoutInflater.from(SearchGroupActivity.this).inflate(R.layout.popwindow_group_info, null);
		
		TextView groupNameTv = (TextView) contentView.findViewById(R.id.tv_groupname);
		TextView groupDescTv = (TextView) contentView.findViewById(R.id.tv_groupdesc);
		TextView groupMemberCountTv = (TextView) contentView.findViewById(R.id.tv_groupmemeber_count);
		TextView groupActivityCountTv = (TextView) contentView.findViewById(R.id.tv_groupactivity_count);
		TextView groupShareCountTv = (TextView) contentView.findViewById(R.id.tv_groupshare_count);
		
		groupNameTv.setText(groupDetailView.getGroupName());
		groupDescTv.setText(groupDetailView.getGroupDesc());
		// Null counts become empty text rather than the string "null".
		groupMemberCountTv.setText(groupDetailView.getMemberCount()==null?"":String.valueOf(groupDetailView.getMemberCount()));
		groupActivityCountTv.setText(groupDetailView.getActivityCount()==null?"":String.valueOf(groupDetailView.getActivityCount()));
		groupShareCountTv.setText(groupDetailView.getShareCount()==null?"":String.valueOf(groupDetailView.getShareCount()));
		
		// Each call creates a new window and keeps it in mPopWindow; the true argument makes it
		// focusable.
		mPopWindow = new PopupWindow(contentView,
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		mPopWindow.setContentView(contentView);
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.setFocusable(true);
		// Together with the outside-touchable setting, a background drawable lets a touch outside
		// the window dismiss it.
		mPopWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopWindow.showAtLocation(layoutView, Gravity.CENTER,0,0);
	}
	
}
