/*
 * Shows the user's message sessions in a pull-to-refresh list. It loads them from the server with
 * the stored access token, lets the user delete a session, and opens a one-to-one or group chat
 * when a row is tapped. OkHttp callbacks run off the main thread, so they post coded Messages to a
 * handler. The handler runs on the main thread, updates the adapter or shows a toast, and ends the
 * pull-to-refresh animation. The list is fetched when the view is created, on each resume and on
 * each pull. A broadcast receiver is registered with the host activity in onCreateView and
 * unregistered in onDestroy. It feeds newly arrived chat messages into the adapter, so rows change
 * without a full reload.
 */
package com.brarefen.android.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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
import com.ralrovan.api.msg.dto.view.MsgSessionListItemView;
import com.ralrovan.common.dto.view.ToMessageView;
import com.brarefen.android.R;
import com.brarefen.android.activity.ChatActivity;
import com.brarefen.android.activity.GroupChatActivity;
import com.brarefen.android.adapter.MsgSessionListAdapter;
import com.brarefen.android.util.Constants;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 消息 Fragment
 *
 */
public class MessageFragment extends Fragment implements PullToRefreshBase.OnRefreshListener<ListView>{

	private static final String TAG = MessageFragment.class.getName();
	
	/**
	 * These codes tell the handler which request finished and how; the handler branches on
	 * msg.what. They only need to be distinct from each other within this fragment.
	 */
	private static final int MSG_LIST_ALL_MSG_SESSION_SUCCESS = 0;
	private static final int MSG_LIST_ALL_MSG_SESSION_FAILURE = 1;
	private static final int MSG_SERVER_ERROR = 2;
	private static final int MSG_DELETE_MSG_SESSION_SUCCESS = 3;
	private static final int MSG_DELETE_MSG_SESSION_FAILURE = 4;
	private static final int MSG_DELETE_MSG_SESSION_ERROR = 5;
	
	private PullToRefreshListView msgSessionListView;
	private MsgSessionListAdapter msgSessionListAdapter;
	private ProgressDialog deleteSessionProgressDialog;
	
	/**
	 * The handler is built with the no-argument constructor while the fragment is constructed, so
	 * it is bound to that thread's looper. handleMessage therefore runs where views may be
	 * touched, and the background network callbacks below hand their results over through it.
	 */
	private Handler handler = new Handler(){

		public void handleMessage(Message msg){
			// A response can arrive after the fragment has been detached. getActivity() is then
			// null, and both the toasts and the adapter need it, so the message is dropped.
			if(getActivity() == null){
				return;
			}
			// This runs for every message kind, including delete results, so the pull spinner
			// stops whichever request finished.
			msgSessionListView.onRefreshComplete();
			
			if(msg.what == MSG_LIST_ALL_MSG_SESSION_SUCCESS){
				List<MsgSessionListItemView> sessionList = (List<MsgSessionListItemView>)msg.obj;
				// The parsed list is copied into a new LinkedList, so the adapter holds its own
				// list rather than the one taken from the response.
				msgSessionListAdapter.initData(new LinkedList(sessionList));
			}else if(msg.what == MSG_LIST_ALL_MSG_SESSION_FAILURE){
				String errMsg = (String)msg.obj;
				Toast.makeText(getActivity(),errMsg,Toast.LENGTH_SHORT).show();
			}else if(msg.what == MSG_SERVER_ERROR){
				Toast.makeText(getActivity(), R.string.error_server_error, Toast.LENGTH_SHORT).show();
			}else if(msg.what == MSG_DELETE_MSG_SESSION_SUCCESS){
				Integer sessionId = (Integer)msg.obj;
				// The row is removed locally by session id instead of reloading the whole list
				// from the server.
				msgSessionListAdapter.deleteBySessionId(sessionId);
			}else if(msg.what == MSG_DELETE_MSG_SESSION_FAILURE){
				String errMsg = (String)msg.obj;
				Toast.makeText(getActivity(),errMsg,Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message,null);
		msgSessionListView = (PullToRefreshListView)view.findViewById(R.id.list_view);
		msgSessionListView.setOnRefreshListener(this);
		// The adapter goes on the inner ListView; the wrapper only handles the pull gesture. The
		// variable is final because the item-click listener below reads it.
		final ListView actualListView = msgSessionListView.getRefreshableView();
		msgSessionListAdapter = new MsgSessionListAdapter(getActivity());
		actualListView.setAdapter(msgSessionListAdapter);
		
		// This request is asynchronous, and its result reaches the adapter through the handler.
		// The listeners set below are in place long before it can return.
		doListAllMsgSession();
		
		msgSessionListAdapter.setMsgSessionListItemDeleteListener(new MsgSessionListAdapter.MsgSessionListItemDeleteListener(){
			@Override
			public void onDelete(int pos){
				// pos comes from the adapter. If it yields no item, no delete request is sent.
				MsgSessionListItemView msgSessionListItemView = msgSessionListAdapter.getItem(pos);
				if(msgSessionListItemView != null){
					Integer sessionId = msgSessionListItemView.getSessionId();
					doDeleteMsgSession(sessionId);
				}
			}
		});
		
		msgSessionListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// The session type picks the screen: person-to-person opens ChatActivity with toId
				// as "userId", and group opens GroupChatActivity with toId as "groupId". Any other
				// type does nothing.
				MsgSessionListItemView msgSessionData =  (MsgSessionListItemView)actualListView.getItemAtPosition(position);
				Integer toId = msgSessionData.getToId();
				Integer type = msgSessionData.getType();
				if(type == Constants.MSG_SESSION_TYPE_P2P) {
					Intent intent = new Intent(getActivity(), ChatActivity.class);
					intent.putExtra("userId", toId);
					startActivity(intent);
				}else if(type == Constants.MSG_SESSION_TYPE_GROUP){
					Intent intent = new Intent(getActivity(), GroupChatActivity.class);
					intent.putExtra("groupId",toId);
					startActivity(intent);
				}
			}
		});
		
