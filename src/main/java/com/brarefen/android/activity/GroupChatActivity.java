/*
 * Runs the chat screen for one group: it shows a scrolling list of messages, sends text and images
 * to the group over HTTP, and adds messages that arrive through a broadcast. The LinkedList datas
 * is the one message store behind the list. History pages are pushed onto its front, while sent
 * and received messages go on its end, and each such change is followed by adapter.refresh.
 * Network requests use OkHttp Callbacks that post their outcome to the handler as a what code plus
 * obj, so toasts, list changes and the popup run on the handler's thread. onCreate reads the group
 * id and the user's own id, name and avatar, then asks for the newest history page and registers
 * the receiver that onDestroy unregisters.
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
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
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
import com.ralrovan.api.common.dto.view.UserInfoView;
import com.ralrovan.api.group.dto.view.GroupDetailView;
import com.ralrovan.common.dto.view.ToMessageView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.adapter.ChatAdapter;
import com.brarefen.android.db.dao.IMsgDao;
import com.brarefen.android.db.dao.impl.MsgDaoImpl;
import com.brarefen.android.db.domain.Msg;
import com.brarefen.android.dto.Emojicon;
import com.brarefen.android.dto.Faceicon;
import com.brarefen.android.dto.Message;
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

public class GroupChatActivity extends KJActivity {

	private final static String TAG = "GroupChatActivity";

	/**
	 * Emoji, text input and function panel at the bottom; its listener drives sending, and its
	 * panel is hidden by the back key and by touches on the list.
	 */
	private KJChatKeyboard box;

	/**
	 * Message list; its first visible position drives paging of older history in the scroll
	 * listener.
	 */
	private ListView mRealListView;

	/**
	 * Built in initListView over the same datas list, so refresh must be called after every change
	 * to datas for the rows to update.
	 */
	private ChatAdapter adapter;

	// 标记位，标志列表已滚动到顶部
	private boolean isScrollTop = true;

	// 标记位，标志页面第一次初始化完成
	private boolean isInitFinish = false;
	
	// 数据库操作类
	private IMsgDao msgDao;

	// 组ID
	private Integer groupId;

	// 组名
	private String groupName;

	// 自己的ID
	private Integer fromUserId;

	// 自己的名称
	private String fromUserName;

	// 自己的头像地址
	private String fromUserHead;

	// 存放消息的链表
	private LinkedList<Message> datas = new LinkedList<Message>();

	// 消息接收者
	private MessageReceiver mMessageReceiver;

	// 是否在加载聊天历史
	private boolean isLoadingChatHistory = false;

	// 聊天历史是否已经被全部加载
	private boolean isChatHistoryAllLoaded;

	// 每次向服务端请求的聊天历史的page_size
	private static final int DEFAULT_PAGE_SIZE = 10;

	// 从SDcard选择图片时，用到的请求码
	private static final int REQUEST_CODE_GETIMAGE_BYSDCARD = 0;

	// 相机请求码
	private static final int REQUEST_CODE_OPEN_CAMERA = 1;

	// 加载信息进度条
	private ProgressDialog loadInfoProgressDialog;

	// 当前查询的页数
	private int curPage;

	// 弹出框
	private PopupWindow mPopWindow;

	// 发送消息到一个组：成功
	private final static int MSG_SEND_TO_GROUP_SUCCESS = 0;

	// 发送消息到一个组：失败
	private final static int MSG_SEND_TO_GROUP_FAILURE = 1;

	// server error
	private final static int MSG_SERVER_ERROR = 2;

	// 加载组信息：成功
	private final static int MSG_LOAD_GROUP_DETAIL_SUCCESS = 3;

	// 加载组信息：失败
	private final static int MSG_LOAD_GROUP_DETAIL_FAILURE = 4;

	// 加载聊天历史：成功
	private final static int MSG_LIST_CHAT_HISTORY_SUCCESS = 5;

	// 加载聊天历史：错误
	private final static int MSG_LIST_CHAT_HISTORY_FAILURE = 6;

	// 加载用户信息：成功
	private final static int MSG_LOAD_USER_INFO_SUCCESS = 7;

	// 加载用户信息：失败
	private final static int MSG_LOAD_USER_INFO_FAILURE = 8;

	// 最外面的布局
	private View layoutView;

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the activity. The HTTP callbacks post what codes here so that toasts, finish, list
	 * changes and the popup all run on that thread. A MSG_SEND_TO_GROUP_SUCCESS message leaves the
	 * list as it is, so the bubble added before sending stays unchanged.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (msg.what == MSG_SEND_TO_GROUP_SUCCESS) {
			}
			// 发送消息失败
			else if (msg.what == MSG_SEND_TO_GROUP_FAILURE) {
				// obj carries result.getMsg() from the text or image send callback.
				String errMsg = (String) msg.obj;
				Toast.makeText(GroupChatActivity.this, errMsg,
						Toast.LENGTH_SHORT).show();
			}
			// 读取组的基本信息
			else if (msg.what == MSG_LOAD_GROUP_DETAIL_SUCCESS) {
				GroupDetailView groupDetail = (GroupDetailView) msg.obj;
				// Keeps the fetched name so that later incoming messages carry it; this branch
				// only runs when the intent had no groupName.
				groupName = groupDetail.getGroupName();
			} else if (msg.what == MSG_LOAD_GROUP_DETAIL_FAILURE) {
				// A failed group detail lookup closes the screen.
				GroupChatActivity.this.finish();
			} else if (msg.what == MSG_SERVER_ERROR) {
				Toast.makeText(GroupChatActivity.this,
						R.string.error_server_error, Toast.LENGTH_SHORT).show();
			}
			// 加载聊天历史 服务端访问成功
			else if (msg.what == MSG_LIST_CHAT_HISTORY_SUCCESS) {
				List<ChatHistoryListItemView> chatHistoryList = (List<ChatHistoryListItemView>) msg.obj;
				// A null or empty page marks history as fully loaded, so listChatHistory sends no
				// more requests; nothing is added or refreshed in that case.
				if (chatHistoryList == null || chatHistoryList.size() == 0) {
					isChatHistoryAllLoaded = true;
					return;
				}
				// Each item is pushed onto the front, so a page reverses its own order at the head
				// of datas: items a, b, c end up as c, b, a, ahead of the rows already shown.
				for (ChatHistoryListItemView item : chatHistoryList) {
					Message message = new Message();
					message.setFromUserAvatar(item.getFromUserAvatar());
					message.setFromUserName(item.getFromUserName());
					// State 1 marks the message as sent, any other non-null state marks it as
					// failed, and a null state leaves the flag at the Message default.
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
					// Type 1 takes the text content and type 2 takes the image URL; any other type
					// gets no content.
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
				// Keeps the reading position after rows are prepended: with 10 new items and the
				// first visible row at 0, the selection moves to 10 + 0 + 1 = 11, past the new
				// rows, instead of staying at index 0 where the oldest new message now sits.
				int positionToSave = mRealListView.getFirstVisiblePosition();
				adapter.refresh(datas);
				mRealListView.setSelection(chatHistoryList.size()
						+ positionToSave + 1);
			}
			// 加载用户信息
			else if (msg.what == MSG_LOAD_USER_INFO_SUCCESS) {
				// Render user profile page
				UserInfoView userInfoView = (UserInfoView) msg.obj;
				// The popup is anchored on layoutView, which the adapter listener sets before this
				// reply arrives.
				showPopupWindow(userInfoView);
			} else if (msg.what == MSG_LOAD_USER_INFO_FAILURE) {
				Toast.makeText(GroupChatActivity.this, R.string.error_load_error,
						Toast.LENGTH_SHORT).show();
			}
			// 加载聊天历史
			else if (msg.what == MSG_LIST_CHAT_HISTORY_FAILURE) {
				// obj is null when the history response parsed to null.
				String errMsg = (String) msg.obj;
				Toast.makeText(GroupChatActivity.this, errMsg,
						Toast.LENGTH_SHORT).show();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reset on each creation so that listChatHistory will ask for the first page.
		isChatHistoryAllLoaded = false;
		msgDao = new MsgDaoImpl();
		// A missing extra reads as 0, which the next check treats as having no group.
		groupId = getIntent().getIntExtra("groupId", 0);
		if (groupId == null || groupId == 0) {
			finish();
		}
		groupName = getIntent().getStringExtra("groupName");
		// Without a name from the intent, the name is fetched in the background and stored by the
		// handler.
		if (groupName == null) {
			loadGroupSimpleInfo(groupId);
		}
		
		// 初始化自己的信息
		fromUserId = SharedPreferencesUtil.getInt(GroupChatActivity.this,
				"SP_KEY_USER_ID");
		fromUserName = SharedPreferencesUtil.getString(GroupChatActivity.this,
				"SP_KEY_NICK_NAME");
		fromUserHead = SharedPreferencesUtil.getString(GroupChatActivity.this,
				"SP_KEY_USER_HEAD");
		super.onCreate(savedInstanceState);
		// A null time asks for the newest page; older pages are requested from the scroll
		// listener.
		listChatHistory(null);
		registerMessageReceiver();

		// Until this flag is set, onScroll ignores events, so scroll callbacks raised before this
		// point start no history load.
		isInitFinish = true;
	}

	private void showLoadProgress() {
		// Can be cancelled and closed by an outside touch, so the user can dismiss it while the
		// user-info request is still running; the reply still reaches the handler afterwards.
		loadInfoProgressDialog = ProgressDialog.show(this, null, "正在加载数据，请稍后");
		loadInfoProgressDialog.setCancelable(true);
		loadInfoProgressDialog.setCanceledOnTouchOutside(true);
	}

	private void hideLoadProgress() {
		// Checks for both null and showing, so calling it twice, or before any dialog exists, does
		// nothing.
		if (loadInfoProgressDialog != null && loadInfoProgressDialog.isShowing()) {
			loadInfoProgressDialog.dismiss();
		}
	}

	/**
	 * show user profile
	 * 
	 * @param userInfoView
	 */
	private void showPopupWindow(UserInfoView userInfoView) {
		// Inflated with no parent because the PopupWindow supplies its own window.
		View contentView = LayoutInflater.from(GroupChatActivity.this).inflate(
				R.layout.popwindow_user_info, null);
		View publicView = contentView.findViewById(R.id.ll_public);
		ImageView userHeadIv = (ImageView) contentView
				.findViewById(R.id.iv_userhead);
		TextView nicknameTv = (TextView) contentView
				.findViewById(R.id.tv_nickname);
		TextView realnameTv = (TextView) contentView
				.findViewById(R.id.tv_realname);
		TextView sexTv = (TextView) contentView.findViewById(R.id.tv_sex);
		TextView countryTv = (TextView) contentView
				.findViewById(R.id.tv_country);
		TextView emailTv = (TextView) contentView.findViewById(R.id.tv_email);
		TextView mobileTv = (TextView) contentView.findViewById(R.id.tv_mobile);
		TextView qqTv = (TextView) contentView.findViewById(R.id.tv_qq);
		TextView wechatTv = (TextView) contentView.findViewById(R.id.tv_wechat);
		TextView degreeTv = (TextView) contentView.findViewById(R.id.tv_degree);
		TextView workExperienceTv = (TextView) contentView
				.findViewById(R.id.tv_work_experience);
		TextView researchExperienceTv = (TextView) contentView
				.findViewById(R.id.tv_research_experience);
		TextView extraTv = (TextView) contentView.findViewById(R.id.tv_extra);

		// With no avatar URL, the image view keeps whatever the layout gives it.
		String userHead = userInfoView.getUserHead();
		if (userHead != null) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(userHead, userHeadIv,
					ImageLoaderUtil.getDisplayImageOptions());
		}
		// Null fields become empty strings, so setText never receives null.
		nicknameTv.setText(userInfoView.getNickName() == null ? "" : userInfoView.getNickName());
		sexTv.setText(userInfoView.getSex() == null ? "" : userInfoView.getSex());
		countryTv.setText(userInfoView.getCountryName() == null ? "" : userInfoView.getCountryName());

		// The contact and background block is filled only when isPublic is true; a null or false
		// flag hides the whole ll_public group, and only nickname, sex and country stay visible.
		if (userInfoView.getIsPublic() != null && userInfoView.getIsPublic()) {
			realnameTv.setText(userInfoView.getRealName() == null ? "" : userInfoView.getRealName());
			emailTv.setText(userInfoView.getEmail() == null ? "" : userInfoView.getEmail());
			mobileTv.setText(userInfoView.getMobile() == null ? "" : userInfoView.getMobile());
			qqTv.setText(userInfoView.getQq() == null ? "" : userInfoView.getQq());
			wechatTv.setText(userInfoView.getWechat() == null ? "" : userInfoView.getWechat());
			degreeTv.setText(userInfoView.getDegree() == null ? "" : userInfoView.getDegree());
			researchExperienceTv.setText(userInfoView.getResearchExperience() == null ? "" : userInfoView.getResearchExperience());
			workExperienceTv.setText(userInfoView.getWorkExperience() == null ? "" : userInfoView.getWorkExperience());
			extraTv.setText(userInfoView.getExtra() == null ? "" : userInfoView.getExtra());
		} else {
			publicView.setVisibility(View.GONE);
		}

		// A focusable popup that spans the full width and wraps its height.
		mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);

		mPopWindow.setContentView(contentView);

		mPopWindow.setOutsideTouchable(true);

		mPopWindow.setFocusable(true);
		// An empty background drawable, together with setOutsideTouchable, lets a touch outside
		// the popup dismiss it.
		mPopWindow.setBackgroundDrawable(new BitmapDrawable());

		// layoutView is the view that the adapter listener passed in; here it only supplies the
		// window for showAtLocation, and the popup itself is centred.
		mPopWindow.showAtLocation(layoutView, Gravity.CENTER, 0, 0);
	}

	/**
	 * load group simple info
	 * 
	 * @param groupId
	 */
	private void loadGroupSimpleInfo(Integer groupId) {
		// The group id goes in the query string, and the access token is read from shared
		// preferences for each request.
		HttpUtil.asyncGetWithToken(
				Constants.URL_LOAD_GROUP_DETAIL + "?groupId=" + groupId,
				SharedPreferencesUtil.getString(GroupChatActivity.this,
						"SP_KEY_ACCESS_TOKEN"), new Callback() {

					@Override
					public void onResponse(Response response)
							throws IOException {
						// On a 2xx reply the body stream goes to the parser; for any other code
						// the body is closed here and a generic server error is posted.
						if (response.isSuccessful()) {
							com.ralrovan.common.dto.View<GroupDetailView> result = JSONUtil
									.toLoadGroupDetailResponse(response.body()
											.charStream());
							if (result.isSuccess()) {
								GroupDetailView groupDetailView = result
										.getData();
								// Message.obtain takes a message from the pool; what selects the
								// handler branch and obj carries the payload.
								android.os.Message msg = android.os.Message
										.obtain();
								msg.obj = groupDetailView;
								msg.what = MSG_LOAD_GROUP_DETAIL_SUCCESS;
								handler.sendMessage(msg);
							} else {
								android.os.Message msg = android.os.Message
										.obtain();
								msg.obj = result.getMsg();
								msg.what = MSG_LOAD_GROUP_DETAIL_FAILURE;
								handler.sendMessage(msg);
							}
						} else {
							response.body().close();
							handler.sendEmptyMessage(MSG_SERVER_ERROR);
						}
					}

					@Override
					public void onFailure(Request request, IOException e) {
						// Network failures and non-2xx replies lead to the same server error
						// toast.
						handler.sendEmptyMessage(MSG_SERVER_ERROR);
					}
				});
	}

	/**
	 * list chat history of the group
	 * 
	 * @param time
	 */
	private void listChatHistory(Long time) {
		// Once an empty page has come back, no more requests go out, so later scrolls to the top
		// do nothing.
		if (!isChatHistoryAllLoaded) {
			String url;
			// No time means the newest page; otherwise the time of the first message shown is
			// passed so the server can return the page before it.
			if (time == null) {
				url = Constants.URL_LIST_MSG_HISTORY + "?type=2&targetId=" + groupId;
			} else {
				url = Constants.URL_LIST_MSG_HISTORY + "?time=" + time + "&type=2&targetId=" + groupId;
			}
			HttpUtil.asyncGetWithToken(
					url,
					SharedPreferencesUtil.getString(GroupChatActivity.this,
							"SP_KEY_ACCESS_TOKEN"), new Callback() {

						@Override
						public void onResponse(Response response)
								throws IOException {
							if (response.isSuccessful()) {
								com.ralrovan.common.dto.View<List<ChatHistoryListItemView>> result = JSONUtil
										.toListMsgHistoryResponse(response
												.body().charStream());
								// A null parse result counts as a failure with no message text.
								if (result != null && result.isSuccess()) {
									List<ChatHistoryListItemView> chatHistoryList = result
											.getData();
									android.os.Message msg = android.os.Message
											.obtain();
									msg.what = MSG_LIST_CHAT_HISTORY_SUCCESS;
									msg.obj = chatHistoryList;
									handler.sendMessage(msg);
								} else {
									android.os.Message msg = android.os.Message
											.obtain();
									msg.obj = result == null ? null : result.getMsg();
									msg.what = MSG_LIST_CHAT_HISTORY_FAILURE;
									handler.sendMessage(msg);
								}
							} else {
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

	@Override
	public void setRootView() {
		// Layout that holds the chat list and the input box looked up in initWidget.
		setContentView(R.layout.activity_chat);
	}

	@Override
	public void initData() {
		super.initData();
	}

	@Override
	public void initWidget() {
		super.initWidget();
		// Views are looked up after super.initWidget; the scroll listener, the input box and the
		// adapter are then wired in that order.
		box = (KJChatKeyboard) findViewById(R.id.chat_msg_input_box);
		mRealListView = (ListView) findViewById(R.id.chat_listview);
		mRealListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// isScrollTop starts true, so a list that opens at the top loads nothing more. The
				// user must scroll away, where a firstVisibleItem above 0 clears the flag, and
				// then back to row 0 to ask for one more page.
				if (isInitFinish) {
					if (firstVisibleItem == 0) { // 如果拖动到最顶部
						if (!isScrollTop) { // 如果不是第一次到顶部
							isScrollTop = true; // 标记位记为true
							// 取出当前的第一条消息对应的时间
							Long time = null;
							// The first element of datas is the oldest row shown, and its time in
							// milliseconds bounds the next page; with an empty list, time stays
							// null and the newest page is requested again.
							if (datas != null && datas.size() > 0) {
								Message msg = datas.get(0);
								time = msg.getTime().getTime();
							}
							listChatHistory(time);
						}
					} else if (firstVisibleItem > 0) {
						isScrollTop = false;
					}
				}
			}
		});
		// A transparent selector, so tapped rows are not highlighted.
		mRealListView.setSelector(android.R.color.transparent);
		// initListView runs last, after the keyboard hooks, and creates the adapter over datas.
		initMessageInputToolBox();
		initListView();
	}

	/**
	 * 初始化消息输入工具箱
	 */
	private void initMessageInputToolBox() {
		box.setOnOperationListener(new OnOperationListener() {

			@Override
			public void send(String content) {
				// Null or empty text sends nothing.
				if (content == null || content.equals("")) {
					return;
				}
				Date now = new Date();
				// The Msg records the outgoing text as a group message with status 1 and a fresh
				// uuid; only its uuid and text go into the request below.
				Msg msg = new Msg();
				msg.setContentType(1);
				msg.setFromId(GroupChatActivity.this.fromUserId.longValue());
				msg.setImgUrl(null);
				// If the text cannot be set on the Msg, nothing is shown or sent.
				try {
					msg.setMsgText(content);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				msg.setMsgType(Constants.MSG_SESSION_TYPE_GROUP);
				msg.setSendTime(now);
				msg.setServerId(null);
				msg.setStatus(1);
				msg.setToId(GroupChatActivity.this.groupId == null ? null
						: Long.valueOf(GroupChatActivity.this.groupId));
				final String uuid = UUIDUtil.getUUID();
				msg.setUuid(uuid);

				// 创建一个text message对象
				Message message = new Message(1, 1, fromUserName, fromUserHead,
						null, null, content, true, true, now);
				message.setFromUserId(GroupChatActivity.this.fromUserId);
				datas.add(message);
				adapter.refresh(datas);

				// The same uuid as the Msg is sent as msgUuid, which ties the local record to the
				// request.
				sendMsgToGroup(uuid, msg.getMsgText(),
						GroupChatActivity.this.groupId);
			}

			@Override
			public void selectedFace(Faceicon content) {
			}

			@Override
			public void selectedEmoji(Emojicon emoji) {
				// The emoji is appended to the end of the edit box text, not inserted at the
				// cursor.
				box.getEditTextBox().append(emoji.getValue());
			}

			@Override
			public void selectedBackSpace(Emojicon back) {
				DisplayRules.backspace(box.getEditTextBox());
			}

			@Override
			public void selectedFunction(int index) {
				// Function indexes other than gallery and camera are ignored.
				switch (index) {
				case KJChatKeyboard.FUNCTION_GALLERY:
					goToAlbum();
					break;
				case KJChatKeyboard.FUNCTION_CAMERA:
					openCamera();
					break;
				}
			}
		});
		// When the path names a directory, the paths of its non-hidden child folders become the
		// face categories; otherwise the keyboard gets an empty list.
		List<String> faceCagegory = new ArrayList<String>();
		File faceList = new File("");
		if (faceList.isDirectory()) {
			File faceFolderArray[] = faceList.listFiles();
			for (File folder : faceFolderArray) {
				if (folder.isHidden()) {
					continue;
				}
				faceCagegory.add(folder.getAbsolutePath());
			}
		}
		box.setFaceData(faceCagegory);
		// Touching the list closes the emoji panel and the soft keyboard.
		mRealListView.setOnTouchListener(getOnTouchListener());
	}

	private void initListView() {
		// The adapter shares datas by reference; its item click listener opens image previews.
		adapter = new ChatAdapter(this, datas, getOnChatItemClickListener());
		mRealListView.setAdapter(adapter);
		adapter.setLoadUserInfoListener(new OnLoadUserInfoListener() {

			@Override
			public void showUserInfo(Integer userId, View view) {
				// layoutView is set right after the request starts, but the reply reaches the
				// handler later on this thread, so the popup anchor is in place by then.
				doLoadUserInfo(userId);
				layoutView = view;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open input panel; only a later press gets the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && box.isShow()) {
			box.hideLayout();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 打开相册
	 */
	@SuppressLint("NewApi")
	private void goToAlbum() {
		// if system version number is below 4.4
		if (Build.VERSION.SDK_INT < 19) {
			// Below API 19 a generic content picker is used; from 19 on, a pick from the external
			// media images collection. Both go through a chooser and come back with the same
			// request code.
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "选择图片"),
					REQUEST_CODE_GETIMAGE_BYSDCARD);
		} else {
			Intent intent = new Intent(
					Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "选择图片"),
					REQUEST_CODE_GETIMAGE_BYSDCARD);
		}
	}

	/**
	 * 打开相机
	 */
	private void openCamera() {
		// No output Uri is passed, so the result Intent is read in onActivityResult for either a
		// Uri or a thumbnail under the data extra.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, REQUEST_CODE_OPEN_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or camera leaves the chat unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_GETIMAGE_BYSDCARD) {
				Uri selectedImgUri =  data.getData();
				if (selectedImgUri != null) {
					// uri2File turns the content Uri into a file; its absolute path is stored on
					// the Msg, and the file itself is uploaded.
					File selectedImgFile = FileUtils.uri2File(aty, selectedImgUri);
					Date now = new Date();
					Msg msg = new Msg();
					msg.setContentType(2);
					msg.setFromId(GroupChatActivity.this.fromUserId.longValue());
					msg.setImgUrl(selectedImgFile.getAbsolutePath());
					msg.setMsgText(null);
					msg.setMsgType(Constants.MSG_SESSION_TYPE_GROUP);
					msg.setSendTime(now);
					msg.setServerId(null);
					msg.setStatus(1);
					msg.setToId(GroupChatActivity.this.groupId == null ? null : Long.valueOf(GroupChatActivity.this.groupId));
					final String uuid = UUIDUtil.getUUID();
					msg.setUuid(uuid);
					
					Message message = new Message(2, 1, fromUserName,
							fromUserHead, null, null, "file://" + selectedImgFile.getAbsolutePath(),
							true, true, new Date());
					message.setFromUserId(fromUserId);
					datas.add(message);
					adapter.refresh(datas);
					
					// The upload starts after the bubble is already in the list.
					sendImgMsgToGroup(uuid, selectedImgFile, groupId);
				}
				
			} else if (requestCode == REQUEST_CODE_OPEN_CAMERA) {
				Uri selectedImgUri = data.getData();
				// Without a Uri, the thumbnail bitmap in the data extra is saved into the media
				// store and the Uri it returns is used; if there is neither, nothing is sent.
				if (selectedImgUri == null) { // 如果找不到，则取缩略图
					if (data.hasExtra("data")) {
						Bitmap bm = data.getParcelableExtra("data");
						selectedImgUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null));
					} else {
						return;
					}
				}
				// From here the camera path builds, shows and uploads the image the same way the
				// gallery path does.
				File selectedImgFile = FileUtils.uri2File(aty, selectedImgUri);
				Date now = new Date();
				Msg msg = new Msg();
				msg.setContentType(2);
				msg.setFromId(GroupChatActivity.this.fromUserId.longValue());
				msg.setImgUrl(selectedImgFile.getAbsolutePath());
				msg.setMsgText(null);
				msg.setMsgType(Constants.MSG_SESSION_TYPE_GROUP);
				msg.setSendTime(now);
				msg.setServerId(null);
				msg.setStatus(1);
				msg.setToId(GroupChatActivity.this.groupId == null ? null : Long.valueOf(GroupChatActivity.this.groupId));
				final String uuid = UUIDUtil.getUUID();
				msg.setUuid(uuid);
				
				Message message = new Message(2, 1, fromUserName,
						fromUserHead, null, null, "file://" + selectedImgFile.getAbsolutePath(),
						true, true, new Date());
				message.setFromUserId(fromUserId);
				datas.add(message);
				adapter.refresh(datas);
				sendImgMsgToGroup(uuid, selectedImgFile, groupId);
			}
		}
	}
	
	private View.OnTouchListener getOnTouchListener() {
		return new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Closes both the emoji panel and the soft keyboard; returning false lets the list
				// still handle the touch for scrolling.
				GroupChatActivity.this.box.hideLayout();
				GroupChatActivity.this.box.hideKeyboard(GroupChatActivity.this.aty);
				return false;
			}
		};
	}

	private OnChatItemClickListener getOnChatItemClickListener() {
		return new OnChatItemClickListener() {
			@Override
			public void onFaceClick(int postion) {
			}

			@Override
			public void onPhotoClick(int position) {
				// position indexes datas directly, so it must match the adapter's row order.
				Message clickedMsg = datas.get(position);
				final Dialog imgPreviewDialog = new Dialog(GroupChatActivity.this);
		    	// Android requires requestFeature to be called before setContentView, otherwise it
		    	// throws.
		    	imgPreviewDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		    	View imagePreviewDialogView = getLayoutInflater().inflate(R.layout.dialog_image_preview, null);
		    	imgPreviewDialog.setContentView(imagePreviewDialogView);
		    	ImageView previewImageIv = (ImageView) imagePreviewDialogView.findViewById(R.id.iv_image);
		    	ImageLoader.getInstance().displayImage(clickedMsg.getContent(), previewImageIv, ImageLoaderUtil.getDisplayImageOptions());
		    	previewImageIv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Tapping the preview image closes the dialog.
						imgPreviewDialog.dismiss();
						
					}
				});
		    	imgPreviewDialog.show();
			}

			@Override
			public void onTextClick(int position) {
			}
		};
	}

	private void onMsgReceived(ToMessageView view) {
		// Only group-session messages for this group are shown. Content type 1 becomes a text
		// bubble and type 2 an image bubble; any other type, a null view or another group is
		// ignored.
		if (view != null && Constants.MSG_SESSION_TYPE_GROUP.equals(view.getMsgType()) && groupId.equals(view.getGroupId())) {
			Date now = new Date();
			if (view.getContentType().equals(1)) {
				Message message = new Message(
						1,
						1, view.getFromName(),
						view.getFromHead(), groupName, null, null, false, true,
						now);
				try {
					message.setContent(view.getContent());
				} catch (Exception e) {
					e.printStackTrace();
				}
				message.setFromUserId(view.getFromId());
				// Incoming bubbles carry the group name and name this user as the receiver.
				message.setToUserId(fromUserId);
				datas.add(message);
				adapter.refresh(datas);
			} else if (view.getContentType().equals(2)) {
				Message message = new Message(2,
						1, view.getFromName(),
						view.getFromHead(), groupName, null, view.getImgUrl(),
						false, true, now);
				message.setFromUserId(view.getFromId());
				message.setToUserId(fromUserId);
				datas.add(message);
				adapter.refresh(datas);
			}
		}
	}

	public class MessageReceiver extends BroadcastReceiver {

		public static final String KEY_TITLE = "title";
		public static final String KEY_MESSAGE = "message";
		public static final String KEY_EXTRAS = "extras";

		public MessageReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the message-received action is handled; the KEY_MESSAGE extra holds the JSON
			// body.
			if ("com.brarefen.android.MESSAGE_RECEIVED_ACTION".equals(intent.getAction())) {
				String messageJson = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				// onMsgReceived ignores a null view.
				ToMessageView view = JSONUtil.toToMessageView(messageJson);
				onMsgReceived(view);
			}
		}
	}

	/**
	 * Register receiver.
	 */
	@SuppressLint({ "NewApi", "InlinedApi" })
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// High priority places this receiver early in the delivery of ordered broadcasts.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction("com.brarefen.android.MESSAGE_RECEIVED_ACTION");
		// From API 33 on, the receiver is registered as not exported, so only broadcasts sent from
		// within the app reach it; older versions use the plain registration.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mMessageReceiver, filter);
		}
	}

	/**
	 * Unregister receiver.
	 */
	private void unRegisterReceivers() {
		// The null check covers a destroy before registration.
		if (mMessageReceiver != null) {
			unregisterReceiver(mMessageReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Exceptions from unregistering, such as for a receiver that is no longer registered, are
		// swallowed so teardown goes on.
		try {
			unRegisterReceivers();
		} catch (Exception e) {
		}
	}

	/**
	 * send msg to a group
	 * 
	 * @param uuid
	 * @param msgContent
	 * @param groupId
	 */
	private void sendMsgToGroup(final String uuid, String msgContent,
			Integer groupId) {
		// Form fields msgUuid, msg and groupId; groupId must be non-null for toString.
		Map<String, String> params = new HashMap<String, String>();
		params.put("msgUuid", uuid);
		params.put("msg", msgContent);
		params.put("groupId", groupId.toString());
		HttpUtil.asyncPostWithToken(Constants.URL_SEND_TO_GROUP,
				SharedPreferencesUtil.getString(GroupChatActivity.this,
						"SP_KEY_ACCESS_TOKEN"), params, new Callback() {

					@Override
					public void onResponse(Response response) throws IOException {
						if (response.isSuccessful()) {
							// The reply is parsed with the send-to-user parser into a
							// FromMessageView result.
							com.ralrovan.common.dto.View<FromMessageView> result = JSONUtil.toSendToUserResponse(response.body().charStream());
							if (result.isSuccess()) {
								FromMessageView fromMessageView = result.getData();
								android.os.Message msg = android.os.Message.obtain();
								msg.what = MSG_SEND_TO_GROUP_SUCCESS;
								msg.obj = fromMessageView;
								handler.sendMessage(msg);
							} else {
								android.os.Message msg = android.os.Message.obtain();
								msg.obj = result.getMsg();
								msg.what = MSG_SEND_TO_GROUP_FAILURE;
								handler.sendMessage(msg);
							}
						} else {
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
	
	/**
	 * send img to group
	 * @param uuid
	 * @param imgFile
	 * @param groupId
	 */
	private void sendImgMsgToGroup(final String uuid, File imgFile, Integer groupId) {
		// There is no msg field: the image file goes as the upload part with the uuid and group
		// id, to the same endpoint as text messages.
		Map<String, String> params = new HashMap<String, String>();
		params.put("msgUuid", uuid);
		params.put("groupId", groupId.toString());
		HttpUtil.asyncUploadWithParamWithToken(Constants.URL_SEND_TO_GROUP, 
				SharedPreferencesUtil.getString(GroupChatActivity.this, "SP_KEY_ACCESS_TOKEN"), params, imgFile, new Callback() {
			
			@Override
			public void onResponse(Response response) throws IOException {
				if (response.isSuccessful()) {
					com.ralrovan.common.dto.View<FromMessageView> result = JSONUtil.toSendToUserResponse(response.body().charStream());
					if (result.isSuccess()) {
						FromMessageView fromMessageView = result.getData();
						android.os.Message msg = android.os.Message.obtain();
						msg.what = MSG_SEND_TO_GROUP_SUCCESS;
						msg.obj = fromMessageView;
						handler.sendMessage(msg);
					} else {
						android.os.Message msg = android.os.Message.obtain();
						msg.obj = result.getMsg();
						msg.what = MSG_SEND_TO_GROUP_FAILURE;
						handler.sendMessage(msg);
					}
				} else {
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

	/**
	 * 加载用户信息
	 * 
	 * @param userId
	 */
	private void doLoadUserInfo(Integer userId) {
		// The user id goes in the query string, and the progress dialog stays up until the
		// callback runs.
		String url = Constants.URL_LOAD_OTHER_USER_INFO + "?userId=" + userId;
		showLoadProgress();
		HttpUtil.asyncGetWithToken(url, SharedPreferencesUtil.getString(GroupChatActivity.this, "SP_KEY_ACCESS_TOKEN"), new Callback() {

					@Override
					public void onResponse(Response response)
							throws IOException {
						// The progress dialog is hidden first, on both response and failure,
						// before the result is posted.
						hideLoadProgress();
						if (response.isSuccessful()) {
							com.ralrovan.common.dto.View<UserInfoView> result = JSONUtil
									.toLoadOtherUserInfoResponse(response.body()
											.charStream());
							if (result != null && result.isSuccess()) {
								UserInfoView userInfoView = result.getData();
								android.os.Message msg = android.os.Message
										.obtain();
								msg.obj = userInfoView;
								msg.what = MSG_LOAD_USER_INFO_SUCCESS;
								handler.sendMessage(msg);
							} else {
								android.os.Message msg = android.os.Message
										.obtain();
								msg.obj = result == null ? null : result.getMsg();
								msg.what = MSG_LOAD_USER_INFO_FAILURE;
								handler.sendMessage(msg);
							}
						} else {
							response.body().close();
							handler.sendEmptyMessage(MSG_SERVER_ERROR);
						}
					}

					@Override
					public void onFailure(Request request, IOException e) {
						hideLoadProgress();
						handler.sendEmptyMessage(MSG_SERVER_ERROR);
					}
				});
	}
}
