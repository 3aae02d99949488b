/*
 * Shows the user's circle timeline in a RecyclerView with swipe-to-refresh and loads older posts
 * when scrolling reaches the last item. It also deletes a post after a confirmation dialog and
 * opens the publish screen from a floating button. Load and delete requests go through HttpUtil
 * with the stored token, and their callbacks post coded Messages to a main-thread handler. The
 * handler clears the swipe spinner and the loading flag, then replaces, appends or removes adapter
 * data. Paging is keyed by the time of the last item: a null time fetches the first page, which
 * replaces the data, and any other time appends. A receiver for the publish-complete broadcast
 * reloads the first page; it is registered in onCreateView and unregistered in onDestroy.
 */
package com.brarefen.android.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.quanzi.dto.view.TimelineView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.activity.PublishBlogActivity;
import com.brarefen.android.adapter.MyCircleListAdapter;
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
 * 我的圈子
 *
 */
public class MyCircleFragment extends Fragment{

	protected static final String TAG = MyCircleFragment.class.getSimpleName();

	/**
	 * The context-menu id and the message codes are matched in separate places, so both sets can
	 * start at 0 without clashing.
	 */
	private static final int MENU_ID_DELETE = 0;
	private static final int MSG_LIST_TIMELINE_SUCCESS = 0;
	private static final int MSG_LIST_TIMELINE_FAILURE = 1;
	private static final int MSG_SERVER_ERROR = 2;
	private static final int MSG_DELETE_TIMELINE_SUCCESS = 3;
	private static final int MSG_DELETE_TIMELINE_FAILURE = 4;
	private static final int MSG_DELETE_TIMELINE_ERROR = 5;
	
	private IntentFilter intentFilter;

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private RecyclerView mRecyclerView;
	private FloatingActionButton publishBtn;

	private MyCircleListAdapter myCircleListAdapter;
	private ProgressDialog progressDialog;
	private ProgressDialog deleteProgressDialog;

	private OnLoadMoreListener onLoadMoreListener;
	
