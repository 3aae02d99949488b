package com.brarefen.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.group.dto.view.GroupActivityListItemView;
import com.ralrovan.api.group.dto.view.GroupDetailView;
import com.brarefen.android.R;
import com.brarefen.android.adapter.GroupActivityListAdapter;
import com.brarefen.android.util.Constants;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 无约团详情: 团的信息和活动列表, 参加或退出活动, 进入成员、共享文件、群聊和创建活动.
 */
public class GroupDetailActivity extends AppCompatActivity
		implements View.OnClickListener, GroupActivityListAdapter.GroupActivityOperateInterface {

	private static final int REQUEST_CODE_CREATE_ACTIVITY = 1;
	private static final int MSG_LOAD_GROUP_DETAIL_SUCCESS = 0;
	private static final int MSG_LIST_GROUP_ACTIVITY_SUCCESS = 1;
	private static final int MSG_JOIN_GROUP_ACTIVITY_SUCCESS = 2;
	private static final int MSG_QUIT_GROUP_ACTIVITY_SUCCESS = 3;
	private static final int MSG_FAILURE = 4;
	private static final int MSG_SERVER_ERROR = 5;

	private Integer groupId;
	private TextView groupNameTv;
	private TextView groupDescTv;
	private TextView groupCountsTv;
	private GroupActivityListAdapter groupActivityListAdapter;

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_LOAD_GROUP_DETAIL_SUCCESS) {
				GroupDetailView detailView = (GroupDetailView) msg.obj;
				groupNameTv.setText(detailView.getGroupName());
				groupDescTv.setText(detailView.getGroupDesc());
				groupCountsTv.setText(getString(R.string.group_detail_counts, detailView.getMemberCount(),
						detailView.getActivityCount(), detailView.getShareCount()));
			} else if (msg.what == MSG_LIST_GROUP_ACTIVITY_SUCCESS) {
				groupActivityListAdapter.initData((List<GroupActivityListItemView>) msg.obj);
			} else if (msg.what == MSG_JOIN_GROUP_ACTIVITY_SUCCESS) {
				groupActivityListAdapter.onJoinGroupActivitySuccess((Integer) msg.obj);
			} else if (msg.what == MSG_QUIT_GROUP_ACTIVITY_SUCCESS) {
				groupActivityListAdapter.onQuitGroupActivitySuccess((Integer) msg.obj);
			} else if (msg.what == MSG_FAILURE) {
				Toast.makeText(GroupDetailActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_SERVER_ERROR) {
				Toast.makeText(GroupDetailActivity.this, R.string.error_server_error, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_detail);

		groupId = getIntent().getIntExtra("groupId", 0);
		if (groupId == 0) {
			finish();
			return;
		}

		groupNameTv = (TextView) findViewById(R.id.tv_group_name);
		groupDescTv = (TextView) findViewById(R.id.tv_group_desc);
		groupCountsTv = (TextView) findViewById(R.id.tv_group_counts);
		findViewById(R.id.btn_members).setOnClickListener(this);
		findViewById(R.id.btn_shares).setOnClickListener(this);
		findViewById(R.id.btn_group_chat).setOnClickListener(this);
		findViewById(R.id.btn_create_activity).setOnClickListener(this);

		ListView activityLv = (ListView) findViewById(R.id.lv_activity);
		groupActivityListAdapter = new GroupActivityListAdapter(this);
		groupActivityListAdapter.setGroupActivityOperateInterface(this);
		activityLv.setAdapter(groupActivityListAdapter);
		activityLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(GroupDetailActivity.this, GroupActivityDetailActivity.class);
				intent.putExtra("activityId", groupActivityListAdapter.getItem(position).getActivityId());
				startActivity(intent);
			}
		});

		doLoadGroupDetail();
		doListGroupActivity();
	}

	@Override
	public void onClick(View v) {
		Class<?> target;
		if (v.getId() == R.id.btn_members) {
			target = GroupMemberListActivity.class;
		} else if (v.getId() == R.id.btn_shares) {
			target = GroupShareListActivity.class;
		} else if (v.getId() == R.id.btn_group_chat) {
			target = GroupChatActivity.class;
		} else {
			target = CreateActivityActivity.class;
		}
		Intent intent = new Intent(this, target);
		intent.putExtra("groupId", groupId);
		if (target == CreateActivityActivity.class) {
			startActivityForResult(intent, REQUEST_CODE_CREATE_ACTIVITY);
		} else {
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_CREATE_ACTIVITY && resultCode == Activity.RESULT_OK) {
			doLoadGroupDetail();
			doListGroupActivity();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private String getAccessToken() {
		return SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN");
	}

	private void doLoadGroupDetail() {
		HttpUtil.asyncGetWithToken(Constants.URL_LOAD_GROUP_DETAIL + "?groupId=" + groupId, getAccessToken(),
				new Callback() {
					@Override
					public void onResponse(Response response) throws IOException {
						com.ralrovan.common.dto.View<GroupDetailView> result = JSONUtil
								.toLoadGroupDetailResponse(response.body().charStream());
						sendResult(result, MSG_LOAD_GROUP_DETAIL_SUCCESS, result == null ? null : result.getData());
					}

					@Override
					public void onFailure(Request request, IOException e) {
						handler.sendEmptyMessage(MSG_SERVER_ERROR);
					}
				});
	}

	private void doListGroupActivity() {
		HttpUtil.asyncGetWithToken(Constants.URL_LIST_GROUP_ACTIVITY + "?groupId=" + groupId, getAccessToken(),
				new Callback() {
					@Override
					public void onResponse(Response response) throws IOException {
						com.ralrovan.common.dto.View<List<GroupActivityListItemView>> result = JSONUtil
								.toListGroupActivityResponse(response.body().charStream());
						sendResult(result, MSG_LIST_GROUP_ACTIVITY_SUCCESS, result == null ? null : result.getData());
					}

					@Override
					public void onFailure(Request request, IOException e) {
						handler.sendEmptyMessage(MSG_SERVER_ERROR);
					}
				});
	}

	@Override
	public void joinActivity(Integer activityId) {
		doOperateActivity(Constants.URL_JOIN_GROUP_ACTIVITY, activityId, MSG_JOIN_GROUP_ACTIVITY_SUCCESS);
	}

	@Override
	public void quitActivity(Integer activityId) {
		doOperateActivity(Constants.URL_QUIT_GROUP_ACTIVITY, activityId, MSG_QUIT_GROUP_ACTIVITY_SUCCESS);
	}

	private void doOperateActivity(String url, final Integer activityId, final int successWhat) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("activityId", String.valueOf(activityId));
		HttpUtil.asyncPostWithToken(url, getAccessToken(), params, new Callback() {
			@Override
			public void onResponse(Response response) throws IOException {
				com.ralrovan.common.dto.View<Boolean> result = successWhat == MSG_JOIN_GROUP_ACTIVITY_SUCCESS
						? JSONUtil.toJoinGroupActivityResponse(response.body().charStream())
						: JSONUtil.toQuitGroupActivityResponse(response.body().charStream());
				sendResult(result, successWhat, activityId);
			}

			@Override
			public void onFailure(Request request, IOException e) {
				handler.sendEmptyMessage(MSG_SERVER_ERROR);
			}
		});
	}

	/** 成功时把 obj 交给 successWhat, 失败时显示服务器的提示, 无法解析时显示服务器错误. */
	private void sendResult(com.ralrovan.common.dto.View<?> result, int successWhat, Object obj) {
		if (result == null) {
			handler.sendEmptyMessage(MSG_SERVER_ERROR);
		} else if (result.isSuccess() && !Boolean.FALSE.equals(result.getData())) {
			handler.sendMessage(handler.obtainMessage(successWhat, obj));
		} else {
			handler.sendMessage(handler.obtainMessage(MSG_FAILURE, result.getMsg()));
		}
	}
}
