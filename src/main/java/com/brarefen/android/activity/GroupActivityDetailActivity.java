/*
 * Shows one group activity, looked up by the "activityId" intent extra, and the list of its
 * members. onCreate binds the views and an empty member adapter, then starts an authenticated
 * asynchronous GET. The OkHttp callback parses the body and sends an integer-coded Message to a
 * main-thread Handler. On success the handler fills the text fields, loads the members and resizes
 * the list to fit them; on a server or network error it shows a toast.
 */
package com.brarefen.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.group.dto.view.GroupActivityDetailView;
import com.ralrovan.common.dto.View;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.adapter.GroupActivityMemberListAdapter;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.ListViewUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.IOException;

public class GroupActivityDetailActivity extends AppCompatActivity {

	private static final int MSG_LOAD_GROUP_ACTIVITY_DETAIL_SUCCESS = 0;
	private static final int MSG_LOAD_GROUP_ACTIVITY_DETAIL_FAILURE = 1;
	protected static final int MSG_SERVER_ERROR = 2;
	private TextView activityNameTv;
	private TextView activityTimeTv;
	private TextView activityAddressTv;
	private TextView activityDescTv;
	private TextView activityCreateInfoTv;
	private ListView memberLv;
	private Integer activityId;

	private GroupActivityMemberListAdapter groupActivityMemberListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_activity_detail);

		// A missing extra yields 0, which the next check treats as no activity.
		activityId = getIntent().getIntExtra("activityId", 0);

		if (activityId == 0) {
			finish();
		}

		activityNameTv = (TextView) findViewById(R.id.tv_activity_name);
		activityTimeTv = (TextView) findViewById(R.id.tv_activity_time);
		activityAddressTv = (TextView) findViewById(R.id.tv_activity_address);
		activityDescTv = (TextView) findViewById(R.id.tv_activity_desc);
		activityCreateInfoTv = (TextView) findViewById(R.id.tv_activity_create_info);
		memberLv = (ListView) findViewById(R.id.activity_member_list);

		// The adapter starts with no data. Its members arrive through initData in the handler.
		groupActivityMemberListAdapter = new GroupActivityMemberListAdapter(this);
		memberLv.setAdapter(groupActivityMemberListAdapter);

		doLoadActivityDetail(activityId);
	}

	private void doLoadActivityDetail(Integer activityId) {
		// For example, activityId 7 gives the base URL followed by "?activityId=7". The access
		// token is read from shared preferences on each call.
		HttpUtil.asyncGetWithToken(Constants.URL_LOAD_ACTIVITY_DETAIL + "?activityId="
				+ activityId, SharedPreferencesUtil.getString(GroupActivityDetailActivity.this, "SP_KEY_ACCESS_TOKEN"), new Callback() {

					@Override
					public void onResponse(Response response) throws IOException {
						if (response.isSuccessful()) {
							com.ralrovan.common.dto.View<GroupActivityDetailView> groupActivityDetailResponse = JSONUtil
									.toLoadActivityDetailResponse(response.body().charStream());

							// A null parse result and an unsuccessful result both go to the
							// failure code, which carries no payload.
							if (groupActivityDetailResponse != null && groupActivityDetailResponse.isSuccess()) {

								GroupActivityDetailView groupActivityDetailView = groupActivityDetailResponse
										.getData();

								Message msg = Message.obtain();
								msg.obj = groupActivityDetailView;
								msg.what = MSG_LOAD_GROUP_ACTIVITY_DETAIL_SUCCESS;
								handler.sendMessage(msg);
							} else {
								handler.sendEmptyMessage(MSG_LOAD_GROUP_ACTIVITY_DETAIL_FAILURE);
							}
						} else {
							// On a non-2xx status the unread body is closed to release the
							// connection.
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

	/**
	 * Built during construction on the main thread, so handleMessage runs on the main looper and
	 * may update views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_LOAD_GROUP_ACTIVITY_DETAIL_SUCCESS) {

				GroupActivityDetailView detailView = (GroupActivityDetailView) msg.obj;

				activityNameTv.setText(detailView.getActivityName());
				activityTimeTv.setText(detailView.getActivityTime());
				activityAddressTv.setText(detailView.getActivityAddress());
				activityDescTv.setText(detailView.getActivityDesc());
				// Builds the creator line from the creator's nickname and the creation time, each
				// placed between fixed Chinese words.
				activityCreateInfoTv.setText(
						"由" + detailView.getCreatorUserNickname() + "创建于" + detailView.getCreateTime());

				groupActivityMemberListAdapter.initData(detailView.getMembers());
				// Setting the adapter again after initData makes the ListView rebuild its rows
				// from the new member list.
				memberLv.setAdapter(groupActivityMemberListAdapter);

				// Called after the members and adapter are in place, so the height it sets is
				// based on the rows that now exist.
				ListViewUtil.setListViewHeightBasedOnItems(memberLv);

			} else if (msg.what == MSG_LOAD_GROUP_ACTIVITY_DETAIL_FAILURE) {

			} else if (msg.what == MSG_SERVER_ERROR) {
				Toast.makeText(GroupActivityDetailActivity.this, R.string.error_server_error, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any menu resource, so the options menu has no items from
		// this activity.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed here with no action; other items go to the default
			// handling.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
