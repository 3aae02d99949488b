/*
 * Lists group search results with a fixed group icon, the group name and description, and an apply
 * button for groups where the membership flag is false. Tapping the icon passes the group id to
 * the listener, if one is set. The apply button posts the group id with the stored access token.
 * The OkHttp callback reports back through a Handler made on the UI thread, which on success flags
 * the row as a member, redraws and shows a toast.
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

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.common.dto.view.GroupListItemView;
import com.brarefen.android.R;
import com.brarefen.android.listener.OnLoadGroupInfoListener;
import com.brarefen.android.util.Constants;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchGroupResultListAdapter extends BaseAdapter{
	/**
	 * Outcome codes read by the apply button's Handler.
	 */
	private final int MSG_JOIN_GROUP_SUCCESS = 0;
	private final int MSG_JOIN_GROUP_FAILURE = 1;
	private final int MSG_SERVER_ERROR = 2;
	
	private Context mContext;
	private List<GroupListItemView> groupList;
	private OnLoadGroupInfoListener listener;
	
	public SearchGroupResultListAdapter(Context context){
		mContext = context;
		groupList = new ArrayList<GroupListItemView>();
	}
	
	@Override
	public int getCount() {
		return groupList.size();
	}

	@Override
	public GroupListItemView getItem(int position) {
		return groupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a fresh row on each call and ignores convertView.
		View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_search_group, null);
		if(view != null){
			final GroupListItemView group = groupList.get(position);
			ImageView groupImageView = (ImageView)view.findViewById(R.id.iv_group_img);
			final TextView groupNameTextView = (TextView)view.findViewById(R.id.tv_group_name);
			TextView groupDescTextView = (TextView)view.findViewById(R.id.tv_group_desc);
			Button applyBtn = (Button)view.findViewById(R.id.btn_apply);
			
			// Every group shows the same bundled icon, and no image is loaded from the record.
			groupImageView.setImageResource(R.drawable.ic_group);
			groupImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null){
						listener.showGroupInfo(group.getGroupId());
					}
				}
			});
			// Only IS_GROUP_MEMBER_FALSE shows the button. Any other value leaves it as the layout
			// sets it.
			if(group.getIsGroupMember() == Constants.IS_GROUP_MEMBER_FALSE){
				applyBtn.setVisibility(View.VISIBLE);
			}
			groupNameTextView.setText(group.getGroupName());
			groupDescTextView.setText(group.getGroupDesc());
			
			// Copied into finals so the click listener and the HTTP callback can capture them.
			final int curPosition = position;
			final int groupId = group.getGroupId();
			applyBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Handler handler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							if(msg.what == MSG_JOIN_GROUP_SUCCESS){
								// The position travels through the message as a boxed Integer, set
								// from curPosition in onResponse, and selects the row to flag.
								int position = (Integer)msg.obj;
								GroupListItemView curGroup = groupList.get(position);
								// Membership is set locally from the constant. The Boolean payload
								// of the result is not read, only isSuccess.
								curGroup.setIsGroupMember(Constants.IS_GROUP_MEMBER_TRUE);
								notifyDataSetChanged();
								
								Toast.makeText(mContext, R.string.searchgroup_info_apply_join_group_success, Toast.LENGTH_SHORT).show();
							}else if(msg.what == MSG_JOIN_GROUP_FAILURE){
								String errMsg = (String)msg.obj;
								Toast.makeText(mContext, errMsg, Toast.LENGTH_SHORT).show();
							}else if(msg.what == MSG_SERVER_ERROR){
								Toast.makeText(mContext, R.string.error_server_error, Toast.LENGTH_SHORT).show();
							}
						}
					};
					Map<String, String> params = new HashMap<String, String>();
					params.put("groupId", String.valueOf(groupId));
					HttpUtil.asyncPostWithToken(Constants.URL_APPLY_JOIN_GROUP, SharedPreferencesUtil.getString(mContext, "SP_KEY_ACCESS_TOKEN"), params, new Callback() {
						@Override
						public void onResponse(Response response)throws IOException {
							if(response.isSuccessful()){
								// A null or unsuccessful result takes the failure path, with a
								// null message when parsing produced nothing.
								com.ralrovan.common.dto.View<Boolean> result = JSONUtil.toApplyJoinGroupResponse(response.body().charStream());
								if(result != null && result.isSuccess()){
									Message message = Message.obtain();
									message.obj = curPosition;
									message.what = MSG_JOIN_GROUP_SUCCESS;
									handler.sendMessage(message);
								}else{
									Message message = Message.obtain();
									message.obj = result != null ? result.getMsg() : null;
									message.what = MSG_JOIN_GROUP_FAILURE;
									handler.sendMessage(message);
								}
							}else{
								// For an unsuccessful status, the unread body is closed and the
								// generic server error is reported.
								response.body().close();
								handler.sendEmptyMessage(MSG_SERVER_ERROR);
							}
						}
						@Override
						public void onFailure(Request request,IOException exception) {
							handler.sendEmptyMessage(MSG_SERVER_ERROR);
						}
					});
				}
			});
		}
		return view;
	}
	
	public void initData(List<GroupListItemView> groupList){
		if(groupList != null){
			this.groupList = groupList;
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Adds further results to the end, and null is ignored.
	 */
	public void appendData(List<GroupListItemView> groupList){
		if(groupList != null){
			this.groupList.addAll(groupList);
			this.notifyDataSetChanged();
		}
	}
	
	public void setLoadGroupInfoListener(OnLoadGroupInfoListener listener){
		this.listener = listener;
	}
}
