/*
 * Shows the user's contacts in a list with sticky section headers and reloads them from the server
 * each time the fragment resumes. The GET callback turns the reply into a Message. The handler
 * drops messages that arrive after the fragment has lost its activity; otherwise it gives the list
 * to the adapter or shows a toast. Typing in the search view filters the adapter's rows, and
 * tapping a row opens a chat with that contact's user id.
 */
package com.brarefen.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.contact.dto.view.ContactUserListItemView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.activity.ChatActivity;
import com.brarefen.android.adapter.ContactMyFriendStickyListAdapter;
import com.brarefen.android.listener.OnAttentionButtonClickListener;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MyFriendFragmentBackUp extends Fragment implements OnQueryTextListener {
	
	protected static final String TAG = "MyFriendFragment";
	/**
	 * Codes the HTTP callback posts to the handler; handleMessage branches on these values, so
	 * they must stay distinct.
	 */
	private static final int MSG_LIST_CONTACT_SUCCESS = 0;
	private static final int MSG_LIST_CONTACT_FAILURE = 1;
	private static final int MSG_SERVER_ERROR = 2;
	private SearchView searchView;
	private StickyListHeadersListView stickyList;
	private ContactMyFriendStickyListAdapter stickyListAdapter;
	
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (getActivity() == null) {
				return;
			}
			if (msg.what == MSG_LIST_CONTACT_SUCCESS) {
				List<ContactUserListItemView> contactUserList = (List<ContactUserListItemView>) msg.obj;
				stickyListAdapter.initData(contactUserList);
			} else if (msg.what == MSG_LIST_CONTACT_FAILURE) {
				String errMsg = (String) msg.obj;
				Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_SERVER_ERROR) {
				Toast.makeText(getActivity(), R.string.error_server_error, Toast.LENGTH_SHORT).show();
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with attachToRoot false, so the container supplies layout params and the
		// fragment manager attaches the view.
		View view = inflater.inflate(R.layout.fragment_my_friend_backup, container, false);
		
		stickyList = (StickyListHeadersListView) view
				.findViewById(R.id.sticky_list);
		stickyListAdapter = new ContactMyFriendStickyListAdapter(getActivity(), new OnAttentionButtonClickListener() {
			@Override
			public void onAddAttention(int followerId) {
			}

			@Override
			public void onRemoveAttention(int followerId) {
			}
		});
		stickyList.setAdapter(stickyListAdapter);
		stickyList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The contact user id is a boxed Integer, so Java picks the Serializable overload
				// of putExtra. The chat screen receives it under "userId".
				ContactUserListItemView item = (ContactUserListItemView) stickyList.getItemAtPosition(position);
				Integer contactUserId = item.getContactUserId();
				Intent intent = new Intent(getActivity(), ChatActivity.class);
				intent.putExtra("userId", contactUserId);
				startActivity(intent);
			}
		});
		
		searchView = (SearchView) view.findViewById(R.id.search_view);
		searchView.setIconifiedByDefault(false);
		// The anonymous listener registered below replaces this one. The fragment's own
		// onQueryTextChange and onQueryTextSubmit therefore receive no events from this search
		// view.
		searchView.setOnQueryTextListener(this);
		searchView.setSubmitButtonEnabled(false);
		searchView.setOnQueryTextListener(new OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				Log.i(TAG, newText);
				// Every text change, including clearing the text, re-filters the adapter with the
				// full current string.
				stickyListAdapter.getFilter().filter(newText);
				return false;
			}
		});
		
		return view;
	}
	
	/**
	 * 加载联系人
	 */
	private void doLoadContact() {
		// The token is read from shared preferences under the key shown. No progress UI is shown
		// for this load.
		HttpUtil.asyncGetWithToken(Constants.URL_LIST_MY_CONTACT, SharedPreferencesUtil.getString(getActivity(), "SP_KEY_ACCESS_TOKEN"), new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				handler.sendEmptyMessage(MSG_SERVER_ERROR);
			}
			
			@Override
			public void onResponse(Response response) throws IOException {
				// A non-2xx status or a transport failure becomes MSG_SERVER_ERROR. A null parse
				// or an unsuccessful body becomes a failure carrying its message, or null.
				if(response.isSuccessful()){
					com.ralrovan.common.dto.View<List<ContactUserListItemView>> result = JSONUtil.toListMyContactResponse(response.body().charStream());
					if (result != null && result.isSuccess()) {
						List<ContactUserListItemView> contactUserList = result.getData();
						Message message = Message.obtain();
						message.obj = contactUserList;
						message.what = MSG_LIST_CONTACT_SUCCESS;
						handler.sendMessage(message);
					} else {
						Message message = Message.obtain();
						message.obj = result != null ? result.getMsg() : null;
						message.what = MSG_LIST_CONTACT_FAILURE;
						handler.sendMessage(message);
					}
				} else {
					// The unread body is closed so the connection is released.
					response.body().close();
					handler.sendEmptyMessage(MSG_SERVER_ERROR);
				}
			}
		});
	}
	
	/**
	 * 当查询的值改变时调用
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves the SearchView's default handling in place.
		return false;
	}

	
	/**
	 * 当查询提交时调用
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning to this screen sends a fresh request and replaces the
		// adapter's data.
		doLoadContact();
	}

}
