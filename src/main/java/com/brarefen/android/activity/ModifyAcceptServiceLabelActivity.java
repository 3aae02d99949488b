/*
 * Lets the user pick labels of the accept type from a list the server supplies, shown as
 * selectable tags, then saves the selection and moves on to ModifyProvideServiceLabelActivity.
 * Loading starts in onCreate, and the OK button posts the chosen label IDs with the access token
 * stored at login. Both requests run through OkHttp and report back via handler, which builds the
 * tag adapter or shows toasts on the main thread. The skip menu item opens the next screen without
 * saving anything.
 */
package com.brarefen.android.activity;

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
 * 选择用户标签Activity.
 */
public class ModifyAcceptServiceLabelActivity extends AppCompatActivity {
	private Button mOkBtn;
	private TagFlowLayout mFlowLayout;
	/**
	 * Set only when the label list loads; getSelectedIdParam maps selected positions to labels
	 * through it, so positions index into the most recently loaded list.
	 */
	private TagAdapter<LabelView> mAdapter;

	/**
	 * Message codes sent from the OkHttp callbacks to handler; only the list-success code carries
	 * data, the label list in msg.obj.
	 */
	private static final int MSG_LIST_ALL_LABELS_SUCCESS = 0;
	private static final int MSG_LIST_ALL_LABELS_FAILURE = 1;
	protected static final int MSG_ADD_USER_LABELS_SUCCESS = 2;
	protected static final int MSG_ADD_USER_LABELS_FAILURE = 3;
	private static final int MSG_SERVER_ERROR = 4;
	
	/**
	 * Created on the main thread, so the adapter is built and toasts are shown there even though
	 * responses arrive on OkHttp threads.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == MSG_LIST_ALL_LABELS_SUCCESS) {
				List<LabelView> labelList = (List<LabelView>) msg.obj;

				// Each label is shown as a TextView inflated from R.layout.tv and holding the
				// label's name; positions follow the order of the list from the server.
				mAdapter = new TagAdapter<LabelView>(labelList) {

					@Override
					public View getView(FlowLayout parent, int position,
                                        LabelView labelView) {
						TextView tv = (TextView) getLayoutInflater().inflate(
								R.layout.tv, mFlowLayout, false);
						tv.setText(labelView.getName());
						return tv;
					}
				};
				mFlowLayout.setAdapter(mAdapter);
			} else if (msg.what == MSG_LIST_ALL_LABELS_FAILURE) {
				Toast.makeText(ModifyAcceptServiceLabelActivity.this, R.string.error_load_error, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_ADD_USER_LABELS_SUCCESS) {
				Intent intent = new Intent(ModifyAcceptServiceLabelActivity.this,
						ModifyProvideServiceLabelActivity.class);
				// This screen is not finished, so it stays on the back stack behind the next one.
				ModifyAcceptServiceLabelActivity.this.startActivity(intent);
			} else if (msg.what == MSG_ADD_USER_LABELS_FAILURE) {
				Toast.makeText(ModifyAcceptServiceLabelActivity.this, R.string.error_oper_error, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_SERVER_ERROR) {
				Toast.makeText(ModifyAcceptServiceLabelActivity.this, R.string.error_server_error, Toast.LENGTH_SHORT).show();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_user_label);

		mOkBtn = (Button) findViewById(R.id.btn_ok);
		mOkBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The selection is read from the layout at click time; with nothing selected, a
				// dialog asks the user to choose and no request is sent.
				int selectItemCount = mFlowLayout.getSelectedList().size();
				if (selectItemCount == 0) {
					new AlertDialog.Builder(ModifyAcceptServiceLabelActivity.this)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle("提示").setMessage("你还未选择任何标签")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
                                                    int which) {
									dialog.dismiss();
								}
							}).show();
				} else {
					// 获取选择的标签
					String labelIdListStr = getSelectedIdParam();
					doAddUserLabel(labelIdListStr);
				}
			}
		});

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

		doListAllLabels();
		
	}

	private void doAddUserLabel(String labelIdListStr) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("labelIdListStr", labelIdListStr);
		// Sends the access token saved at login together with the comma-separated IDs under the
		// key labelIdListStr.
		HttpUtil.asyncPostWithToken(Constants.URL_ADD_MY_LABEL, SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN"), params, new Callback() {

			@Override
			public void onFailure(Request request, IOException ex) {
				handler.sendEmptyMessage(MSG_SERVER_ERROR);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				if (response.isSuccessful()) {
					com.ralrovan.common.dto.View<Boolean> result = JSONUtil
							.toAddUserLabelsResponse(response.body().charStream());
					// Success needs a parsed result, its success flag and a data value of true;
					// anything else is reported as a failed operation.
					if (result != null && result.isSuccess()
							&& result.getData()) {
						handler.sendEmptyMessage(MSG_ADD_USER_LABELS_SUCCESS);
					} else {
						handler.sendEmptyMessage(MSG_ADD_USER_LABELS_FAILURE);
					}
				} else {
					// The body is closed unread so the connection is released.
					response.body().close();
					handler.sendEmptyMessage(MSG_SERVER_ERROR);
				}
			}
		});
	}

	/**
	 * Turns the selected positions into a comma-separated string of label IDs. For positions {0,
	 * 2} whose labels have IDs 5 and 9, the buffer becomes "5,9," and the last comma is cut,
	 * giving "5,9". The order follows the set's iterator, and null is returned when nothing is
	 * selected.
	 */
	private String getSelectedIdParam() {
		Set<Integer> selectedPosSet = mFlowLayout.getSelectedList();
		if (selectedPosSet != null && selectedPosSet.size() > 0) {
			StringBuffer selectedIdListStr = new StringBuffer();
			Iterator<Integer> it = selectedPosSet.iterator();
			Integer pos;
			LabelView labelView;
			while (it.hasNext()) {
				pos = it.next();
				labelView = mAdapter.getItem(pos);
				selectedIdListStr.append(labelView.getId() + ",");
			}
			return selectedIdListStr.subSequence(0, selectedIdListStr.length() - 1)
					.toString();
		}
		return null;
	}

