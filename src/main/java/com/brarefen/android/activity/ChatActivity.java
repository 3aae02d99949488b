/*
 * Runs a one-to-one chat screen with one other user, whose id comes from the launching intent.
 * Startup reads the signed-in user's id, nickname and avatar from shared preferences and fetches
 * the partner's short profile. Only once that profile arrives does it page in chat history, while
 * a broadcast receiver adds incoming messages live. Text from the input panel, and images from the
 * gallery or camera, are added to the shared message list at once and then posted to the server.
 * Network callbacks run off the main thread and report only by posting numbered messages to the
 * handler, which changes the list, views and dialogs.
 */
package com.brarefen.android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.common.dto.view.ChatHistoryListItemView;
import com.ralrovan.api.common.dto.view.FromMessageView;
import com.ralrovan.api.common.dto.view.SimpleUserView;
import com.ralrovan.api.common.dto.view.UserInfoView;
import com.ralrovan.common.dto.view.ToMessageView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.adapter.ChatAdapter;
import com.brarefen.android.db.domain.Msg;
import com.brarefen.android.dto.Emojicon;
import com.brarefen.android.dto.Faceicon;
import com.brarefen.android.listener.OnChatItemClickListener;
import com.brarefen.android.listener.OnLoadUserInfoListener;
import com.brarefen.android.listener.OnOperationListener;
import com.brarefen.android.util.DisplayRules;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.ImageLoaderUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;
import com.brarefen.android.util.UUIDUtil;
import com.brarefen.android.widget.KJChatKeyboard;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.kymjs.kjframe.KJActivity;
import org.kymjs.kjframe.utils.FileUtils;

public class ChatActivity extends KJActivity {

	private static final String TAG = ChatActivity.class.getName();
	/**
	 * 请求CODE
	 */
	private static final int REQUEST_CODE_GETIMAGE_BYSDCARD = 0;
	/**
	 * Request codes for startActivityForResult: the gallery uses 0 and the camera 1, and
	 * onActivityResult tells the two results apart by these values.
	 */
	private static final int REQUEST_CODE_OPEN_CAMERA = 1;
	/**
	 * Handler message codes 0 through 8 name each outcome of the four server calls, plus one code
	 * shared by every transport or HTTP error. They form a separate number space from the request
	 * codes above, so the reuse of 0 and 1 there does not clash.
	 */
	private static final int MSG_LOAD_SIMPLE_USER_INFO_SUCCESS = 0;
	private static final int MSG_LOAD_SIMPLE_USER_INFO_FAILURE = 1;
	private static final int MSG_SEND_TO_USER_SUCCESS = 2;
	private static final int MSG_SEND_TO_USER_FAILURE = 3;
	private static final int MSG_SERVER_ERROR = 4;
	private static final int MSG_LIST_CHAT_HISTORY_SUCCESS = 5;
	private static final int MSG_LIST_CHAT_HISTORY_FAILURE = 6;
	private static final int MSG_LOAD_USER_INFO_SUCCESS = 7;
	private static final int MSG_LOAD_USER_INFO_FAILURE = 8;
	private KJChatKeyboard box;
	private ListView mRealListView;
	private ChatAdapter adapter;

	/**
	 * Edge detector for paging. It starts true, so the list first reporting position 0 loads
	 * nothing; the user must scroll down, which sets it false, and back up to request one more
	 * page.
	 */
	private boolean isScrollTop = true;
	/**
	 * Set only at the end of onCreate, so scroll callbacks fired while views are first laid out
	 * cannot start a history request.
	 */
	private boolean isInitFinish = false;

	private Integer userId;// 聊天的另一个用户（说话对象）
	// 当前登录用户
	private Integer fromUserId;
	private String fromUserName;
	private String fromUserHead;
	// 说话对象
	private SimpleUserView toUser;

	/**
	 * Messages on screen, oldest at index 0. The same list object is handed to ChatAdapter, and
	 * every change is followed by adapter.refresh so the rows redraw. Index 0 also supplies the
	 * paging time for the next history request.
	 */
	private LinkedList<com.brarefen.android.dto.Message> datas = new LinkedList<com.brarefen.android.dto.Message>();

	/**
	 * Becomes true when a history page comes back empty; from then on listChatHistory sends
	 * nothing.
	 */
	private boolean isChatHistoryAllLoaded;// 聊天记录是否全部加载

	private ProgressDialog loadInfoProgressDialog;

