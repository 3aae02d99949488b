/*
 * Renders user search results with an avatar, nickname and country, plus a friend label or a
 * follow or unfollow button, and sends follow and unfollow requests from those buttons. Tapping
 * the avatar hands the user id and the tapped view to the listener, if one is set. A button click
 * posts the user id with the stored access token through HttpUtil. The OkHttp callback runs off
 * the UI thread and forwards its outcome as a Message to a Handler built in the click, which
 * updates the row, redraws and shows a toast. initData and appendData replace or extend the list
 * that getView and those handlers read.
 */
package com.brarefen.android.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.common.dto.view.UserListItemView;
import com.brarefen.android.R;
import com.brarefen.android.listener.OnLoadUserInfoListener;
import com.brarefen.android.util.Constants;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.ImageLoaderUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFriendResultListAdapter extends BaseAdapter{
	/**
	 * The follow handler reacts to codes 0, 1 and 4, and the unfollow handler to codes 2, 3 and 4.
	 */
	private final int MSG_FOLLOW_SUCCESS = 0;
	private final int MSG_FOLLOW_FAILURE = 1;
	private final int MSG_UNFOLLOW_SUCCESS = 2;
	private final int MSG_UNFOLLOW_FAILURE = 3;
	private final int MSG_SERVER_ERROR = 4;
	
	private Context mContext;
	private List<UserListItemView> userList;
	private OnLoadUserInfoListener listener;
	
	public SearchFriendResultListAdapter(Context context){
		mContext = context;
		userList = new ArrayList<UserListItemView>();
	}
	
	@Override
	public int getCount() {
		return userList.size();
	}

	@Override
	public UserListItemView getItem(int position) {
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored, so no state from another
		// record carries into this row.
		View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_search_friend, null);
		if(view != null){
			// A position past the end of the list throws IndexOutOfBoundsException.
			final UserListItemView user = userList.get(position);
			
			ImageView headImageView = (ImageView)view.findViewById(R.id.img_head);
			String userHeadUrl = user.getUserHead();
			if(userHeadUrl != null){
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(userHeadUrl, headImageView, ImageLoaderUtil.getDisplayImageOptions());
			}else{
				headImageView.setImageResource(R.drawable.default_head);
			}
			headImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null){
						listener.showUserInfo(user.getUserId(), v);
					}
				}
			});
			
			TextView nicknameTextView = (TextView)view.findViewById(R.id.tv_nickname);
			TextView infoTextView = (TextView)view.findViewById(R.id.tv_info);
			final Button followBtn = (Button)view.findViewById(R.id.btn_follow);
			final Button unfollowBtn = (Button)view.findViewById(R.id.btn_unfollow);
			TextView friendTx = (TextView)view.findViewById(R.id.tx_friend);
			// RELATIONSHIP_FRIEND shows the friend label and RELATIONSHIP_FOLLOWER the unfollow
			// button. RELATIONSHIP_FANS and RELATIONSHIP_NONE both show the follow button. Any
			// other value changes no visibility here.
			if(user.getRelationship() == Constants.RELATIONSHIP_FRIEND){
				friendTx.setVisibility(View.VISIBLE);
			}else if(user.getRelationship() == Constants.RELATIONSHIP_FOLLOWER){
				unfollowBtn.setVisibility(View.VISIBLE);
			}else if(user.getRelationship() == Constants.RELATIONSHIP_FANS){
				followBtn.setVisibility(View.VISIBLE);
			}else if(user.getRelationship() == Constants.RELATIONSHIP_NONE){
				followBtn.setVisibility(View.VISIBLE);
			}
			nicknameTextView.setText(user.getUserNickname());
			// Only non-blank text is written, so a country of "  " leaves the info view as the
			// layout defines it.
			if(user.getCountry() != null && user.getCountry().trim().length() != 0){
				infoTextView.setText(user.getCountry());
			}
			// Copied into a final local so the click listeners and the HTTP callback below can
			// capture it.
			final int userId= user.getUserId();
			followBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The no-argument Handler binds to the looper of the thread running onClick,
					// which is the UI thread. This lets handleMessage touch views and the adapter
					// even though the HTTP callback fires on a worker thread.
					final Handler handler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							if(msg.what == MSG_FOLLOW_SUCCESS){
								UserListItemView userListItemView = (UserListItemView)msg.obj;
								// Updates the row at the position captured when getView ran,
								// copying the relationship and its description from the item the
								// server returned. notifyDataSetChanged then rebuilds the rows so
								// the buttons switch.
								UserListItemView curItemUserItemView = userList.get(position);
								curItemUserItemView.setRelationship(userListItemView.getRelationship());
								curItemUserItemView.setRelationshipDesc(userListItemView.getRelationshipDesc());
								notifyDataSetChanged();
								
								Toast.makeText(mContext, R.string.searchFriend_info_follow_success, Toast.LENGTH_SHORT).show();
							}else if(msg.what == MSG_FOLLOW_FAILURE){
								// obj is null when the body could not be parsed into a result.
								String errMsg = (String)msg.obj;
								Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show();
							}else if(msg.what == MSG_SERVER_ERROR){
								Toast.makeText(mContext, R.string.error_server_error, Toast.LENGTH_SHORT).show();
							}
						}
					};
					Map<String, String> params = new HashMap<String, String>();
					params.put("friendId", String.valueOf(userId));
					// The token is read from shared preferences on each click. friendId is the
					// user id as decimal text, so 42 is sent as "42".
					HttpUtil.asyncPostWithToken(Constants.URL_FOLLOW_USER, SharedPreferencesUtil.getString(mContext, "SP_KEY_ACCESS_TOKEN"), params, new Callback() {
						@Override
						public void onResponse(Response response)throws IOException {
							if(response.isSuccessful()){
								// A null result and a result whose isSuccess is false both take
								// the failure path, carrying the server's message when one exists.
								com.ralrovan.common.dto.View<UserListItemView> result = JSONUtil.toFollowUserResponse(response.body().charStream());
								if(result != null && result.isSuccess()){
									Message msg = Message.obtain();
									msg.obj = result.getData();
									msg.what = MSG_FOLLOW_SUCCESS;
									handler.sendMessage(msg);
								}else{
									Message message = Message.obtain();
									message.obj = result != null ? result.getMsg() : null;
									message.what = MSG_FOLLOW_FAILURE;
									handler.sendMessage(message);
								}
							}else{
								// For a non-2xx status, the unread body is closed to release the
								// connection, and the generic server error toast follows.
								response.body().close();
								handler.sendEmptyMessage(MSG_SERVER_ERROR);
							}
						}
						@Override
						public void onFailure(Request request, IOException exception) {
							handler.sendEmptyMessage(MSG_SERVER_ERROR);
						}
					});
				}
			});
			// Follows the same flow as the follow button, using the unfollow URL, parser and
			// message codes.
			unfollowBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Handler handler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							if(msg.what == MSG_UNFOLLOW_SUCCESS){
								UserListItemView userListItemView = (UserListItemView)msg.obj;
								UserListItemView curItemUserItemView = userList.get(position);
								curItemUserItemView.setRelationship(userListItemView.getRelationship());
								curItemUserItemView.setRelationshipDesc(userListItemView.getRelationshipDesc());
								notifyDataSetChanged();
								
								Toast.makeText(mContext, R.string.searchFriend_info_unfollow_success, Toast.LENGTH_SHORT).show();
							}else if(msg.what == MSG_UNFOLLOW_FAILURE){
								String errMsg = (String)msg.obj;
								Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show();
							}else if(msg.what == MSG_SERVER_ERROR){
								Toast.makeText(mContext, R.string.error_server_error, Toast.LENGTH_SHORT).show();
							}
						}
					};
					Map<String, String> params = new HashMap<String, String>();
					params.put("friendId", String.valueOf(userId));
					HttpUtil.asyncPostWithToken(Constants.URL_UNFOLLOW_USER, SharedPreferencesUtil.getString(mContext, "SP_KEY_ACCESS_TOKEN"), params, new Callback() {
						@Override
						public void onResponse(Response response)throws IOException {
							if(response.isSuccessful()){
								com.ralrovan.common.dto.View<UserListItemView> result = JSONUtil.toUnFollowUserResponse(response.body().charStream());
								if(result != null && result.isSuccess()){
									Message msg = Message.obtain();
									msg.obj = result.getData();
									msg.what = MSG_UNFOLLOW_SUCCESS;
									handler.sendMessage(msg);
								}else{
									Message message = Message.obtain();
									message.obj = result != null ? result.getMsg() : null;
									message.what = MSG_UNFOLLOW_FAILURE;
									handler.sendMessage(message);
								}
							}else{
								response.body().close();
								handler.sendEmptyMessage(MSG_SERVER_ERROR);
							}
						}
						@Override
						public void onFailure(Request request, IOException exception) {
							handler.sendEmptyMessage(MSG_SERVER_ERROR);
						}
					});
				}
			});
		}
		return view;
	}
	
	public void initData(List<UserListItemView> userList){
		if(userList != null){
			this.userList = userList;
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Adds a further page to the current list. After initData, that is the caller's own list
	 * object.
	 */
	public void appendData(List<UserListItemView> userList){
		if(userList != null){
			this.userList.addAll(userList);
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * The avatar click checks this on every tap, so it may be null or changed after the rows are
	 * shown.
	 */
	public void setLoadUserInfoListener(OnLoadUserInfoListener listener){
		this.listener = listener;
	}
}
