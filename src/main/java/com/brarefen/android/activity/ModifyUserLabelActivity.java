/*
 * Lets the user pick common labels from a list loaded from the server, save them, and then go to
 * ModifyAcceptServiceLabelActivity. onCreate wires the OK button and the TagFlowLayout, then
 * starts doListAllLabels. That method shows a loading dialog, posts the label type, and passes the
 * parsed list to the handler, which builds mAdapter. Pressing OK with a selection turns positions
 * into an id string through getSelectedIdParam, and doAddUserLabel posts it with the stored access
 * token under a second dialog. Each callback hides its own dialog before anything else, then
 * reports the outcome to the handler as a message code.
 */
package com.brarefen.android.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.common.dto.view.LabelView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Title: ModifyUserLabelActivity
 * </p>
 * <p>
 * Description: 修改用户标签Activity
 * </p>
 * 
 */
public class ModifyUserLabelActivity extends AppCompatActivity {

	/**
	 * Message codes sent from the network callbacks to handler; each value selects one branch of
	 * handleMessage.
	 */
	private static final int MSG_LIST_ALL_LABELS_SUCCESS = 0;
	private static final int MSG_LIST_ALL_LABELS_FAILURE = 1;
	protected static final int MSG_ADD_USER_LABELS_SUCCESS = 2;
	protected static final int MSG_ADD_USER_LABELS_FAILURE = 3;
	private static final int MSG_SERVER_ERROR = 4;

	private Button mOkBtn;
	/**
	 * Assigned only when the label list arrives; until then it is null, and getSelectedIdParam
	 * maps selected positions through it.
	 */
	private TagAdapter<LabelView> mAdapter;
	private TagFlowLayout mFlowLayout;

	/**
	 * There are two separate dialogs, one for loading the list and one for saving, so each
	 * request's callbacks dismiss only their own.
	 */
	private ProgressDialog progressDialog;
	private ProgressDialog addProgressDialog;

	/**
	 * Created with the no-arg constructor during activity construction, so it is bound to the main
	 * thread's looper and every branch runs on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_LIST_ALL_LABELS_SUCCESS) {
				List<LabelView> labelList = (List<LabelView>) msg.obj;
				// Setting a new adapter rebuilds every tag view, so selected positions from then
				// on index into labelList.
				mFlowLayout.setAdapter(mAdapter = new TagAdapter<LabelView>(labelList) {
					@Override
					public View getView(FlowLayout parent, int position,
							LabelView labelView) {
						TextView tv = (TextView) getLayoutInflater().inflate(
								R.layout.tv, mFlowLayout, false);
						tv.setText(labelView.getName());
						return tv;
					}
				});
			} else if (msg.what == MSG_LIST_ALL_LABELS_FAILURE) {
				Toast.makeText(ModifyUserLabelActivity.this, R.string.error_load_error, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_ADD_USER_LABELS_SUCCESS) {
				// A successful save leads on to the accept-service label screen instead of
				// MainActivity; this activity is not finished and stays on the back stack.
				Intent intent = new Intent(ModifyUserLabelActivity.this,
						ModifyAcceptServiceLabelActivity.class);
				startActivity(intent);
			} else if (msg.what == MSG_ADD_USER_LABELS_FAILURE) {
				Toast.makeText(ModifyUserLabelActivity.this, R.string.error_oper_error, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_SERVER_ERROR) {
				Toast.makeText(ModifyUserLabelActivity.this, R.string.error_server_error, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 初始化修改用户标签Activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_user_label);

		// 确定按钮
		mOkBtn = (Button) findViewById(R.id.btn_ok);
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 如果未选择任何标签
				if (mFlowLayout.getSelectedList().size() == 0) {
					// Handles the empty case here, so getSelectedIdParam only runs with at least
					// one selected position.
					new AlertDialog.Builder(ModifyUserLabelActivity.this)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle("提示").setMessage("你还未选择任何标签")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
				} else {
					String labelIdListStr = getSelectedIdParam();
					doAddUserLabel(labelIdListStr);
				}
			}
		});

		// 标签选择流式布局
		mFlowLayout = (TagFlowLayout) findViewById(R.id.id_flowlayout);
		mFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
			@Override
			public boolean onTagClick(View view, int position,
					FlowLayout parent) {
				return true;
			}
		});

		mFlowLayout.setOnSelectListener(new TagFlowLayout.OnSelectListener() {
			@Override
			public void onSelected(Set<Integer> selectPosSet) {
			}
		});

		// 加载可供选择的标签列表
		doListAllLabels();
	}

	private void showProgress() {
		// The dialog can be cancelled with back or by touching outside; that only closes it, and
		// the request keeps going, with its result still reaching the handler.
		progressDialog = ProgressDialog.show(this, null, "正在加载数据，请稍后");
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(true);
	}

	private void hideProgress() {
		// The null check covers a call before showProgress ever ran; isShowing covers a dialog the
		// user already cancelled.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	private void showAddProgress() {
		addProgressDialog = ProgressDialog.show(this, null, "正在更新标签，请稍后");
		addProgressDialog.setCancelable(true);
		addProgressDialog.setCanceledOnTouchOutside(true);
	}

	private void hideAddProgress() {
		// Same two checks as hideProgress, applied to the save dialog.
		if (addProgressDialog != null) {
			if (addProgressDialog.isShowing()) {
				addProgressDialog.dismiss();
			}
		}
	}

	/**
	 * 用户添加标签
	 * 
	 * @param labelIdListStr
	 *            标签Id列表字符串
	 */
	private void doAddUserLabel(String labelIdListStr) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("labelIdListStr", labelIdListStr);

