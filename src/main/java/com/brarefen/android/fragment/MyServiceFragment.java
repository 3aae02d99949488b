/*
 * Shows the service list tied to the stored access token as a paged list, with pull-down to reload
 * and pull-up to load more. Each load sends a GET with the token, and its callback packs the
 * result or error into a Message for handler, which updates the adapter or shows a toast. Paging
 * is keyed by time: a null time asks for the first page and replaces the rows, while the time of
 * the last shown row appends the next page. A progress dialog is shown before every request and
 * dismissed in both callbacks.
 */
package com.brarefen.android.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.service.dto.view.MyServiceListItemView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.activity.UserServiceDetailActivity;
import com.brarefen.android.adapter.MyServiceListAdapter;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyServiceFragment extends Fragment implements com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2<ListView>{

	/**
	 * Sent as pageSize on every request, for the first page and later pages alike.
	 */
	private static final int PAGE_SIZE_MY_SERVICE_LIST = 10;
	private static final int MSG_LOAD_MY_SERVICE_SUCCESS = 0;
	private static final int MSG_LOAD_MY_SERVICE_FAILURE = 1;
	private static final int MSG_SERVER_ERROR = 2;
	private PullToRefreshListView pullToRefreshListView;
	private MyServiceListAdapter serviceListAdapter;
	private ProgressDialog progressDialog;
	/**
	 * Bound to the looper of the thread that constructs the fragment. Each of the three codes ends
	 * a running pull gesture before acting, because the plain load from onCreateView is not a
	 * refresh and leaves isRefreshing false.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A detached fragment has no activity for toasts or the adapter's context, so late
			// replies are dropped.
			if (getActivity() == null) {
				return;
			}
			if (msg.what == MSG_LOAD_MY_SERVICE_SUCCESS) {
				if(pullToRefreshListView.isRefreshing()) {
					pullToRefreshListView.onRefreshComplete();
				}
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				@SuppressWarnings("unchecked")
				List<MyServiceListItemView> serviceList = (List<MyServiceListItemView>) map.get("serviceViewList");
				// Unboxes the flag packed in doLoadMyService: a first page replaces the adapter's
				// rows, and any later page is added after them.
				boolean isFirstPage = (Boolean)map.get("isFirstPage");
				if(isFirstPage) {
					serviceListAdapter.initData(serviceList);
				} else {
					serviceListAdapter.appendData(serviceList);
				}
			} else if(msg.what == MSG_LOAD_MY_SERVICE_FAILURE) {
				if(pullToRefreshListView.isRefreshing()) {
					pullToRefreshListView.onRefreshComplete();
				}
				String errMsg = (String) msg.obj;
				Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_SERVER_ERROR) {
				if(pullToRefreshListView.isRefreshing()) {
					pullToRefreshListView.onRefreshComplete();
				}
				Toast.makeText(getActivity(), R.string.error_server_error, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_service, container, false);
		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list_view);
		pullToRefreshListView.setOnRefreshListener(this);
		// BOTH turns on pull-down (onPullDownToRefresh) and pull-up (onPullUpToRefresh) for this
		// list.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		final ListView actualListView = pullToRefreshListView.getRefreshableView();

		serviceListAdapter = new MyServiceListAdapter(getActivity());
		actualListView.setAdapter(serviceListAdapter);
		// Initial load of the first page, with no time cursor.
		this.doLoadMyService(null, PAGE_SIZE_MY_SERVICE_LIST);

		pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row comes from the adapter set above, and its userServiceId is the only data
				// passed to the detail screen, under the extra key "userServiceId".
				MyServiceListItemView curUserServiceData  = (MyServiceListItemView) actualListView.getItemAtPosition(position);
				Integer userServiceId = curUserServiceData.getUserServiceId();
				Intent intent = new Intent(getActivity(), UserServiceDetailActivity.class);
				intent.putExtra("userServiceId", userServiceId);
				startActivity(intent);
			}
		});
		return view;
	}

	private void showProgress() {
		progressDialog = ProgressDialog.show(getActivity(), null, "正在加载数据，请稍后");
		// Back or an outside touch closes the dialog but leaves the request running, and its
		// callbacks still call hideProgress.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(true);
	}
	
	private void hideProgress() {
		// Lets hideProgress run safely when no dialog was ever shown or the user already closed
		// it.
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void doLoadMyService(Long lastTime, int pageSize) {
		this.showProgress();
		// Captured by the callback so the reply knows whether to replace or append, even if
		// another load starts in the meantime.
		final boolean isFirstPage = lastTime == null;
		String url = new String();
		// Example: with pageSize 10 and lastTime 1500 the query is "?time=1500&pageSize=10", and
		// with no lastTime it is only "?pageSize=10".
		if(lastTime != null) {
			url = Constants.URL_LIST_MY_SERVICE + "?time=" + lastTime + "&pageSize="
					+ pageSize;
		} else {
			url = Constants.URL_LIST_MY_SERVICE + "?pageSize=" + pageSize;
		}
		HttpUtil.asyncGetWithToken(
				url,
				SharedPreferencesUtil.getString(MyServiceFragment.this.getActivity(), "SP_KEY_ACCESS_TOKEN"),
				new com.squareup.okhttp.Callback() {

					@Override
					public void onResponse(Response response)
							throws IOException {
						hideProgress();
						// There are three outcomes: an HTTP success with a successful result, an
						// HTTP success with a null or unsuccessful result, and an HTTP error
						// status.
						if(response.isSuccessful()) {
							com.ralrovan.common.dto.View<List<MyServiceListItemView>> result = JSONUtil.toListMyServiceResponse(response.body().charStream());
							if(result != null && result.isSuccess()) {
								List<MyServiceListItemView> serviceViewList = result.getData();
								Map<String, Object> objMap = new HashMap<String, Object>();
								objMap.put("serviceViewList", serviceViewList);
								objMap.put("isFirstPage", isFirstPage);
								Message msg = Message.obtain();
								msg.obj = objMap;
								msg.what = MSG_LOAD_MY_SERVICE_SUCCESS;
								MyServiceFragment.this.handler.sendMessage(msg);
							} else {
								Message msg = Message.obtain();
								// The text is the server's msg, or null when parsing gave no
								// result.
								msg.obj = result != null ? result.getMsg() : null;
								msg.what = MSG_LOAD_MY_SERVICE_FAILURE;
								MyServiceFragment.this.handler.sendMessage(msg);
							}
						} else {
							// The body is never read on this path, so it is closed here to release
							// the response.
							response.body().close();
							MyServiceFragment.this.handler.sendEmptyMessage(MSG_SERVER_ERROR);
						}
					}
					
					@Override
					public void onFailure(Request request, IOException e) {
						hideProgress();
						// Network failures show the same generic server-error toast as non-success
						// statuses.
						MyServiceFragment.this.handler.sendEmptyMessage(MSG_SERVER_ERROR);
					}
				});
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		this.doLoadMyService(null, PAGE_SIZE_MY_SERVICE_LIST);
	}

	@Override
	public void onPullUpToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
		// The cursor is the createTimeUtime of the last row. With an empty adapter there is no
		// cursor, so the pull spinner is only stopped.
		if(serviceListAdapter.getCount() > 0) {
			// Example: with 10 rows loaded, index 9 is the last row, and its time becomes the next
			// request's time.
			MyServiceListItemView lastItem = serviceListAdapter.getItem(serviceListAdapter.getCount() - 1);
			this.doLoadMyService(lastItem.getCreateTimeUtime(), PAGE_SIZE_MY_SERVICE_LIST);
		} else {
			pullToRefreshListView.onRefreshComplete();
		}
	}
}
