/*
 * Lists the groups the user belongs to, with sticky headers, reloads them on every resume, and
 * lets the user leave a group from a row's exit button. The list load and the quit request are
 * both token-authenticated HTTP calls whose callbacks post Messages to the handler. The handler
 * drops messages once the fragment has no activity. Otherwise it fills the adapter, tells the
 * adapter which group was left, or shows a toast. Search text filters the rows, and tapping a row
 * opens that group's details.
 */
package com.brarefen.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.contact.dto.view.ContactGroupListItemView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.activity.GroupDetailActivity;
import com.brarefen.android.adapter.ContactMyGroupStickyListAdapter;
import com.brarefen.android.adapter.ContactMyGroupStickyListAdapter.MyGroupListItemEventListener;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MyGroupFragment extends Fragment implements OnQueryTextListener {
	
	private static final String TAG = "MyGroupFragment";
	/**
	 * Codes 0 to 2 serve the list load and server errors, and 3 and 4 the quit request.
	 * handleMessage branches on them, so they must stay distinct.
	 */
	private static final int MSG_LIST_GROUP_SUCCESS = 0;
	private static final int MSG_LIST_GROUP_FAILURE = 1;
	private static final int MSG_SERVER_ERROR = 2;
	private static final int MSG_QUIT_GROUP_SUCCESS = 3;
	private static final int MSG_QUIT_GROUP_FAILURE = 4;
	private SearchView searchView;
	private StickyListHeadersListView stickyList;
	private ContactMyGroupStickyListAdapter stickyListAdapter;
	
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (getActivity() == null) {
				return;
			}
			if (msg.what == MSG_LIST_GROUP_SUCCESS) {
				List<ContactGroupListItemView> groupList = (List<ContactGroupListItemView>) msg.obj;
				stickyListAdapter.initData(groupList);
			} else if (msg.what == MSG_LIST_GROUP_FAILURE) {
				String errMsg = (String) msg.obj;
				Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_QUIT_GROUP_SUCCESS) {
				// The payload is the group id captured when the quit request was sent, so the
				// adapter updates only that group.
				Integer groupId = (Integer) msg.obj;
				stickyListAdapter.onQuitGroup(groupId);
			} else if (msg.what == MSG_QUIT_GROUP_FAILURE) {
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
		View view = inflater.inflate(R.layout.fragment_my_group, container, false);
		stickyList = (StickyListHeadersListView) view.findViewById(R.id.sticky_list);
		stickyListAdapter = new ContactMyGroupStickyListAdapter(getActivity());
		// The adapter reports an exit click with a group id. The row changes only after the server
		// confirms the quit and the handler calls onQuitGroup.
		stickyListAdapter.setMyGroupListItemEventListener(new MyGroupListItemEventListener() {
			@Override
			public void onExitBtnClick(Integer groupId) {
				doQuitGroup(groupId);
			}
		});
		stickyList.setAdapter(stickyListAdapter);
		
		stickyList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item is read through the parent's adapter. A null item is ignored instead of
				// opening details.
				ContactGroupListItemView curItem = (ContactGroupListItemView) parent.getAdapter().getItem(position);
				if (curItem != null) {
					Integer groupId = curItem.getGroupId();
					Intent intent = new Intent(getActivity(), GroupDetailActivity.class);
					// The boxed Integer selects the Serializable overload of putExtra.
					intent.putExtra("groupId", groupId);
					startActivity(intent);
				}
			}
		});
		
		searchView = (SearchView) view.findViewById(R.id.search_view);
		searchView.setIconifiedByDefault(false);
		// The anonymous listener registered below replaces this one, so the fragment's own query
		// methods get no events from this view.
		searchView.setOnQueryTextListener(this);
		searchView.setSubmitButtonEnabled(false);
		searchView.setOnQueryTextListener(new OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Every text change, including clearing the text, re-filters the adapter with the
				// full current string.
				stickyListAdapter.getFilter().filter(newText);
				return false;
			}
		});
		return view;
	}
	
	private void doLoadContactGroup() {
		// The token is read from shared preferences under the key shown. No progress dialog is
		// shown for this load.
		HttpUtil.asyncGetWithToken(Constants.URL_LIST_MY_CONTACT_GROUP, SharedPreferencesUtil.getString(getActivity(), "SP_KEY_ACCESS_TOKEN"), new Callback() {
			
			@Override
			public void onResponse(Response response) throws IOException {
				// A non-2xx status becomes MSG_SERVER_ERROR. Otherwise the body's success flag
				// chooses between posting the list and posting its message for a toast.
				if (response.isSuccessful()) {
					com.ralrovan.common.dto.View<List<ContactGroupListItemView>> result = JSONUtil.toListMyContactGroupResponse(response.body().charStream());
					if (result.isSuccess()) {
						List<ContactGroupListItemView> contactGroupList = result.getData();
						Message message = Message.obtain();
						message.obj = contactGroupList;
						message.what = MSG_LIST_GROUP_SUCCESS;
						handler.sendMessage(message);
					} else {
						Message message = Message.obtain();
						message.obj = result.getMsg();
						message.what = MSG_LIST_GROUP_FAILURE;
						handler.sendMessage(message);
					}
				} else {
					// The unread body is closed so the connection is released.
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
		// Runs on every resume, so returning here sends a fresh request and replaces the adapter's
		// data.
		doLoadContactGroup();
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}
	
	
	/**
	 * 退群
	 */
	private void doQuitGroup(final Integer groupId) {
		// A null group id sends no request and gives no feedback.
		if (groupId != null) {
			Map<String, String> params = new HashMap<String, String>();
			// The id is sent as its decimal string; for example, 42 becomes "42".
			params.put("groupId", groupId.toString());
			HttpUtil.asyncPostWithToken(Constants.URL_QUIT_GROUP, SharedPreferencesUtil.getString(getActivity(), "SP_KEY_ACCESS_TOKEN"), params, new Callback() {
				@Override
				public void onResponse(Response response) throws IOException {
					if(response.isSuccessful()){
						com.ralrovan.common.dto.View<Boolean> result = JSONUtil.toQuitGroupResponse(response.body().charStream());
						// Leaving counts as done only when the body's success flag and its boolean
						// data are both true. Either false case toasts the body's message.
						if (result.isSuccess()) {
							boolean quitSuccess = result.getData();
							if (quitSuccess) {
								Message message = Message.obtain();
								// groupId is final, so the callback can carry the requested id
								// back to the handler.
								message.obj = groupId;
								message.what = MSG_QUIT_GROUP_SUCCESS;
								handler.sendMessage(message);
							} else {
								Message message = Message.obtain();
								message.obj = result.getMsg();
								message.what = MSG_QUIT_GROUP_FAILURE;
								handler.sendMessage(message);
							}
						} else {
							Message message = Message.obtain();
							message.obj = result.getMsg();
							message.what = MSG_QUIT_GROUP_FAILURE;
							handler.sendMessage(message);
						}
					} else {
						// The unread body is closed so the connection is released.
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
	}

}
