/*
 * Loads recommended users with a plain GET that sends no token, and shows them in a ListView. The
 * request runs when the view is created and again on every resume, and each successful reply
 * replaces the adapter's contents. The network callback only posts Messages; handler applies them
 * to the adapter or shows a toast, and ignores them once the fragment has no activity.
 */
package com.brarefen.android.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.contact.dto.view.RecommendUserListItemView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.adapter.RecommendUserListAdapter;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;

import java.io.IOException;
import java.util.List;

public class RecommendFriendFragment extends Fragment {
	
	/**
	 * The success code carries the list, failure carries the server's message text, and server
	 * error carries nothing.
	 */
	private static final int MSG_LIST_RECOMMEND_SUCCESS = 0, 
			MSG_LIST_RECOMMEND_FAILURE = 1, MSG_SERVER_ERROR = 2;
	private ListView recommendUserListView;
	private RecommendUserListAdapter recommendUserListAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_recommend_friend, container, false);
		recommendUserListView = (ListView) view.findViewById(R.id.listview);
		recommendUserListAdapter = new RecommendUserListAdapter(getActivity());
		recommendUserListView.setAdapter(recommendUserListAdapter);
		
		// Because onResume follows view creation, the fragment sends two requests when it first
		// appears.
		this.doListRecommendUser();
		return view;
	}

	private void doListRecommendUser() {
		HttpUtil.asyncGet(
				Constants.URL_LIST_RECOMMEND_USER, 
				new com.squareup.okhttp.Callback() {
					
					@Override
					public void onResponse(Response response) throws IOException {
						if(response.isSuccessful()) {
							com.ralrovan.common.dto.View<List<RecommendUserListItemView>> result = 
									JSONUtil.toListRecommendUserResponse(
											response.body().charStream());
							if(result !=null && result.isSuccess()) {
								List<RecommendUserListItemView> recommendUserList = result.getData();
								Message msg = Message.obtain();
								msg.obj = recommendUserList;
								msg.what = MSG_LIST_RECOMMEND_SUCCESS;
								handler.sendMessage(msg);
							} else if (result == null) {
								// A null result has no message to show, so it is reported as a
								// server error instead of a failure.
								handler.sendEmptyMessage(MSG_SERVER_ERROR);
							} else {
								handler.sendMessage(handler.obtainMessage(MSG_LIST_RECOMMEND_FAILURE, result.getMsg()));
							}
						} else {
							// The unread body is closed to release the response.
							response.body().close();
							handler.sendEmptyMessage(MSG_SERVER_ERROR);
						}
					}
					
					@Override
					public void onFailure(Request request, IOException e) {
						handler.sendEmptyMessage(MSG_SERVER_ERROR);
					}
				});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads each time the fragment returns to the foreground. Replies always replace the
		// list and never append.
		this.doListRecommendUser();
	}
	
	/**
	 * Although declared after its uses, this field initializer runs when the fragment is
	 * constructed, before any callback can post to it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(getActivity() == null) {
				return;
			}
			if(msg.what == MSG_LIST_RECOMMEND_SUCCESS) {
				@SuppressWarnings("unchecked")
				List<RecommendUserListItemView> recommendUserList = 
					(List<RecommendUserListItemView>) msg.obj;
				recommendUserListAdapter.initData(recommendUserList);
			} else if (msg.what == MSG_LIST_RECOMMEND_FAILURE) {
				String errMsg = (String) msg.obj;
				Toast.makeText(RecommendFriendFragment.this.getActivity(), 
						errMsg, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_SERVER_ERROR) {
				Toast.makeText(RecommendFriendFragment.this.getActivity(), 
						R.string.error_server_error, Toast.LENGTH_SHORT).show();
			}
		}
		
	};
}
