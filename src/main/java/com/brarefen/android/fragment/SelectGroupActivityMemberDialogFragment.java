/*
 * Shows a dialog that lists every member of a group as a multi-select list and reports the checked
 * members to the hosting activity. newInstance stores the title and group id in the arguments.
 * onCreateDialog builds the view and buttons and starts the member request, whose reply reaches
 * handler and fills the adapter. Pressing OK hands the adapter's checked members to the activity
 * through OnItemCheckedListener.
 */
package com.brarefen.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.group.dto.view.GroupMemberView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.adapter.GroupMemberListMultipleSelectAdapter;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;

import java.io.IOException;
import java.util.List;

public class SelectGroupActivityMemberDialogFragment extends DialogFragment {

	/**
	 * Tag for the button-click log lines.
	 */
	private static final String TAG = "SelectGroupActivityMemberDialogFragment";

	// Handler中的meg的what变量的取值集合
	private static final int MSG_LIST_ALL_GROUP_MEMBER_SUCCESS = 1,
	MSG_LIST_ALL_GROUP_MEMBER_FAILURE = 2, 
	MSG_SERVER_ERROR = 3;

	// 该Fragment布局的ListView控件
	private ListView memberList;
	private GroupMemberListMultipleSelectAdapter adapter;
	
	// 用于处理非UI线程传递的消息和数据
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only the success code changes the view. Failure and server-error messages are
			// received but nothing shown changes.
			if(msg.what == MSG_LIST_ALL_GROUP_MEMBER_SUCCESS) {
				@SuppressWarnings("unchecked")
				List<GroupMemberView> groupMemberViewList =
						(List<GroupMemberView>) msg.obj;
				adapter.initData(groupMemberViewList);
			} 
		}
	};
	
	/**
	 * Fragment通信用接口
	 * 选择完用户后，用户单击对话框的OK按钮
	 * 由当前Activity实现该接口
	 */
	public interface OnItemCheckedListener {
		public void onItemChecked( SelectGroupActivityMemberDialogFragment dialog, List<GroupMemberView> list );
	}
	
	/**
	 * groupId must be non-null because putInt unboxes it, and title becomes the dialog title.
	 */
	public static SelectGroupActivityMemberDialogFragment newInstance(String title, Integer groupId) {
		SelectGroupActivityMemberDialogFragment frag = new SelectGroupActivityMemberDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putInt("groupId" , groupId);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View v = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_fragment_activity_member, null);
		memberList = (ListView) v.findViewById(R.id.lv_member_list);
		// Several rows can be checked, and the items take no focus, so row clicks reach the list.
		memberList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		memberList.setItemsCanFocus(false);
		adapter = new GroupMemberListMultipleSelectAdapter(getActivity());
		memberList.setAdapter(adapter);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getArguments().getString("title")).setView(v);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG, "OK button clicked");
						List<GroupMemberView> checkedMemberList = adapter.getCheckedList();
						// A null or empty selection skips the callback, and the dialog still
						// closes because AlertDialog buttons dismiss it.
						if(checkedMemberList != null && checkedMemberList.size() > 0) {
							Activity activity = getActivity();
							// The host activity must implement OnItemCheckedListener, or this cast
							// throws ClassCastException.
							OnItemCheckedListener listener = (OnItemCheckedListener) activity;
							listener.onItemChecked(SelectGroupActivityMemberDialogFragment.this, checkedMemberList);
						}
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG, "Cancel button clicked");
					}
				});

		// getInt returns 0 if the key is missing, as it is when the fragment was not built through
		// newInstance.
		Integer groupId = getArguments().getInt("groupId");
		// The request starts each time the dialog is created, after the adapter exists, so the
		// reply has somewhere to go.
		listAllGroupMember(groupId);
		return builder.create();
	}

	private void listAllGroupMember(Integer groupId) {
		
		// Example: groupId 7 appends "?groupId=7" to URL_LIST_ALL_GROUP_MEMBER.
		HttpUtil.asyncGet(Constants.URL_LIST_ALL_GROUP_MEMBER + "?groupId=" + groupId, new com.squareup.okhttp.Callback() {
			
			@Override
			public void onResponse(Response response) throws IOException {
				if(response.isSuccessful()) {
					com.ralrovan.common.dto.View<List<GroupMemberView>> result = 
							JSONUtil.toListAllGroupMemberResponse(response.body().charStream());
					if(result != null && result.isSuccess()) {
						
						List<GroupMemberView> groupMemberList = result.getData();
						Message msg = Message.obtain();
						msg.what = MSG_LIST_ALL_GROUP_MEMBER_SUCCESS;
						msg.obj = groupMemberList;
						handler.sendMessage(msg);
					} else {
						// A null or unsuccessful result sends the failure code with no message
						// text.
						handler.sendEmptyMessage(MSG_LIST_ALL_GROUP_MEMBER_FAILURE);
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
}
