/*
 * Builds the profile screen: creating the view wires five entries to their actions, then fetches a
 * short user profile over HTTP with the stored access token while a progress dialog shows. The
 * network callbacks do not touch views. Each one packs a message code and a payload into a Message
 * for the handler. The handler then fills in the avatar, nickname and real name, or shows a toast.
 * Choosing labels again needs a confirm dialog and a server call that deletes all labels, and the
 * label-editing screen opens only when that call reports true.
 */
package com.brarefen.android.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.my.dto.view.SimpleUserInfoView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.activity.AboutActivity;
import com.brarefen.android.activity.ModifyUserLabelActivity;
import com.brarefen.android.activity.MyGalleryActivity;
import com.brarefen.android.activity.PersonalInfoActivity;
import com.brarefen.android.activity.SettingActivity;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.ImageLoaderUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.IOException;

public class MyFragment extends Fragment {

	/**
	 * Codes the HTTP callbacks post to the handler. handleMessage branches on them, so each value
	 * must stay distinct; their numeric order means nothing.
	 */
	private static final int MSG_LOAD_USER_INFO_SUCCESS = 0;
	private static final int MSG_LOAD_USER_INFO_FAILURE = 1;
	private static final int MSG_DELETE_ALL_LABEL_SUCCESS = 3;
	private static final int MSG_DELETE_ALL_LABEL_FAIL = 4;
	private static final int MSG_SERVER_ERROR = 2;
	private ImageView userHeadIv;
	private TextView nicknameTv;
	private TextView infoTv;
	private View userInfoItem;
	private View galleryItem;
	private View labelItem;
	private View settingItem;
	private View aboutItem;

	/**
	 * Kept in fields so each hide method can dismiss the dialog its matching show method created.
	 * The profile load and the label deletion use separate dialogs.
	 */
	private ProgressDialog progressDialog;
	private ProgressDialog deleteLabelProgressDialog;