	private void doListAllLabels() {
		Map<String, String> params = new HashMap<String, String>();
		// Only labels of the accept type are requested, and this request carries no access token.
		params.put("labelType", Constants.USR_LABEL_TYPE_ACCEPT.toString());
		HttpUtil.asyncPost(Constants.URL_LIST_LABELS_BY_TYPE,
				params, new Callback() {

					@Override
					public void onFailure(Request request, IOException ex) {
						handler.sendEmptyMessage(MSG_SERVER_ERROR);
					}

					@Override
					public void onResponse(Response response) throws IOException {
						if (response.isSuccessful()) {
							com.ralrovan.common.dto.View<List<LabelView>> result = JSONUtil
									.toListAllLabelsResponse(response.body().charStream());
							if (result != null && result.isSuccess()) {
								List<LabelView> labelViewList = result
										.getData();
								Message msg = Message.obtain();
								msg.obj = labelViewList;
								msg.what = MSG_LIST_ALL_LABELS_SUCCESS;
								handler.sendMessage(msg);
							} else {
								handler.sendEmptyMessage(MSG_LIST_ALL_LABELS_FAILURE);
							}
						} else {
							response.body().close();
							handler.sendEmptyMessage(MSG_SERVER_ERROR);
						}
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
		int id = item.getItemId();

		switch(id) {
			case R.id.action_skip:
				//go to ModifyProvideServiceLabelActivity
				Intent intent = new Intent(ModifyAcceptServiceLabelActivity.this, ModifyProvideServiceLabelActivity.class);
				ModifyAcceptServiceLabelActivity.this.startActivity(intent);
				break;
			default:
				break;
		}
		

		return super.onOptionsItemSelected(item);
	}
}