		// Shown before the request starts so it covers the whole round trip.
		showAddProgress();

		HttpUtil.asyncPostWithToken(
				Constants.URL_ADD_MY_LABEL,
				SharedPreferencesUtil.getString(
						ModifyUserLabelActivity.this,
						"SP_KEY_ACCESS_TOKEN"), params,
				new Callback() {
					@Override
					public void onResponse(Response response)
							throws IOException {
						// Hidden before any branch, so the dialog closes whatever the outcome.
						hideAddProgress();
						if (response.isSuccessful()) {
							com.ralrovan.common.dto.View<Boolean> result = JSONUtil
									.toAddUserLabelsResponse(response.body()
											.charStream());
							// Success needs a parsed body, a success flag and data equal to true;
							// a reply whose data is false is a failed save.
							if (result != null && result.isSuccess()
									&& result.getData()) {
								// 标签添加成功
								handler.sendEmptyMessage(ModifyUserLabelActivity.MSG_ADD_USER_LABELS_SUCCESS);
							} else {
								// 标签添加失败
								handler.sendEmptyMessage(ModifyUserLabelActivity.MSG_ADD_USER_LABELS_FAILURE);
							}
						} else {
							// The body is not read on this path, so it is closed before the server
							// error is reported.
							response.body().close();
							handler.sendEmptyMessage(ModifyUserLabelActivity.MSG_SERVER_ERROR);
						}
					}

					@Override
					public void onFailure(Request request, IOException e) {
						// 服务器异常
						hideAddProgress();
						handler.sendEmptyMessage(ModifyUserLabelActivity.MSG_SERVER_ERROR);
					}
				});
	}

	/**
	 * 获取所选择标签的Id列表字符串
	 * 
	 * @return 所选择标签的Id列表字符串
	 */
	private String getSelectedIdParam() {
		// Holds adapter positions, not label ids.
		Set<Integer> selectedPosSet = mFlowLayout.getSelectedList();
		if (selectedPosSet != null && selectedPosSet.size() > 0) {
			StringBuffer selectedIdListStr = new StringBuffer();
			for (Iterator<Integer> it = selectedPosSet.iterator(); it
					.hasNext();) {
				Integer pos = it.next();
				LabelView labelView = mAdapter.getItem(pos);
				// Example: positions {1, 3} whose labels have ids 4 and 12 build "4,12,".
				selectedIdListStr.append(labelView.getId() + ",");
			}
			// Drops the trailing comma, so "4,12," becomes "4,12"; this relies on at least one id
			// having been appended.
			return selectedIdListStr.subSequence(0,
					selectedIdListStr.length() - 1).toString();
		}
		// A null or empty selection yields null, not an empty string.
		return null;
	}

	/**
	 * 加载可供选择的标签列表
	 */
	private void doListAllLabels() {
		Map<String, String> params = new HashMap<String, String>();
		// Asks only for labels of the common type.
		params.put("labelType", Constants.USR_LABEL_TYPE_COMMON.toString());

		showProgress();

		HttpUtil.asyncPost(Constants.URL_LIST_LABELS_BY_TYPE, params,
				new Callback() {
					@Override
					public void onResponse(Response response)
							throws IOException {
						// Hidden first, so the loading dialog closes on both the success and the
						// error branch.
						hideProgress();
						if (response.isSuccessful()) {
							com.ralrovan.common.dto.View<List<LabelView>> result = JSONUtil
									.toListAllLabelsResponse(response.body()
											.charStream());
							if (result != null && result.isSuccess()) {
								List<LabelView> labelViewList = result.getData();
								// The list travels in obj of a pooled message and is cast back in
								// handleMessage.
								Message msg = Message.obtain();
								msg.obj = labelViewList;
								msg.what = ModifyUserLabelActivity.MSG_LIST_ALL_LABELS_SUCCESS;
								handler.sendMessage(msg);
							} else {
								// 加载失败
								handler.sendEmptyMessage(ModifyUserLabelActivity.MSG_LIST_ALL_LABELS_FAILURE);
							}
						} else {
							response.body().close();
							handler.sendEmptyMessage(ModifyUserLabelActivity.MSG_SERVER_ERROR);
						}
					}

					@Override
					public void onFailure(Request request, IOException e) {
						hideProgress();
						// 服务器异常
						handler.sendEmptyMessage(ModifyUserLabelActivity.MSG_SERVER_ERROR);
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.select_user_label, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		switch (id) {
		case R.id.action_skip:
			// Skip goes to MainActivity without saving; the item still reaches the superclass, and
			// its result is returned.
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