	/**
	 * This flag keeps the scroll listener from firing a new page load on every scroll event while
	 * the last item is visible. It is set after onLoadMore and cleared by the handler on any
	 * message.
	 */
	private boolean loading;
	
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			 if (intent.getAction().equals("com.brarefen.android.action.publishblogcomplete")){
				//广播更新
				doLoadTimeline(null);
			 }
		}
	};
	
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg){
			if(getActivity() == null) {
				return;
			}
			// The swipe spinner is stopped only if a swipe started this load; paging and other
			// loads never turned it on.
			if(mSwipeRefreshLayout.isRefreshing()) {
				onItemsLoadComplete();
			}
			// The flag is cleared for every message kind, including errors and delete results, so
			// a failed page load can be retried on the next scroll.
			loading = false;

			if(msg.what == MSG_LIST_TIMELINE_SUCCESS){
				Map<String,Object> map = (Map<String,Object>)msg.obj;
				List<TimelineView> timelineList = (List<TimelineView>)map.get("timelineList");
				// The Boolean stored by doLoadTimeline is unboxed here. It decides whether the
				// page replaces the list (first page) or extends it.
				boolean isFirstPage = (Boolean)map.get("isFirstPage");
				if(isFirstPage) {
					myCircleListAdapter.initData(timelineList);
				}else{
					myCircleListAdapter.appendData(timelineList);
				}
			}else if(msg.what == MSG_LIST_TIMELINE_FAILURE){
				String errMsg = (String)msg.obj;
				Toast.makeText(getActivity(),errMsg,Toast.LENGTH_SHORT).show();
			}else if(msg.what == MSG_SERVER_ERROR){
				Toast.makeText(getActivity(), R.string.error_server_error, Toast.LENGTH_SHORT).show();
			}else if(msg.what == MSG_DELETE_TIMELINE_SUCCESS){
				Integer timelineId = (Integer)msg.obj;
				// The deleted row is removed locally by id. A null id leaves the list as it is.
				if(timelineId != null) {
					myCircleListAdapter.deleteByTimelineId(timelineId);
				}
			}else if(msg.what == MSG_DELETE_TIMELINE_FAILURE){
				String errMsg = (String)msg.obj;
				Toast.makeText(getActivity(),errMsg,Toast.LENGTH_SHORT).show();
			}else if(msg.what == MSG_DELETE_TIMELINE_ERROR){
				Toast.makeText(getActivity(), R.string.error_server_error, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_friend_circle, null);
		
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.brarefen.android.action.publishblogcomplete");
		// The receiver is registered on the host activity before any view is looked up, and
		// onDestroy unregisters it the same way.
		getActivity().registerReceiver(receiver,intentFilter);
		
		mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
		mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		publishBtn = (FloatingActionButton)view.findViewById(R.id.btn_publish);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh(){
				doLoadTimeline(null);
			}
		});
		
		final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		// setHasFixedSize tells RecyclerView that its own size does not change with adapter
		// contents, so it can skip relayout when items change.
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(layoutManager);
		List<TimelineView> data = new ArrayList<TimelineView>();
		myCircleListAdapter = new MyCircleListAdapter(data,getActivity());
		mRecyclerView.setAdapter(myCircleListAdapter);
		
		// A long press on an item opens this context menu through openContextMenu; the menu is
		// built in onCreateContextMenu.
		this.registerForContextMenu(mRecyclerView);
		
		// The listener is kept in a field as well as given to the adapter, so the scroll listener
		// below can call it directly.
		myCircleListAdapter.setOnLoadMoreListener(onLoadMoreListener = new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				//加载最后一条之前的数据
				doLoadTimeline(myCircleListAdapter.getLastItemTimeLong());
			}
		});
		
		myCircleListAdapter.setOnItemLongClickListener(new MyCircleListAdapter.OnItemLongClickListener() {
			@Override
			public void onLongClick(View v,int position) {
				// The pressed position is not used; the menu that opens offers a delete item,
				// handled in onContextItemSelected.
				getActivity().openContextMenu(mRecyclerView);
			}
		});
		
		myCircleListAdapter.setTimelineDeleteListener(new MyCircleListAdapter.TimelineDeleteListener(){
			@Override
			public void onTimelineDelete(final Integer timelineId){
				// Deletion waits for the positive button. The negative button just closes the
				// dialog.
				new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_info).setTitle("删除博文").setMessage("确定删除该博文")
					.setPositiveButton("确定",new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							doDeleteTimeline(timelineId);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
			}
		});

		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView,int dx,int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Example: with 20 items and last visible position 19, the check matches and one
				// load starts. Later scroll events are skipped while loading stays true. An empty
				// list gives -1 on both sides and also matches.
				int totalItemCount = layoutManager.getItemCount();
				int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
				if (!loading && lastVisibleItem == totalItemCount - 1) {
					if (onLoadMoreListener != null) {
						onLoadMoreListener.onLoadMore();
					}
					loading = true;
				}
			}
		});
		
		publishBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent(getActivity(),PublishBlogActivity.class);
				startActivity(intent);
			}
		});

		// Initial load of the first page. The null time marks the response for replacing the list.
		doLoadTimeline(null);

		return view;
	}
	
	private void showProgress(){
		// This runs for every load, including swipe and paging. Each call creates a new dialog and
		// stores it in progressDialog, which hideProgress then dismisses.
		progressDialog = ProgressDialog.show(getActivity(), null, "正在加载数据，请稍后");
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(true);
	}

	private void hideProgress(){
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
	private void showDeleteProgress(){
		deleteProgressDialog = ProgressDialog.show(getActivity(), null, "正在删除博文，请稍后");
		deleteProgressDialog.setCancelable(true);
		deleteProgressDialog.setCanceledOnTouchOutside(true);
	}

	private void hideDeleteProgress(){
		if(deleteProgressDialog != null && deleteProgressDialog.isShowing()){
			deleteProgressDialog.dismiss();
		}
	}
	
	void onItemsLoadComplete(){
		mSwipeRefreshLayout.setRefreshing(false);
	}
	
	private void doLoadTimeline(Long time){
		showProgress();
		// isFirstPage is captured as final so the callback can tell the handler whether to replace
		// or append.
		final boolean isFirstPage = (time == null);
		String url = null;
		if(time == null){
			// Example: time 1500 gives URL_LIST_CIRCLE_TIMELINE + "?type=2&time=1500"; null omits
			// the time parameter.
			url = Constants.URL_LIST_CIRCLE_TIMELINE + "?type=2";
		}else {
			url = Constants.URL_LIST_CIRCLE_TIMELINE + "?type=2&time=" + time;
		}
		String accessToken = SharedPreferencesUtil.getString(getActivity(),"SP_KEY_ACCESS_TOKEN");
		HttpUtil.asyncGetWithToken(url, accessToken, new com.squareup.okhttp.Callback() {
			@Override
			public void onResponse(Response response) throws IOException {
				hideProgress();
				if (response.isSuccessful()) {
					com.ralrovan.common.dto.View<List<TimelineView>> result = JSONUtil.toListCircleTimelineResponse(response.body().charStream());
					// A null parse result falls into the failure branch, which then sends a null
					// message text.
					if (result != null && result.isSuccess()) {
						List<TimelineView> timelineList = result.getData();
						Map<String,Object> objMap = new HashMap<String,Object>();
						objMap.put("timelineList",timelineList);
						// The list and the page flag travel together in one map, because a Message
						// carries only a single obj.
						objMap.put("isFirstPage",isFirstPage);
						Message msg = Message.obtain();
						msg.obj = objMap;
						msg.what = MSG_LIST_TIMELINE_SUCCESS;
						handler.sendMessage(msg);
					}else{
						Message msg = Message.obtain();
						msg.what = MSG_LIST_TIMELINE_FAILURE;
						msg.obj = result != null ? result.getMsg() : null;
						handler.sendMessage(msg);
					}
				} else {
					// A non-2xx body is closed unread to release the connection, then reported as
					// a generic server error.
					response.body().close();
					handler.sendEmptyMessage(MSG_SERVER_ERROR);
				}
			}

			@Override
			public void onFailure(Request request, IOException e) {
				hideProgress();
				handler.sendEmptyMessage(MSG_SERVER_ERROR);
			}
		});
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// This undoes the registration made in onCreateView on the same activity.
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu,v,menuInfo);
		// The delete item is added only when the menu belongs to the RecyclerView.
		if(v.getId() == R.id.recyclerView){
			menu.add(Menu.NONE,MENU_ID_DELETE,Menu.NONE,"删除");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item){
		boolean handled = false;
		switch(item.getItemId()){
			case MENU_ID_DELETE:
				handled = true;
				Toast.makeText(getActivity(),"删除博文",Toast.LENGTH_SHORT).show();
				break;
		}
		return handled;
	}

	private void doDeleteTimeline(final Integer timelineId){
		// timelineId must be non-null, because toString() on it would throw before the request is
		// sent.
		showDeleteProgress();
		String url = Constants.URL_DELETE_TIMELINE;
		Map<String,String> params = new HashMap<String,String>();
		params.put("timelineId",timelineId.toString());
		String accessToken = SharedPreferencesUtil.getString(getActivity(),"SP_KEY_ACCESS_TOKEN");
		HttpUtil.asyncPostWithToken(url, accessToken, params, new com.squareup.okhttp.Callback(){

			@Override
			public void onResponse(Response response) throws IOException{
				hideDeleteProgress();
				if(response.isSuccessful()){
					com.ralrovan.common.dto.View<Boolean> result = JSONUtil.toDeleteTimelineResponse(response.body().charStream());
					if(result != null && result.isSuccess()){
						Message msg = Message.obtain();
						msg.obj = timelineId;
						msg.what = MSG_DELETE_TIMELINE_SUCCESS;
						handler.sendMessage(msg);
					}else{
						Message msg = Message.obtain();
						msg.what = MSG_DELETE_TIMELINE_FAILURE;
						msg.obj = result != null ? result.getMsg() : null;
						handler.sendMessage(msg);
					}
				}else{
					response.body().close();
					// A non-2xx response and a transport failure both send the delete-error code,
					// which the handler shows as the generic server-error toast.
					handler.sendEmptyMessage(MSG_DELETE_TIMELINE_ERROR);
				}
			}

			@Override
			public void onFailure(Request request, IOException e){
				hideDeleteProgress();
				handler.sendEmptyMessage(MSG_DELETE_TIMELINE_ERROR);
			}
		});
	}

}
