/*
 * Shows one circle post, looked up by the "timelineId" intent extra. The post's author, title and
 * item list come from an authenticated HTTP GET. Two request methods run their HTTP calls
 * asynchronously, and their callbacks send integer-coded Messages to a Handler that does all view
 * updates. A successful detail load fills the header and the adapter and stores the author's id in
 * userId. Tapping the author's head or nickname then fetches that user's profile and shows it in a
 * centered popup. Each request has its own progress dialog, shown before the call and dismissed in
 * both the response and the failure callbacks.
 */
package com.brarefen.android.activity;

import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.common.dto.view.UserInfoView;
import com.ralrovan.api.quanzi.dto.view.BlogDetailView;
import com.ralrovan.api.quanzi.dto.view.BlogItemListItemView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.adapter.BlogItemListAdapter;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.ImageLoaderUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FriendCircleDetailActivity extends AppCompatActivity {

	/**
	 * Message codes shared between the HTTP callbacks and handler. They must stay distinct because
	 * handleMessage branches on msg.what alone.
	 */
	private static final int MSG_LOAD_BLOG_DETAIL_SUCCESS = 0;
	private static final int MSG_LOAD_BLOG_DETAIL_FAILURE = 1;
	private static final int MSG_SERVER_ERROR = 2;
	private static final int MSG_LOAD_USER_INFO_SUCCESS = 3;
	private static final int MSG_LOAD_USER_INFO_FAILURE = 4;
	/**
	 * Boxed from getIntExtra, so a missing extra gives 0.
	 */
	private Integer timelineId;
	private ProgressDialog progressDialog;

	private BlogItemListAdapter blogItemListAdapter;

	private RecyclerView mRecyclerView;

	private TextView mMainTitleTv;
	private ImageView mUserHeadIv;
	private TextView mUserNicknameTv;
	private TextView mUserExtraTv;

	/**
	 * Filled from the post's publishUserId when the detail load succeeds, and read by both click
	 * listeners in the header. Until then it is null, and the request URL would carry
	 * "userId=null".
	 */
	private Integer userId;

	/**
	 * Kept apart from progressDialog so the profile request and the post request can each dismiss
	 * only their own dialog.
	 */
	private ProgressDialog loadInfoProgressDialog;
	private PopupWindow mPopWindow;

	/**
	 * The header's root layout, used as the anchor view that showAtLocation needs to reach a
	 * window.
	 */
	private View layoutView;

	/**
	 * Fills the profile popup. Null fields are written as "" so "null" never appears. Contact and
	 * background fields are filled only when isPublic is true; otherwise the whole ll_public block
	 * is hidden. A new PopupWindow is created on each call and stored in mPopWindow.
	 */
	private void showPopupWindow(UserInfoView userInfoView) {

		// 一个自定义的布局，作为显示的内容
		View contentView = LayoutInflater.from(this).inflate(R.layout.popwindow_user_info, null);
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
		// With no head URL the image view keeps whatever the popup layout defines.
		if(userHead != null) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(userHead, userHeadIv, ImageLoaderUtil.getDisplayImageOptions());
		}
		
		nicknameTv.setText(userInfoView.getNickName() == null ? "" : userInfoView.getNickName());
		sexTv.setText(userInfoView.getSex() == null ? "" : userInfoView.getSex());
		countryTv.setText(userInfoView.getCountryName() == null ? "" : userInfoView.getCountryName());

		// A null isPublic counts as not public, so the private block is hidden.
		if (userInfoView.getIsPublic() != null && userInfoView.getIsPublic()) {
			realnameTv.setText(userInfoView.getRealName() == null ? "" : userInfoView.getRealName());
			emailTv.setText(userInfoView.getEmail() == null ? "" : userInfoView.getEmail());
			mobileTv.setText(userInfoView.getMobile() == null ? "" : userInfoView.getMobile());
			qqTv.setText(userInfoView.getQq() == null ? "" : userInfoView.getQq());
			wechatTv.setText(userInfoView.getWechat() == null ? "" : userInfoView.getWechat());
			degreeTv.setText(userInfoView.getDegree() == null ? "" : userInfoView.getDegree());
			researchExperienceTv.setText(
					userInfoView.getResearchExperience() == null ? "" : userInfoView.getResearchExperience());
			workExperienceTv
					.setText(userInfoView.getWorkExperience() == null ? "" : userInfoView.getWorkExperience());
			extraTv.setText(userInfoView.getExtra() == null ? "" : userInfoView.getExtra());
		} else {
			publicView.setVisibility(View.GONE);
		}

		mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopWindow.setContentView(contentView);

		// Outside-touchable together with a non-null background drawable lets a touch outside the
		// popup dismiss it. Focusable lets the back key close it.
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.setFocusable(true);
		mPopWindow.setBackgroundDrawable(new BitmapDrawable());
		// Centered over the whole window, with no offset from the anchor.
		mPopWindow.showAtLocation(layoutView, Gravity.CENTER, 0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_circle_detail);

		// A missing extra yields 0, which is then sent to the server as timelineId=0.
		timelineId = getIntent().getIntExtra("timelineId", 0);
		if (timelineId == null) {
			finish();
		}

		// Must run before the load, because the handler writes into the header views and adapter
		// created here.
		initComponent();

		loadBlogDetailByTimelineId(timelineId);
	}

	private void initComponent() {
		// The header is inflated without a parent and handed to the adapter as its header row. Its
		// child views are therefore looked up on headerView; the activity's findViewById would not
		// find them.
		View headerView = LayoutInflater.from(this).inflate(R.layout.activity_friend_circle_detail_header, null, false);
		layoutView = headerView.findViewById(R.id.ll_circle_detail);

		mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

		mMainTitleTv = (TextView) headerView.findViewById(R.id.tv_main_title);
		mUserHeadIv = (ImageView) headerView.findViewById(R.id.iv_user_head);
		mUserNicknameTv = (TextView) headerView.findViewById(R.id.tv_user_nickname);
		mUserExtraTv = (TextView) headerView.findViewById(R.id.tv_user_extra);

		mUserHeadIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLoadUserInfo(userId);
			}
		});

		mUserNicknameTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLoadUserInfo(userId);
			}
		});

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		mRecyclerView.setHasFixedSize(false);
		mRecyclerView.setLayoutManager(layoutManager);

		// The adapter starts empty and gets the post's items later through initData in the
		// handler.
		List<BlogItemListItemView> data = new ArrayList<BlogItemListItemView>();

		blogItemListAdapter = new BlogItemListAdapter(data, this);
		mRecyclerView.setAdapter(blogItemListAdapter);

		blogItemListAdapter.setHeaderView(headerView);
	}

	private void showProgress() {
		// Cancelable, so the user can close the dialog while waiting. The HTTP call keeps running
		// and its callback still posts a message.
		progressDialog = ProgressDialog.show(FriendCircleDetailActivity.this, null, "正在加载数据，请稍后");
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(true);
	}

	private void hideProgress() {
		// Skips dismiss when no dialog was ever shown or it was already cancelled by the user.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void showLoadProgress() {
		loadInfoProgressDialog = ProgressDialog.show(FriendCircleDetailActivity.this, null, "正在加载数据，请稍后");
		loadInfoProgressDialog.setCancelable(true);
		loadInfoProgressDialog.setCanceledOnTouchOutside(true);
	}

	private void hideLoadProgress() {
		if (loadInfoProgressDialog != null && loadInfoProgressDialog.isShowing()) {
			loadInfoProgressDialog.dismiss();
		}
	}

	private void loadBlogDetailByTimelineId(Integer timelineId) {

		showProgress();

		// The id is appended as a query parameter. For example, timelineId 42 gives the base URL
		// followed by "?timelineId=42".
		String url = Constants.URL_LOAD_BLOG_DETAIL_BY_TIMELINE_ID + "?timelineId="
				+ timelineId;

		// The access token is read from shared preferences on every request, so a token saved
		// later is picked up.
		HttpUtil.asyncGetWithToken(url, SharedPreferencesUtil.getString(FriendCircleDetailActivity.this, "SP_KEY_ACCESS_TOKEN"),
				new Callback() {

					@Override
					public void onResponse(Response response) throws IOException {
						hideProgress();
						if (response.isSuccessful()) {
							// The response body is parsed as a stream into a success flag, a
							// message and the BlogDetailView data.
							com.ralrovan.common.dto.View<BlogDetailView> result = JSONUtil
									.toLoadBlogDetailByTimelineIdResponse(response.body().charStream());

							if (result.isSuccess()) {
								BlogDetailView blogDetailView = result.getData();

								Message msg = Message.obtain();
								msg.what = MSG_LOAD_BLOG_DETAIL_SUCCESS;
								msg.obj = blogDetailView;
								handler.sendMessage(msg);
							} else {
								Message msg = Message.obtain();
								// The server's message travels in msg.obj so the handler can toast
								// it as is.
								msg.obj = result.getMsg();
								msg.what = MSG_LOAD_BLOG_DETAIL_FAILURE;
								handler.sendMessage(msg);
							}
						} else {
							// On a non-2xx status the body is never read, so it is closed here to
							// release the connection.
							response.body().close();
							handler.sendEmptyMessage(MSG_SERVER_ERROR);
						}
					}

					@Override
					public void onFailure(Request request, IOException exception) {
						hideProgress();
						handler.sendEmptyMessage(MSG_SERVER_ERROR);
					}
				});
	}

	private void doLoadUserInfo(Integer userId) {
		// For example, userId 15 gives "?userId=15" on the profile URL.
		String url = Constants.URL_LOAD_OTHER_USER_INFO + "?userId=" + userId;

		showLoadProgress();

		HttpUtil.asyncGetWithToken(url, SharedPreferencesUtil.getString(FriendCircleDetailActivity.this, "SP_KEY_ACCESS_TOKEN"),
				new Callback() {

					@Override
					public void onResponse(Response response) throws IOException {
						hideLoadProgress();
						if (response.isSuccessful()) {
							com.ralrovan.common.dto.View<UserInfoView> userInfo = JSONUtil
									.toLoadOtherUserInfoResponse(response.body().charStream());

							// Here the parse result is null-checked. A null result still reaches
							// the failure branch, with a null msg.obj.
							if (userInfo != null && userInfo.isSuccess()) {
								UserInfoView userInfoView = userInfo.getData();

								Message msg = Message.obtain();
								msg.obj = userInfoView;
								msg.what = MSG_LOAD_USER_INFO_SUCCESS;
								handler.sendMessage(msg);
							} else {
								Message msg = Message.obtain();
								msg.obj = userInfo != null ? userInfo.getMsg() : null;
								msg.what = MSG_LOAD_USER_INFO_FAILURE;
								handler.sendMessage(msg);
							}
						} else {
							response.body().close();
							handler.sendEmptyMessage(MSG_SERVER_ERROR);
						}
					}

					@Override
					public void onFailure(Request request, IOException exception) {
						hideLoadProgress();
						handler.sendEmptyMessage(MSG_SERVER_ERROR);
					}
				});
	}

	/**
	 * Created while the activity is constructed on the main thread, so it uses the main looper and
	 * handleMessage can touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_LOAD_BLOG_DETAIL_SUCCESS) {
				BlogDetailView blogDetailView = (BlogDetailView) msg.obj;

				// Recorded here so that later taps on the head or nickname load this author's
				// profile.
				userId = blogDetailView.getPublishUserId();

				String blogSubject = blogDetailView.getBlogSubject();
				// A null or empty subject hides the title instead of showing an empty line.
				if (!TextUtils.isEmpty(blogSubject)) {
					mMainTitleTv.setVisibility(View.VISIBLE);
					mMainTitleTv.setText(blogDetailView.getBlogSubject());
				} else {
					mMainTitleTv.setVisibility(View.GONE);
				}

				String publishUserHead = blogDetailView.getPublishUserHead();
				if (publishUserHead != null) {
					ImageLoader.getInstance().displayImage(publishUserHead, mUserHeadIv,
							ImageLoaderUtil.getDisplayImageOptions());
				} else {
					// A null head URL shows the bundled default image.
					mUserHeadIv.setImageResource(R.drawable.default_head);
				}

				mUserNicknameTv.setText(blogDetailView.getPublishUserNickname());
				mUserExtraTv.setText(blogDetailView.getPublishUserExtra());

				List<BlogItemListItemView> blogItemList = blogDetailView.getBlogItemList();

				// Hands the post's item list to the adapter, whose header row stays the headerView
				// set in initComponent.
				blogItemListAdapter.initData(blogItemList);

			} else if (msg.what == MSG_LOAD_BLOG_DETAIL_FAILURE) {
				// The server's own message is shown. It may be null if the response had none.
				String errMsg = (String) msg.obj;
				Toast.makeText(FriendCircleDetailActivity.this, errMsg, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_LOAD_USER_INFO_SUCCESS) {
				UserInfoView userInfoView = (UserInfoView) msg.obj;
				showPopupWindow(userInfoView);
			} else if (msg.what == MSG_LOAD_USER_INFO_FAILURE) {
				// The server message carried in msg.obj is ignored here, and a fixed error string
				// is shown.
				Toast.makeText(FriendCircleDetailActivity.this, R.string.error_load_error, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_SERVER_ERROR) {
				Toast.makeText(FriendCircleDetailActivity.this, R.string.error_server_error, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};
}