	/**
	 * A Handler built with the no-argument constructor binds to the looper of the thread that
	 * creates the fragment, so view updates and toasts run there rather than on the thread that
	 * delivered the response.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// A reply can arrive after the fragment has left its activity. With no context there
			// is nothing to toast or start, so the message is dropped.
			if (getActivity() == null) {
				return;
			}
			if (msg.what == MSG_LOAD_USER_INFO_SUCCESS) {
				SimpleUserInfoView simpleUserInfoView = (SimpleUserInfoView) msg.obj;
				String nickname = simpleUserInfoView.getNickName();
				String realname = simpleUserInfoView.getRealName();
				String userHead = simpleUserInfoView.getUserHead();
				// With no avatar URL the image view keeps its inflated content. The nickname and
				// real name are set either way, even when null.
				if (userHead != null) {
					ImageLoader imageLoader = ImageLoader.getInstance();
					imageLoader.displayImage(userHead, userHeadIv,
							ImageLoaderUtil.getDisplayImageOptions());
				}
				nicknameTv.setText(nickname);
				infoTv.setText(realname);
			} else if (msg.what == MSG_LOAD_USER_INFO_FAILURE) {
				String errMsg = (String) msg.obj;
				Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_DELETE_ALL_LABEL_FAIL) {
				String errMsg = (String) msg.obj;
				Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_DELETE_ALL_LABEL_SUCCESS) {
				Intent intent = new Intent(getActivity(), ModifyUserLabelActivity.class);
				startActivity(intent);
			} else if (msg.what == MSG_SERVER_ERROR) {
				Toast.makeText(getActivity(), R.string.error_server_error, Toast.LENGTH_SHORT).show();
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my, null);
		userInfoItem = view.findViewById(R.id.userinfo);
		userInfoItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openPersonalInfoActivity();
			}
		});
		
		galleryItem = view.findViewById(R.id.gallery);
		galleryItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openMyGalleryActivity();
			}
		});

		labelItem = view.findViewById(R.id.label);
		labelItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The positive button starts deleting all existing labels, and the negative one
				// only dismisses. Nothing is deleted without an explicit confirm.
				new AlertDialog.Builder(getActivity())
						.setIcon(
								android.R.drawable.ic_dialog_info)
						.setTitle("重新选择标签")
						.setMessage("继续操作将会删除之前的标签，是否继续")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											int which) {
										openSettingLabelActivity();
									}

								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
			}
		});

		settingItem = view.findViewById(R.id.setting);
		settingItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openSettingActivity();
			}
		});

		aboutItem = view.findViewById(R.id.about);
		aboutItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openAboutActivity();
			}
		});
		
		userHeadIv = (ImageView) view.findViewById(R.id.iv_userhead);
		nicknameTv = (TextView) view.findViewById(R.id.tv_nickname);
		infoTv = (TextView) view.findViewById(R.id.tv_info);
		// The profile is requested every time the view is created, not once per fragment instance.
		doLoadUserInfo();
		return view;
	}

	private void showProgress() {
		// The back key or a touch outside can cancel the dialog. Cancelling only hides it; the
		// request keeps going and its result still reaches the handler.
		progressDialog = ProgressDialog.show(getActivity(), null, "正在加载数据，请稍后");
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(true);
	}

	private void hideProgress() {
		// The null and isShowing checks make this a no-op when called before showProgress or after
		// the dialog is gone.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	private void showDeleteLabelProgress() {
		deleteLabelProgressDialog = ProgressDialog.show(getActivity(), null, "正在删除标签，请稍后");
		deleteLabelProgressDialog.setCancelable(true);
		deleteLabelProgressDialog.setCanceledOnTouchOutside(true);
	}
	
	private void hideDeleteLabelProgress() {
		if (deleteLabelProgressDialog != null && deleteLabelProgressDialog.isShowing()) {
			deleteLabelProgressDialog.dismiss();
		}
	}

	private void doLoadUserInfo() {
		showProgress();
		// The token is read from shared preferences under the key shown. Both callbacks hide the
		// spinner first, whatever the outcome.
		HttpUtil.asyncGetWithToken(Constants.URL_LOAD_SIMPLE_USER_INFO,
				SharedPreferencesUtil.getString(getActivity(),
						"SP_KEY_ACCESS_TOKEN"), new Callback() {
					@Override
					public void onFailure(Request request, IOException e) {
						hideProgress();
						handler.sendEmptyMessage(MSG_SERVER_ERROR);
					}

					@Override
					public void onResponse(Response response) throws IOException {
						hideProgress();
						// There are three outcomes. A transport failure or a non-2xx status
						// becomes MSG_SERVER_ERROR. A parsed body marked success yields the
						// profile. A null parse or an unsuccessful body sends its message, or
						// null, to be toasted.
						if (response.isSuccessful()) {
							com.ralrovan.common.dto.View<SimpleUserInfoView> result = JSONUtil
									.toLoadSimpleUserInfoResponse(response.body()
											.charStream());
							if (result != null && result.isSuccess()) {
								SimpleUserInfoView simpleUserInfoView = result
										.getData();
								Message msg = Message.obtain();
								msg.obj = simpleUserInfoView;
								msg.what = MSG_LOAD_USER_INFO_SUCCESS;
								handler.sendMessage(msg);
							} else {
								Message msg = Message.obtain();
								msg.obj = result != null ? result.getMsg() : null;
								msg.what = MSG_LOAD_USER_INFO_FAILURE;
								handler.sendMessage(msg);
							}
						} else {
							// The unread body is closed so the connection is released.
							response.body().close();
							handler.sendEmptyMessage(MSG_SERVER_ERROR);
						}
					}
				});
	}

	private void openMyGalleryActivity() {
		Intent intent = new Intent(getActivity(), MyGalleryActivity.class);
		startActivity(intent);
	}

	private void openSettingActivity() {
		Intent intent = new Intent(getActivity(), SettingActivity.class);
		startActivity(intent);
	}

	private void openPersonalInfoActivity() {
		Intent intent = new Intent(getActivity(), PersonalInfoActivity.class);
		startActivity(intent);
	}

	private void openAboutActivity() {
		Intent intent = new Intent(getActivity(), AboutActivity.class);
		startActivity(intent);
	}
	
	/**
	 * No activity starts here. The call only triggers deletion, and the handler opens the label
	 * screen later if deletion succeeds.
	 */
	private void openSettingLabelActivity() {
		deleteAllLabel();
	}
	
	/**
	 * 删除用户所有的标签
	 */
	private void deleteAllLabel() {
		// Follows the same token-authenticated GET pattern as doLoadUserInfo, but uses the
		// delete-all-labels URL and its own progress dialog.
		showDeleteLabelProgress();
		HttpUtil.asyncGetWithToken(Constants.URL_DELETE_ALL_LABEL,
				SharedPreferencesUtil.getString(getActivity(),
						"SP_KEY_ACCESS_TOKEN"), new Callback() {
					@Override
					public void onFailure(Request request, IOException e) {
						hideDeleteLabelProgress();
						handler.sendEmptyMessage(MSG_SERVER_ERROR);
					}

					@Override
					public void onResponse(Response response) throws IOException {
						hideDeleteLabelProgress();
						if (response.isSuccessful()) {
							com.ralrovan.common.dto.View<Boolean> result = JSONUtil
									.toDeleteAllLabel(response.body().charStream());
							// Success depends only on the data flag. Data exactly equal to
							// Boolean.TRUE succeeds; false, null data or an unparsable body go to
							// the failure toast.
							if (result != null && Boolean.TRUE.equals(result.getData())) {
								Message msg = Message.obtain();
								msg.obj = result;
								msg.what = MSG_DELETE_ALL_LABEL_SUCCESS;
								handler.sendMessage(msg);
							} else {
								Message msg = Message.obtain();
								msg.obj = result != null ? result.getMsg() : null;
								msg.what = MSG_DELETE_ALL_LABEL_FAIL;
								handler.sendMessage(msg);
							}
						} else {
							response.body().close();
							handler.sendEmptyMessage(MSG_SERVER_ERROR);
						}
					}
				});
	}

}