	/**
	 * Profile popup, built anew for each successful profile load. layoutView is the anchor view
	 * passed by the adapter for the tapped avatar.
	 */
	private PopupWindow mPopWindow;
	private View layoutView;

	/**
	 * Kept so onDestroy can unregister the same instance that was registered.
	 */
	private MessageReceiver mMessageReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Resets the paging flag before anything can load. A missing "userId" extra yields 0,
		// which leads to finish().
		isChatHistoryAllLoaded = false;
		// 获取要聊天用户的ID
		userId = getIntent().getIntExtra("userId", 0);
		if (userId == null || userId == 0) {
			finish();
		}
		// 获取当前登录用户的基本信息
		fromUserId = SharedPreferencesUtil.getInt(this, "SP_KEY_USER_ID");
		fromUserName = SharedPreferencesUtil.getString(this, "SP_KEY_NICK_NAME");
		fromUserHead = SharedPreferencesUtil.getString(this, "SP_KEY_USER_HEAD");

		super.onCreate(savedInstanceState);
		// 获取说话对象的基本信息
		loadUserSimpleInfo(userId);

		// Incoming broadcasts are handled from here on, but onMsgReceived drops them until the
		// profile request has set toUser.
		registerMessageReceiver();

		isInitFinish = true;
	}

	/**
	 * Cancelable spinner shown while the full profile loads. It is kept in a field so
	 * hideLoadProgress can dismiss it from either network callback.
	 */
	private void showLoadProgress() {
		loadInfoProgressDialog = ProgressDialog.show(ChatActivity.this, null, "正在加载数据，请稍后");
		loadInfoProgressDialog.setCancelable(true);
		loadInfoProgressDialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * Dismisses only a dialog that exists and is still showing, so one never created, or already
	 * cancelled by the user, is left alone.
	 */
	private void hideLoadProgress() {
		if (loadInfoProgressDialog != null && loadInfoProgressDialog.isShowing()) {
			loadInfoProgressDialog.dismiss();
		}
	}

	/**
	 * Builds and shows the profile popup for the tapped user. Each null field becomes an empty
	 * string. Contact and career rows are filled only when getIsPublic is true; a null or false
	 * flag hides the whole ll_public block instead.
	 */
	@SuppressWarnings("deprecation")
	private void showPopupWindow(UserInfoView userInfoView) {
		LayoutInflater inflater = LayoutInflater.from(ChatActivity.this);
		View contentView = inflater.inflate(R.layout.popwindow_user_info, null);
		View publicView = contentView.findViewById(R.id.ll_public);
		ImageView userHeadIv = (ImageView) contentView.findViewById(R.id.iv_userhead);
		TextView nicknameTv = (TextView) contentView.findViewById(R.id.tv_nickname);
		TextView realnameTv = (TextView) contentView.findViewById(R.id.tv_realname);
		TextView sexTv = (TextView) contentView.findViewById(R.id.tv_sex);
		TextView countryTv = (TextView) contentView.findViewById(R.id.tv_country);
		TextView emailTv = (TextView) contentView.findViewById(R.id.tv_email);
		TextView mobileTv = (TextView) contentView.findViewById(R.id.tv_mobile);
		TextView qqTv = (TextView) contentView.findViewById(R.id.tv_qq);
		TextView wechatTv = (TextView) contentView.findViewById(R.id.tv_wechat);
		TextView degreeTv = (TextView) contentView.findViewById(R.id.tv_degree);
		TextView workExperienceTv = (TextView) contentView.findViewById(R.id.tv_work_experience);
		TextView researchExperienceTv = (TextView) contentView.findViewById(R.id.tv_research_experience);
		TextView extraTv = (TextView) contentView.findViewById(R.id.tv_extra);

		String userHead = userInfoView.getUserHead();
		// With no avatar URL no image request is made, and the view keeps whatever its layout
		// shows.
		if (userHead != null) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(userHead, userHeadIv, ImageLoaderUtil.getDisplayImageOptions());
		}
		nicknameTv.setText(userInfoView.getNickName() == null ? "" : userInfoView.getNickName());
		sexTv.setText(userInfoView.getSex() == null ? "" : userInfoView.getSex());
		countryTv.setText(userInfoView.getCountryName() == null ? "" : userInfoView.getCountryName());
		// The null check comes before the Boolean is unboxed, so a missing flag counts as not
		// public rather than throwing.
		if (userInfoView.getIsPublic() != null && userInfoView.getIsPublic()) {
			realnameTv.setText(userInfoView.getRealName() == null ? "" : userInfoView.getRealName());
			emailTv.setText(userInfoView.getEmail() == null ? "" : userInfoView.getEmail());
			mobileTv.setText(userInfoView.getMobile() == null ? "" : userInfoView.getMobile());
			qqTv.setText(userInfoView.getQq() == null ? "" : userInfoView.getQq());
			wechatTv.setText(userInfoView.getWechat() == null ? "" : userInfoView.getWechat());
			degreeTv.setText(userInfoView.getDegree() == null ? "" : userInfoView.getDegree());
			researchExperienceTv.setText(
					userInfoView.getResearchExperience() == null ? "" : userInfoView.getResearchExperience());
			workExperienceTv.setText(userInfoView.getWorkExperience() == null ? "" : userInfoView.getWorkExperience());
			extraTv.setText(userInfoView.getExtra() == null ? "" : userInfoView.getExtra());
		} else {
			publicView.setVisibility(View.GONE);
		}
		// Focusable and outside-touchable with a non-null background drawable, so a tap outside or
		// the back key closes it. It is centred in the window holding layoutView.
		mPopWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		mPopWindow.setContentView(contentView);
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.setFocusable(true);
		mPopWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopWindow.showAtLocation(layoutView, Gravity.CENTER, 0, 0);
	}

	// 获取和指定用户的聊天记录(时间取聊天记录中，最早一条的时间)
	private void listChatHistory(Long time) {
		String url;
		// Once an empty page has been seen, nothing is sent. A null time asks for the newest page.
		// Otherwise the epoch milliseconds of the oldest shown message are sent as the paging
		// point, e.g. time 1700 and userId 42 give "?time=1700&type=1&targetId=42".
		if (!isChatHistoryAllLoaded) {
			if (time == null) {
				url = Constants.URL_LIST_MSG_HISTORY + "?type=1&targetId=" + userId;
			} else {
				url = Constants.URL_LIST_MSG_HISTORY + "?time=" + time + "&type=1&targetId="
						+ userId;
			}
			HttpUtil.asyncGetWithToken(url, SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN"),
					new Callback() {
				@Override
				public void onFailure(Request arg0, IOException arg1) {
					handler.sendEmptyMessage(MSG_SERVER_ERROR);
				}

				@Override
				public void onResponse(Response response) throws IOException {
					// Runs on the HTTP client's worker thread, so results go to the handler
					// instead of touching views here. A non-2xx response has its body closed
					// unread and is reported as a server error.
					if (response.isSuccessful()) {
						com.ralrovan.common.dto.View<List<ChatHistoryListItemView>> result = JSONUtil
								.toListMsgHistoryResponse(response.body().charStream());
						if (result.isSuccess()) {
							List<ChatHistoryListItemView> chatHistoryList = result.getData();
							// Message.obtain takes a message from Android's pool; what selects the
							// handler branch and obj carries the data or the server's error text.
							Message msg = Message.obtain();
							msg.what = ChatActivity.MSG_LIST_CHAT_HISTORY_SUCCESS;
							msg.obj = chatHistoryList;
							handler.sendMessage(msg);
						} else {
							Message msg = Message.obtain();
							msg.obj = result.getMsg();
							msg.what = ChatActivity.MSG_LIST_CHAT_HISTORY_FAILURE;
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

	// 获取说话对象（聊天的另一个用户，不是当前登录的这个用户）的基本信息
	private void loadUserSimpleInfo(Integer userId) {
		// Fetches the partner's short profile. On success the handler sets toUser and requests the
		// first history page; a server-side refusal shows its text and closes the chat.
		HttpUtil.asyncGetWithToken(Constants.URL_LOAD_SIMPLE_USER + "?userId=" + userId,
				SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN"), new Callback() {
			@Override
			public void onFailure(Request arg0, IOException arg1) {
				handler.sendEmptyMessage(MSG_SERVER_ERROR);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				if (response.isSuccessful()) {
					com.ralrovan.common.dto.View<SimpleUserView> result = JSONUtil
							.toLoadSimpleUserResponse(response.body().charStream());
					if (result.isSuccess()) {
						SimpleUserView simpleUserView = result.getData();
						Message msg = Message.obtain();
						msg.what = ChatActivity.MSG_LOAD_SIMPLE_USER_INFO_SUCCESS;
						msg.obj = simpleUserView;
						handler.sendMessage(msg);
					} else {
						Message msg = Message.obtain();
						msg.obj = result.getMsg();
						msg.what = ChatActivity.MSG_LOAD_SIMPLE_USER_INFO_FAILURE;
						handler.sendMessage(msg);
					}
				} else {
					response.body().close();
					handler.sendEmptyMessage(MSG_SERVER_ERROR);
				}
			}
		});
	}

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_chat);
	}

	@Override
	public void initData() {
		super.initData();
	}

	@Override
	public void initWidget() {
		super.initWidget();

		box = (KJChatKeyboard) findViewById(R.id.chat_msg_input_box);
		mRealListView = (ListView) findViewById(R.id.chat_listview);
		mRealListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Requests one older page each time the list returns to the top. Trace: position 0
				// at start with the flag true does nothing; scrolling to item 3 sets it false;
				// returning to 0 sets it true and requests history. Further calls at 0 do nothing
				// until the user leaves the top again.
				if (isInitFinish) {
					if (firstVisibleItem == 0) {
						if (isScrollTop == false) {
							isScrollTop = true;

							Long time = null;
							if (datas != null && datas.size() > 0) {
								// An empty list sends null, which asks for the newest page.
								time = datas.get(0).getTime().getTime();
							}
							listChatHistory(time);

						}
					} else if (firstVisibleItem > 0 && isScrollTop) {
						isScrollTop = false;
					}
				}
			}
		});
		// A transparent selector keeps tapped rows from being highlighted.
		mRealListView.setSelector(android.R.color.transparent);
		initMessageInputToolBox();
		initListView();
	}

	// 初始化消息发送控件箱
	private void initMessageInputToolBox() {

		// Callbacks from the input panel: sending text, inserting an emoji, backspace, and the
		// gallery and camera buttons.
		box.setOnOperationListener(new OnOperationListener() {
			@Override
			public void send(String content) {
				// Blank or whitespace-only input is ignored, so nothing is shown or sent.
				if (content == null || content.trim().length() == 0)
					return;
				Date now = new Date();
				Msg msg = new Msg();
				// Content type 1 marks text and 2 an image, the same split the history code uses
				// to choose getContent or getImgUrl. The uuid generated below is the one sent to
				// the server as msgUuid.
				msg.setContentType(1);
				msg.setFromId(fromUserId.longValue());
				msg.setImgUrl(null);
				// If setting the text throws, the send is abandoned before anything appears in the
				// list.
				try {
					msg.setMsgText(content);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				msg.setMsgType(Constants.MSG_SESSION_TYPE_P2P);
				msg.setSendTime(now);
				msg.setServerId(null);
				msg.setStatus(1);
				// toUser is still null if the profile has not loaded yet; the recipient id is then
				// left null.
				msg.setToId(toUser == null ? null : toUser.getId().longValue());
				String uuid = UUIDUtil.getUUID();
				msg.setUuid(uuid);
				// 保存到UI
				com.brarefen.android.dto.Message message = new com.brarefen.android.dto.Message(1, 1, fromUserName,
						fromUserHead, toUser == null ? null : toUser.getNickname(), toUser == null ? null : toUser.getUserhead(),
						content, true, true, now);
				message.setFromUserId(fromUserId);
				message.setToUserId(userId);

				// The message is shown at once, before the server answers. A later failure only
				// raises a toast and leaves the entry in the list.
				datas.add(message);
				adapter.refresh(datas);
				// The recipient sent is userId from the intent, not toUser's id, so sending does
				// not depend on the profile having loaded.
				sendMsgToUser(uuid, msg.getMsgText(), userId);
			}

			@Override
			public void selectedFace(Faceicon content) {
			}

			@Override
			public void selectedEmoji(Emojicon emoji) {
				// The emoji's text value is appended to the end of the edit box.
				box.getEditTextBox().append(emoji.getValue());
			}

			@Override
			public void selectedBackSpace(Emojicon back) {
				DisplayRules.backspace(box.getEditTextBox());
			}

			@Override
			public void selectedFunction(int index) {
				// Indexes other than gallery and camera do nothing.
				switch (index) {
				case KJChatKeyboard.FUNCTION_GALLERY:
					goToAlbum();
					break;

				case KJChatKeyboard.FUNCTION_CAMERA:// 调用照相机
					openCamera();
					break;

				default:
					break;
				}
			}
		});

		// Each visible subfolder of the face folder, by absolute path, becomes a face category. If
		// the path is not a directory, the panel gets an empty list.
		List<String> faceCagegory = new ArrayList<String>();
		File faceList = new File("");
		if (faceList.isDirectory()) {
			File[] faceFolderArray = faceList.listFiles();
			for (File folder : faceFolderArray) {
				if (!folder.isHidden())
					faceCagegory.add(folder.getAbsolutePath());
			}
		}
		box.setFaceData(faceCagegory);

		// Touching the message list collapses the input panel and keyboard.
		mRealListView.setOnTouchListener(getOnTouchListener());
	}

	private void initListView() {
		// The adapter shares datas, so the positions it reports to the click listener index
		// straight into that list.
		adapter = new ChatAdapter(ChatActivity.this, datas, getOnChatItemClickListener());
		mRealListView.setAdapter(adapter);
		adapter.setLoadUserInfoListener(new OnLoadUserInfoListener() {

			@Override
			public void showUserInfo(Integer userId, View layoutView) {
				// The profile response reaches showPopupWindow only through the handler on this
				// main thread, so layoutView is already assigned when the popup is anchored to it.
				doLoadUserInfo(userId);
				ChatActivity.this.layoutView = layoutView;
			}

		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back first collapses an open input panel and is consumed. Only when the panel is closed
		// does the key reach the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && box.isShow()) {
			box.hideLayout();
			handled = true;
		}
		return handled ? handled : super.onKeyDown(keyCode, event);
	}

	/**
	 * 打开相册
	 */
	@SuppressLint("NewApi")
	private void goToAlbum() {
		// Below API 19 a chooser over ACTION_GET_CONTENT is used; from 19 on, ACTION_PICK over
		// external images. Both return through REQUEST_CODE_GETIMAGE_BYSDCARD.
		if (Build.VERSION.SDK_INT < 19) {
			Intent intent = new Intent();
			/* 开启Pictures画面Type设定为image */
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_CODE_GETIMAGE_BYSDCARD);
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_CODE_GETIMAGE_BYSDCARD);
		}
	}

	private void openCamera() {
		// No output URI is supplied, so the camera app returns its result in the intent, either as
		// a URI or a small bitmap in the "data" extra. Both cases are handled in onActivityResult.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, REQUEST_CODE_OPEN_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks and captures are ignored.
		if (resultCode == RESULT_OK) {
			Uri uri;
			File file;
			Date now;
			Msg msg;
			String uuid;
			com.brarefen.android.dto.Message message;
			switch (requestCode) {
			case REQUEST_CODE_GETIMAGE_BYSDCARD:
				uri = data.getData();
				// A gallery result without a URI is ignored.
				if (uri != null) {
					file = FileUtils.uri2File(aty, uri);
					now = new Date();
					msg = new Msg();
					msg.setContentType(2);
					msg.setFromId(fromUserId.longValue());
					msg.setImgUrl(file.getAbsolutePath());
					msg.setMsgText(null);
					msg.setMsgType(Constants.MSG_SESSION_TYPE_P2P);
					msg.setSendTime(now);
					msg.setServerId(null);
					msg.setStatus(1);
					msg.setToId(toUser == null ? null : toUser.getId().longValue());
					uuid = UUIDUtil.getUUID();
					msg.setUuid(uuid);
					// 保存到UI
					message = new com.brarefen.android.dto.Message(2, 1, fromUserName, fromUserHead,
							null, null, "file://" + file.getAbsolutePath(), true, true, new Date());
					message.setFromUserId(fromUserId);
					message.setToUserId(userId);
					datas.add(message);
					adapter.refresh(datas);
					sendImgMsgToUser(uuid, file, userId);
				}
				break;
			case REQUEST_CODE_OPEN_CAMERA:
				uri = data.getData();
				// Fallback for cameras that return no URI: the thumbnail bitmap is inserted into
				// the MediaStore image table to get a content URI, which then goes through the
				// same file conversion. With neither URI nor "data" extra, nothing is shown or
				// sent.
				if (uri == null) {
					if (data.hasExtra("data")) {
						Bitmap bitmap = data.getParcelableExtra("data");
						uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, null, null));
					} else {
						return;
					}
				}
				file = FileUtils.uri2File(aty, uri);
				now = new Date();
				msg = new Msg();
				msg.setContentType(2);
				msg.setFromId(fromUserId.longValue());
				msg.setImgUrl(file.getAbsolutePath());
				msg.setMsgText(null);
				msg.setMsgType(Constants.MSG_SESSION_TYPE_P2P);
				msg.setSendTime(now);
				msg.setServerId(null);
				msg.setStatus(1);
				msg.setToId(toUser == null ? null : toUser.getId().longValue());
				uuid = UUIDUtil.getUUID();
				msg.setUuid(uuid);
				// 保存到UI
				message = new com.brarefen.android.dto.Message(2, 1, fromUserName, fromUserHead, null,
						null, "file://" + file.getAbsolutePath(), true, true, new Date());
				message.setFromUserId(fromUserId);
				message.setToUserId(userId);
				datas.add(message);
				adapter.refresh(datas);
				sendImgMsgToUser(uuid, file, userId);
				break;
			default:
				break;
			}
		}
	}

	private OnTouchListener getOnTouchListener() {
		return new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so the list still gets the touch for scrolling and row clicks.
				box.hideLayout();
				box.hideKeyboard(aty);
				return false;
			}
		};
	}

	private OnChatItemClickListener getOnChatItemClickListener() {
		return new OnChatItemClickListener() {
			@Override
			public void onTextClick(int position) {
			} // 文字点击监听

			@Override
			public void onPhotoClick(int position) {
				final com.brarefen.android.dto.Message clickedMsg = datas.get(position);

				final Dialog imgPreviewDialog = new Dialog(ChatActivity.this);
				// requestFeature must be called before setContentView, or Android throws.
				imgPreviewDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				View imagePreviewDialogView = getLayoutInflater().inflate(R.layout.dialog_image_preview, null);
				imgPreviewDialog.setContentView(imagePreviewDialogView);
				ImageView previewImageIv = (ImageView) imagePreviewDialogView.findViewById(R.id.iv_image);
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(clickedMsg.getContent(), previewImageIv, ImageLoaderUtil.getDisplayImageOptions());
				// Tapping the enlarged image closes the preview.
				previewImageIv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						imgPreviewDialog.dismiss();
					}
				});
				imgPreviewDialog.show();

			} // 图片点击监听

			@Override
			public void onFaceClick(int position) {
			} // 表情点击监听

		};
	}

	/**
	 * 接收到消息
	 */
	private void onMsgReceived(ToMessageView view) {
		if (view != null) {
			// Accepts only P2P messages whose sender equals the loaded partner. Broadcasts from
			// other conversations, or any arriving before toUser is set, are dropped.
			if (Constants.MSG_SESSION_TYPE_P2P.equals(view.getMsgType()) && view.getFromId() != null && toUser != null
					&& view.getFromId().equals(toUser.getId())) {
				// Roles are reversed from sending: the partner is the sender, the current user the
				// receiver, and isSend is false. Type 1 carries text and type 2 an image URL;
				// other types are not shown.
				Date now = new Date();
				// 保存到UI
				if (view.getContentType().equals(1)) {
					com.brarefen.android.dto.Message message = new com.brarefen.android.dto.Message(1, 1,
							toUser.getNickname(), toUser.getUserhead(), fromUserName, fromUserHead, null, false, true,
							now);
					// If setting the text throws, the message is still added, with whatever
					// content it holds.
					try {
						message.setContent(view.getContent());
					} catch (Exception e) {
						e.printStackTrace();
					}
					message.setFromUserId(view.getFromId());
					message.setToUserId(fromUserId);
					datas.add(message);
					adapter.refresh(datas);
				} else if (view.getContentType().equals(2)) {
					com.brarefen.android.dto.Message message = new com.brarefen.android.dto.Message(2, 1,
							toUser.getNickname(), toUser.getUserhead(), fromUserName, fromUserHead, view.getImgUrl(),
							false, true, now);
					message.setFromUserId(view.getFromId());
					message.setToUserId(fromUserId);
					datas.add(message);
					adapter.refresh(datas);
				}
			}
		}
	}

	/**
	 * Parses the "message" extra as a ToMessageView JSON and hands it on; other actions are
	 * ignored. Receivers registered this way run onReceive on the main thread, so datas and the
	 * adapter can be changed directly.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.brarefen.android.MESSAGE_RECEIVED_ACTION".equals(intent.getAction())) {
				String message = intent.getStringExtra("message");
				ToMessageView view = JSONUtil.toToMessageView(message);
				onMsgReceived(view);
			}
		}
	}

	@SuppressLint({ "NewApi", "InlinedApi" })
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// High priority matters only for ordered broadcasts, where it puts this receiver ahead of
		// lower-priority ones.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction("com.brarefen.android.MESSAGE_RECEIVED_ACTION");
		// From API 33 the flagged registration is used. RECEIVER_NOT_EXPORTED accepts only this
		// app's own broadcasts and system broadcasts.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mMessageReceiver, filter);
		}
	}

	private void unRegisterReceivers() {
		// Skipped when registration never ran.
		if (mMessageReceiver != null) {
			unregisterReceiver(mMessageReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Exceptions from unregistering, such as the receiver not being registered, are swallowed
		// so destruction still completes.
		try {
			unRegisterReceivers();
		} catch (Exception e) {
		}
	}

	// 发送聊天消息给用户
	private void sendMsgToUser(String uuid, String msgContent, Integer toUserId) {
		// Sent as form parameters. toUserId is left out entirely when null rather than sent empty.
		Map<String, String> params = new HashMap<String, String>();
		params.put("msgUuid", uuid);
		params.put("msg", msgContent);
		if (toUserId != null) {
			params.put("toUserId", toUserId.toString());
		}
		// The success branch in the handler takes no action, since the message is already on
		// screen; a refusal shows the server's text as a toast.
		HttpUtil.asyncPostWithToken(Constants.URL_SEND_TO_USER,
				SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN"), params, new Callback() {
					@Override
					public void onFailure(Request arg0, IOException arg1) {
						handler.sendEmptyMessage(MSG_SERVER_ERROR);
					}

					@Override
					public void onResponse(Response response) throws IOException {
						if (response.isSuccessful()) {
							com.ralrovan.common.dto.View<FromMessageView> result = JSONUtil
									.toSendToUserResponse(response.body().charStream());
							if (result.isSuccess()) {
								FromMessageView fromMessageView = result.getData();
								Message msg = Message.obtain();
								msg.what = ChatActivity.MSG_SEND_TO_USER_SUCCESS;
								msg.obj = fromMessageView;
								handler.sendMessage(msg);
							} else {
								Message msg = Message.obtain();
								msg.obj = result.getMsg();
								msg.what = ChatActivity.MSG_SEND_TO_USER_FAILURE;
								handler.sendMessage(msg);
							}
						} else {
							response.body().close();
							handler.sendEmptyMessage(MSG_SERVER_ERROR);
						}
					}
				});
	}

	// 发送聊天消息给用户
	private void sendImgMsgToUser(String uuid, File imgFile, Integer toUserId) {
		// Images use the same endpoint as text, with the file attached and only msgUuid and
		// toUserId as parameters; there is no "msg" text.
		Map<String, String> params = new HashMap<String, String>();
		params.put("msgUuid", uuid);
		if (toUserId != null) {
			params.put("toUserId", toUserId.toString());
		}
		HttpUtil.asyncUploadWithParamWithToken(Constants.URL_SEND_TO_USER,
				SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN"), params, imgFile, new Callback() {
					@Override
					public void onFailure(Request arg0, IOException arg1) {
						handler.sendEmptyMessage(MSG_SERVER_ERROR);
					}

					@Override
					public void onResponse(Response response) throws IOException {
						if (response.isSuccessful()) {
							com.ralrovan.common.dto.View<FromMessageView> result = JSONUtil
									.toSendToUserResponse(response.body().charStream());
							if (result.isSuccess()) {
								FromMessageView fromMessageView = result.getData();
								Message msg = Message.obtain();
								msg.what = ChatActivity.MSG_SEND_TO_USER_SUCCESS;
								msg.obj = fromMessageView;
								handler.sendMessage(msg);
							} else {
								Message msg = Message.obtain();
								msg.obj = result.getMsg();
								msg.what = ChatActivity.MSG_SEND_TO_USER_FAILURE;
								handler.sendMessage(msg);
							}
						} else {
							response.body().close();
							handler.sendEmptyMessage(MSG_SERVER_ERROR);
						}
					}
				});
	}

	private void doLoadUserInfo(Integer userId) {
		String url = Constants.URL_LOAD_OTHER_USER_INFO + "?userId=" + userId;
		// The spinner is shown before the request starts, and both callbacks hide it.
		showLoadProgress();
		HttpUtil.asyncGetWithToken(url, SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN"),
				new Callback() {
			@Override
			public void onFailure(Request arg0, IOException arg1) {
				hideLoadProgress();
				handler.sendEmptyMessage(MSG_SERVER_ERROR);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				hideLoadProgress();
				if (response.isSuccessful()) {
					com.ralrovan.common.dto.View<UserInfoView> result = JSONUtil
							.toLoadOtherUserInfoResponse(response.body().charStream());
					// A null parse result is treated as a failure, with a null message; that
					// branch shows a fixed string anyway.
					if (result != null && result.isSuccess()) {
						UserInfoView userInfoView = result.getData();
						Message msg = Message.obtain();
						msg.obj = userInfoView;
						msg.what = ChatActivity.MSG_LOAD_USER_INFO_SUCCESS;
						handler.sendMessage(msg);
					} else {
						Message msg = Message.obtain();
						msg.obj = result == null ? null : result.getMsg();
						msg.what = ChatActivity.MSG_LOAD_USER_INFO_FAILURE;
						handler.sendMessage(msg);
					}
				} else {
					response.body().close();
					handler.sendEmptyMessage(MSG_SERVER_ERROR);
				}
			}
		});
	}

	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates the
	 * activity, the main thread, so every branch below may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MSG_LOAD_SIMPLE_USER_INFO_SUCCESS) {
				// toUser is set here and nowhere else. History is requested only when the profile
				// carries an id; otherwise the list stays empty.
				toUser = (SimpleUserView) msg.obj;
				if (toUser.getId() != null) {
					Long time = null;
					if (datas != null && datas.size() > 0) {
						time = datas.get(0).getTime().getTime();
					}
					listChatHistory(time);
				}
			} else if (msg.what == MSG_LOAD_SIMPLE_USER_INFO_FAILURE) {
				String errMsg = (String) msg.obj;
				Toast.makeText(ChatActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				// Without the partner's profile the chat cannot run, so the screen closes after
				// the toast.
				finish();
			} else if (msg.what == MSG_SEND_TO_USER_SUCCESS) {
			} else if (msg.what == MSG_SEND_TO_USER_FAILURE) {
				String errMsg = (String) msg.obj;
				Toast.makeText(ChatActivity.this, errMsg, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_LIST_CHAT_HISTORY_SUCCESS) {
				@SuppressWarnings("unchecked")
				List<ChatHistoryListItemView> chatHistoryList = (List<ChatHistoryListItemView>) msg.obj;
				// An empty or null page marks history as fully loaded and leaves the list
				// unchanged.
				if (chatHistoryList == null || chatHistoryList.size() == 0) {
					isChatHistoryAllLoaded = true;
				} else {
					// Each item is pushed onto the front, so the page's last item ends at index 0.
					// A page [A, B, C] on top of [D] gives [C, B, A, D], and C's time becomes the
					// next paging point.
					for (ChatHistoryListItemView item : chatHistoryList) {
						com.brarefen.android.dto.Message message = new com.brarefen.android.dto.Message();
						message.setFromUserAvatar(item.getFromUserAvatar());
						message.setFromUserName(item.getFromUserName());
						// State 1 marks a successful send and any other value a failed one; a null
						// state leaves the flag at its default.
						if (item.getState() != null) {
							if (item.getState() == 1) {
								message.setSendSucces(true);
							} else {
								message.setSendSucces(false);
							}
						}
						message.setState(item.getState());
						message.setTime(new Date(item.getTime()));
						message.setType(item.getType());
						message.setIsSend(item.getIsSend());
						message.setFromUserId(item.getFromUserId());
						message.setToUserId(item.getToUserId());
						// Text items take their content from getContent, image items from
						// getImgUrl; other types keep no content.
						if (item.getType() == 1) {
							try {
								message.setContent(item.getContent());
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (item.getType() == 2) {
							message.setContent(item.getImgUrl());
						}
						datas.addFirst(message);
					}
					// Keeps the view steady after prepending. With 20 new items and first visible
					// position 0, selection goes to 21, one row past the row that was on top,
					// which has moved down by 20.
					int positionToSave = mRealListView.getFirstVisiblePosition();
					adapter.refresh(datas);
					mRealListView.setSelection(chatHistoryList.size() + positionToSave + 1);// 顶住
				}
			} else if (msg.what == MSG_LIST_CHAT_HISTORY_FAILURE) {
				String errMsg = (String) msg.obj;
				Toast.makeText(ChatActivity.this, errMsg, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_LOAD_USER_INFO_SUCCESS) {
				UserInfoView userInfoView = (UserInfoView) msg.obj;
				showPopupWindow(userInfoView);
			} else if (msg.what == MSG_LOAD_USER_INFO_FAILURE) {
				// Shows a fixed error string; the server's message carried in obj is not used
				// here.
				Toast.makeText(ChatActivity.this, R.string.error_load_error, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_SERVER_ERROR) {
				// Covers every transport failure and non-2xx response from all four server calls.
				Toast.makeText(ChatActivity.this, R.string.error_server_error, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