		// The receiver is registered on the host activity, not on the fragment, so it stays live
		// until unregisterMessageReceiver runs in onDestroy.
		registerMessageReceiver();
		
		return view;
	}
	
	/**
	 * The user can dismiss the dialog with back or a touch outside it. That only hides the dialog;
	 * the request carries on and its result still reaches the handler.
	 */
	private void showDeleteSessionProgress(){
		deleteSessionProgressDialog = ProgressDialog.show(getActivity(),null,"正在删除会话，请稍后");
		deleteSessionProgressDialog.setCancelable(true);
		deleteSessionProgressDialog.setCanceledOnTouchOutside(true);
	}
	
	private void hideDeleteSessionProgress(){
		if(deleteSessionProgressDialog != null && deleteSessionProgressDialog.isShowing()){
			deleteSessionProgressDialog.dismiss();
		}
	}
	
	/**
	 * 初始化会话列表
	 */
	private void doListAllMsgSession(){
		String url = Constants.URL_LIST_ALL_MSG_SESSION;
		// The token saved in shared preferences under this key is passed to HttpUtil, which sends
		// it with the request.
		String accessToken = SharedPreferencesUtil.getString(getActivity(),"SP_KEY_ACCESS_TOKEN");
		HttpUtil.asyncGetWithToken(url, accessToken, new com.squareup.okhttp.Callback(){
			@Override
			public void onResponse(Response response) throws IOException {
				if(response.isSuccessful()){
					// The body stream goes to the JSON parser, and the result's success flag says
					// whether the server accepted the request. A failure carries the server's
					// message, which is shown as a toast.
					com.ralrovan.common.dto.View<List<MsgSessionListItemView>> result = JSONUtil.toListAllMsgSessionResponse(response.body().charStream());
					if(result.isSuccess()){
						List<MsgSessionListItemView> msgSessionListItemViewList = result.getData();
						Message msg = Message.obtain();
						msg.obj = msgSessionListItemViewList;
						msg.what = MSG_LIST_ALL_MSG_SESSION_SUCCESS;
						handler.sendMessage(msg);
					}else{
						Message msg = Message.obtain();
						msg.obj = result.getMsg();
						msg.what = MSG_LIST_ALL_MSG_SESSION_FAILURE;
						handler.sendMessage(msg);
					}
				}else{
					// A non-2xx body is closed without being read, to release the connection, and
					// is reported as a generic server error.
					response.body().close();
					handler.sendEmptyMessage(MSG_SERVER_ERROR);
				}
			}
			@Override
			public void onFailure(Request request, IOException e){
				// A transport failure, such as no connection or a timeout, is shown to the user
				// the same way as a non-2xx response.
				handler.sendEmptyMessage(MSG_SERVER_ERROR);
			}
		});
	}
	
	/**
	 * A null session id skips everything: no dialog is shown and no request is made.
	 */
	private void doDeleteMsgSession(final Integer sessionId){
		if(sessionId != null) {
			String url = Constants.URL_DELETE_MSG_SESSION;
			String accessToken = SharedPreferencesUtil.getString(getActivity(),"SP_KEY_ACCESS_TOKEN");
			Map<String, String> params = new HashMap<String, String>();
			params.put("sessionId", sessionId.toString());
			// The dialog opens before the request starts and is dismissed at the start of both
			// onResponse and onFailure.
			showDeleteSessionProgress();
			HttpUtil.asyncPostWithToken(url,accessToken, params, new com.squareup.okhttp.Callback() {
				@Override
				public void onResponse(Response response) throws IOException {
					hideDeleteSessionProgress();
					if (response.isSuccessful()) {
						com.ralrovan.common.dto.View<Boolean> result = JSONUtil.toDeleteMsgSessionResponse(response.body().charStream());
						if (result.isSuccess()) {
							Boolean done = result.getData();
							// A response can be successful yet report data false. That is treated
							// as a failure and the server's message is shown.
							if(done) {
								Message message = Message.obtain();
								message.what = MSG_DELETE_MSG_SESSION_SUCCESS;
								message.obj = sessionId;
								handler.sendMessage(message);
							}else{
								Message msg = Message.obtain();
								msg.obj = result.getMsg();
								msg.what = MSG_DELETE_MSG_SESSION_FAILURE;
								handler.sendMessage(msg);
							}
						} else {
							// obtainMessage(what, obj) builds the same message as the hand-built
							// ones above.
							handler.sendMessage(handler.obtainMessage(MSG_DELETE_MSG_SESSION_FAILURE, result.getMsg()));
						}
					} else {
						response.body().close();
						handler.sendEmptyMessage(MSG_SERVER_ERROR);
					}
				}

				@Override
				public void onFailure(Request request, IOException e) {
					hideDeleteSessionProgress();
					handler.sendEmptyMessage(MSG_SERVER_ERROR);
				}
			});
		}
	}
	
	private MessageReceiver mMessageReceiver;

	@SuppressLint({ "NewApi", "InlinedApi" })
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// The priority only affects ordered broadcasts; for normal ones it has no effect on
		// delivery.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction("com.brarefen.android.MESSAGE_RECEIVED_ACTION");
		// From API 33, the overload with Context.RECEIVER_NOT_EXPORTED is available, and it keeps
		// other apps' broadcasts from reaching this receiver. Older versions use the two-argument
		// form.
		if (Build.VERSION.SDK_INT >= 33) {
			getActivity().registerReceiver(mMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(mMessageReceiver, filter);
		}
	}
	
	private void unregisterMessageReceiver(){
		// The null check covers a destroy that happens before onCreateView has registered
		// anything.
		if(mMessageReceiver != null){
			getActivity().unregisterReceiver(mMessageReceiver);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Re-fetching on each resume picks up sessions that changed while the fragment was in the
		// background.
		doListAllMsgSession();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// The pull gesture triggers a full reload. The spinner is stopped by the handler when the
		// response or error arrives.
		doListAllMsgSession();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Any exception from unregistering, for example when the receiver was never registered or
		// the activity is gone, is swallowed so destroy can finish.
		try{
			unregisterMessageReceiver();
		}catch(Exception e){
			
		}
	}
	
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.brarefen.android.MESSAGE_RECEIVED_ACTION".equals(intent.getAction())){
				// The "message" extra is a JSON string. Converting it to ToMessageView may yield
				// null, which onMsgReceived ignores.
				String message = intent.getStringExtra("message");
				ToMessageView view = JSONUtil.toToMessageView(message);
				onMsgReceived(view);
			}
		}

		/**
		 * A person-to-person message updates the session keyed by the sender id, and a group
		 * message updates the one keyed by the group id. These match the toId used when opening
		 * chats. A null type or any other type leaves the list unchanged.
		 */
		private void onMsgReceived(ToMessageView view){
			if(view != null){
				Integer fromId = view.getFromId();
				Integer msgType = view.getMsgType();
				Integer groupId = view.getGroupId();
				if(msgType != null){
					if(msgType == Constants.MSG_SESSION_TYPE_P2P){
						msgSessionListAdapter.updateOnNewMsgArrive(fromId,msgType,view);
					}
					if(msgType == Constants.MSG_SESSION_TYPE_GROUP){
						msgSessionListAdapter.updateOnNewMsgArrive(groupId,msgType,view);
					}
				}
			}
		}
	}
}
