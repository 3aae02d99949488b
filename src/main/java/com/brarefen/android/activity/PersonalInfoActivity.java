/*
 * Shows and edits the signed-in user's profile, including the avatar. onCreate reads the user id
 * and nickname from shared preferences, wires each editable row to a dialog or the image picker,
 * binds the text views, and then starts doLoadUserInfo. Every network callback turns its outcome
 * into a Message carrying one of the MSG_ codes and sends it to handler, which does all view
 * updates, toasts and local saves. An edit builds a fresh UpdateUserInfoParam holding one field,
 * posts it through doUpdateUserInfo, and on success reloads the whole profile. The avatar goes
 * through pick, crop, compress and upload, and the returned URL is then stored.
 */
package com.brarefen.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.soundcloud.android.crop.Crop;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.dto.view.CountryView;
import com.ralrovan.api.my.dto.view.UploadUserHeadView;
import com.ralrovan.api.my.dto.view.UserInfoView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.db.dao.IMsgDao;
import com.brarefen.android.db.dao.impl.MsgDaoImpl;
import com.brarefen.android.db.domain.User;
import com.brarefen.android.util.BitmapUtil;
import com.brarefen.android.util.DialogUtil;
import com.brarefen.android.util.DialogUtil.OnEditTextDialogConfirmBtnClick;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.ImageLoaderUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonalInfoActivity extends AppCompatActivity {

	private static final String TAG = PersonalInfoActivity.class.getSimpleName();
	/**
	 * These are the msg.what values that handler branches on, so each must stay distinct. Each
	 * callback outcome sends one of them. MSG_SERVER_ERROR is sent from every onFailure, and also
	 * from the load and country-list requests when the HTTP status is not successful.
	 */
	private static final int MSG_LOAD_USER_INFO_SUCCESS = 0;
	private static final int MSG_LOAD_USER_INFO_FAILURE = 1;
	private static final int MSG_UPDATE_USER_INFO_SUCCESS = 2;
	private static final int MSG_UPDATE_USER_INFO_FAILURE = 3;
	private static final int MSG_UPLOAD_USER_HEAD_SUCCESS = 4;
	private static final int MSG_UPLOAD_USER_HEAD_FAILURE = 5;
	private static final int MSG_LIST_ALL_COUNTRY_SUCCESS = 6;
	private static final int MSG_LIST_ALL_COUNTRY_FAILURE = 7;
	private static final int MSG_SERVER_ERROR = 8;
	private TextView nicknameTv;
	private TextView realnameTv;
	private TextView sexTv;
	private TextView countryTv;
	private TextView emailTv;
	private TextView mobileTv;
	private TextView qqTv;
	private TextView wechatTv;
	private TextView degreeTv;
	private TextView workExperienceTv;
	private TextView researchExperienceTv;
	private TextView extraTv;
	private ProgressDialog progressDialog;
	private View userHeadItem;
	private View sexItem;
	private View countryItem;
	private View qqItem;
	private View wechatItem;
	private View degreeItem;
	private View workExperienceItem;
	private View researchExperienceItem;
	private View extraItem;
	/**
	 * This request code is passed to Crop.pickImage and matched in onActivityResult. It must
	 * differ from Crop.REQUEST_CROP so the pick result and the crop result reach separate
	 * branches.
	 */
	private int PICK_IMAGE_REQUEST = 1;
	/**
	 * Set by beginCrop to a fixed file in the cache directory. The upload reads the crop output
	 * from Crop.getOutput(result), not from this field.
	 */
	private Uri outputUri;
	/**
	 * Every dialog callback replaces this with a new instance before filling one field, so a value
	 * from an earlier edit is never sent again with the next one.
	 */
	private UpdateUserInfoParam param = new UpdateUserInfoParam();
	private ProgressDialog updateProgressDialog;
	private ImageView userHeadIv;
	/**
	 * Receives a User record holding the id, name and new head URL after a successful avatar
	 * upload.
	 */
	private IMsgDao msgDao = new MsgDaoImpl();
	/**
	 * Both values are read once in onCreate and are used only to build the User saved after an
	 * avatar upload.
	 */
	private String userName;
	private Long userId;
	
	/**
	 * Holds a partial profile update in which null means "leave unchanged". getUpdateUserInfoParam
	 * copies only the non-null fields, so each request carries just the field the user edited.
	 */
	class UpdateUserInfoParam {
		String nickName;
		String realName;
		String sex;
		Integer countryId;
		String qq;
		String wechat;
		String degree;
		String workExperience;
		String researchExperience;
		String extra;
		Integer userHeadImgId;
	}
	
	/**
	 * Created with no looper argument, so it is bound to the thread that constructs the activity,
	 * and handleMessage runs there. Network callbacks post here instead of touching views
	 * themselves.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			// Saving the nickname here lets a later onCreate read it into userName. The avatar is
			// displayed only when a URL is present, so a null head leaves the current image in
			// place. Every null text field is shown as an empty string.
			if (msg.what == MSG_LOAD_USER_INFO_SUCCESS) {
				UserInfoView userInfo = (UserInfoView) msg.obj;
				//保存昵称
				SharedPreferencesUtil.saveString(PersonalInfoActivity.this, "SP_KEY_NICK_NAME", userInfo.getNickName());
				
				//显示用户头像
				String userHeadUrl = userInfo.getUserHead();
				
				if (userHeadUrl != null) {
					ImageLoader imageLoader = ImageLoader.getInstance();
					imageLoader.displayImage(userHeadUrl, userHeadIv, ImageLoaderUtil.getDisplayImageOptions());
				}
				
				nicknameTv.setText(userInfo.getNickName() == null ? "" : userInfo.getNickName());
				
				realnameTv.setText(userInfo.getRealName() == null ? "" : userInfo.getRealName());
				
				sexTv.setText(userInfo.getSex() == null ? "" : userInfo.getSex());
				
				countryTv.setText(userInfo.getCountryName() == null ? "" : userInfo.getCountryName());
				
				emailTv.setText(userInfo.getEmail() == null ? "" : userInfo.getEmail());
				
				mobileTv.setText(userInfo.getMobile() == null ? "" : userInfo.getMobile());
				
				qqTv.setText(userInfo.getQq() == null ? "" : userInfo.getQq());
				
				wechatTv.setText(userInfo.getWechat() == null ? "" : userInfo.getWechat());
				
				degreeTv.setText(userInfo.getDegree() == null ? "" : userInfo.getDegree());
				
				workExperienceTv.setText(userInfo.getWorkExperience() == null ? "" : userInfo.getWorkExperience());
				
				researchExperienceTv.setText(userInfo.getResearchExperience() == null ? "" : userInfo.getResearchExperience());
				
				extraTv.setText(userInfo.getExtra() == null ? "" : userInfo.getExtra());
				
			} else if (msg.what == MSG_LOAD_USER_INFO_FAILURE) {
				// msg.obj holds the server's message, or null when JSONUtil returned no result.
				String msgStr = (String) msg.obj;
				Toast.makeText(PersonalInfoActivity.this, msgStr, Toast.LENGTH_SHORT).show();
				return;
			} else if (msg.what == MSG_UPDATE_USER_INFO_SUCCESS) {
				// After an update the whole profile is reloaded rather than one view being
				// patched. This shows server-side values, such as the country name that matches
				// the countryId that was sent.
				doLoadUserInfo();
			} else if (msg.what == MSG_UPDATE_USER_INFO_FAILURE) {
				String msgStr = (String) msg.obj;
				Toast.makeText(PersonalInfoActivity.this, msgStr, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_UPLOAD_USER_HEAD_SUCCESS) {
				// The new URL is stored in preferences, saved to the local User record with the id
				// and name from onCreate, and then displayed.
				UploadUserHeadView uploadUserHeadView = (UploadUserHeadView) msg.obj;
				
				String userHeadUrl = uploadUserHeadView.getUserHeadUrl();
				
				SharedPreferencesUtil.saveString(PersonalInfoActivity.this, "SP_KEY_USER_HEAD", userHeadUrl);
				
				User user = new User();
				user.setUserHeadUrl(userHeadUrl);
				user.setUserId(userId);
				user.setUserName(userName);
				
				msgDao.saveOrUpdate(user);
				
				ImageLoader imageLoader = ImageLoader.getInstance();
				
				imageLoader.displayImage(userHeadUrl, userHeadIv, ImageLoaderUtil.getDisplayImageOptions());
				
			} else if (msg.what == MSG_UPLOAD_USER_HEAD_FAILURE) {
				String msgStr = (String) msg.obj;
				Toast.makeText(PersonalInfoActivity.this, msgStr, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_LIST_ALL_COUNTRY_SUCCESS) {
				// The list arrives from doOpenCountryListDialog. The chosen id is sent as a
				// countryId-only update, and countryTv changes only after the reload that follows
				// MSG_UPDATE_USER_INFO_SUCCESS.
				List<CountryView> countryList = (List<CountryView>) msg.obj;
				DialogUtil.showCountryListViewDialog(PersonalInfoActivity.this, countryList, new OnEditTextDialogConfirmBtnClick<Integer>() {
					
					@Override
					public void onClick(Integer countryId) {
						param = new UpdateUserInfoParam();
						param.countryId = countryId;
						doUpdateUserInfo(param);
					}
				});
			} else if (msg.what == MSG_LIST_ALL_COUNTRY_FAILURE) {
				String msgStr = (String) msg.obj;
				Toast.makeText(PersonalInfoActivity.this, msgStr, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_SERVER_ERROR) {
				Toast.makeText(PersonalInfoActivity.this, R.string.error_server_error, Toast.LENGTH_SHORT).show();
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_info);
		
		// The id is stored in preferences as an int and widened to long for User.setUserId. The
		// name is whatever an earlier load saved under the nickname key, and this field is not
		// refreshed when the handler saves a newer one.
		userId = (long) SharedPreferencesUtil.getInt(PersonalInfoActivity.this, "SP_KEY_USER_ID");
		userName = SharedPreferencesUtil.getString(PersonalInfoActivity.this, "SP_KEY_NICK_NAME");
		
		userHeadItem = findViewById(R.id.ll_userhead);
		userHeadItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker's result comes back to onActivityResult with PICK_IMAGE_REQUEST as
				// the request code.
				Crop.pickImage(PersonalInfoActivity.this, PICK_IMAGE_REQUEST);
			}
		});
		
		sexItem = findViewById(R.id.ll_sex);
		sexItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sex is chosen from a fixed list dialog. The rows below use a free-text dialog,
				// and the country row first fetches its list from the server.
				DialogUtil.showSexListViewDialog(PersonalInfoActivity.this, new OnEditTextDialogConfirmBtnClick<String>() {
					
					@Override
					public void onClick(String sex) {
						param = new UpdateUserInfoParam();
						param.sex = sex;
						doUpdateUserInfo(param);
					}
				});
			}
		});
		
		countryItem = findViewById(R.id.ll_country);
		countryItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doOpenCountryListDialog();
			}
		});
		
		qqItem = findViewById(R.id.ll_qq);
		qqItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text rows all follow one pattern: a new param, one field set from the dialog
				// text, and then doUpdateUserInfo. Only the field assigned differs between them.
				DialogUtil.showEditTextDialog(PersonalInfoActivity.this, new OnEditTextDialogConfirmBtnClick<String>() {
					
					@Override
					public void onClick(String text) {
						param = new UpdateUserInfoParam();
						param.qq = text;
						doUpdateUserInfo(param);
					}
				});
			}
		});
		
		wechatItem = findViewById(R.id.ll_wechat);
		wechatItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtil.showEditTextDialog(PersonalInfoActivity.this, new OnEditTextDialogConfirmBtnClick<String>() {

					@Override
					public void onClick(String text) {
						param = new UpdateUserInfoParam();
						param.wechat = text;
						doUpdateUserInfo(param);
					}
				});
			}
		});
		
		degreeItem = findViewById(R.id.ll_degree);
		degreeItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtil.showEditTextDialog(PersonalInfoActivity.this, new OnEditTextDialogConfirmBtnClick<String>() {
					
					@Override
					public void onClick(String text) {
						param = new UpdateUserInfoParam();
						param.degree = text;
						doUpdateUserInfo(param);
					}
				});
			}
		});
		
		researchExperienceItem = findViewById(R.id.ll_research_experience);
		researchExperienceItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtil.showEditTextDialog(PersonalInfoActivity.this, new OnEditTextDialogConfirmBtnClick<String>() {
					
					@Override
					public void onClick(String text) {
						param = new UpdateUserInfoParam();
						param.researchExperience = text;
						doUpdateUserInfo(param);
					}
				});
			}
		});
		
		extraItem = findViewById(R.id.ll_extra);
		extraItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtil.showEditTextDialog(PersonalInfoActivity.this, new OnEditTextDialogConfirmBtnClick<String>() {
					
					@Override
					public void onClick(String text) {
						param = new UpdateUserInfoParam();
						param.extra = text;
						doUpdateUserInfo(param);
					}
				});
			}
		});
		
		workExperienceItem = findViewById(R.id.ll_work_experience);
		workExperienceItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtil.showEditTextDialog(PersonalInfoActivity.this, new OnEditTextDialogConfirmBtnClick<String>() {
					
					@Override
					public void onClick(String text) {
						param = new UpdateUserInfoParam();
						param.workExperience = text;
						doUpdateUserInfo(param);
					}
				});
			}
		});
		
		// These views must be bound before doLoadUserInfo runs, because its success message writes
		// to all of them.
		userHeadIv = (ImageView) findViewById(R.id.iv_userhead);
		nicknameTv = (TextView) findViewById(R.id.tv_nickname);
		realnameTv = (TextView) findViewById(R.id.tv_realname);
		sexTv = (TextView) findViewById(R.id.tv_sex);
		countryTv = (TextView) findViewById(R.id.tv_country);
		emailTv = (TextView) findViewById(R.id.tv_email);
		mobileTv = (TextView) findViewById(R.id.tv_mobile);
		qqTv = (TextView) findViewById(R.id.tv_qq);
		wechatTv = (TextView) findViewById(R.id.tv_wechat);
		degreeTv = (TextView) findViewById(R.id.tv_degree);
		researchExperienceTv = (TextView) findViewById(R.id.tv_research_experience);
		workExperienceTv = (TextView) findViewById(R.id.tv_work_experience);
		extraTv = (TextView) findViewById(R.id.tv_extra);
		
		// The load starts last, so every view field is assigned by the time handler processes the
		// result.
		doLoadUserInfo();
	}

	/**
	 * The dialog is cancelable, but cancelling only hides it: the request keeps running, and
	 * handler still applies its result. Each call replaces progressDialog, so hideProgress can
	 * dismiss only the latest one.
	 */
	private void showProgress() {
        progressDialog = ProgressDialog.show(PersonalInfoActivity.this, null, "正在加载数据，请稍后");
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
    }
	
	/**
	 * The null and isShowing checks make this a no-op before any show or after the user has
	 * cancelled. Both callbacks of a load call it.
	 */
	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	private void showUpdateProgress() {
        updateProgressDialog = ProgressDialog.show(PersonalInfoActivity.this, null, "正在更新个人信息，请稍后");
        updateProgressDialog.setCancelable(true);
        updateProgressDialog.setCanceledOnTouchOutside(true);
    }
	
	private void hideUpdateProgress() {
		if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
			updateProgressDialog.dismiss();
		}
	}
	
	/**
	 * Fetches the country list without a token or a progress dialog. The parsed list, or the
	 * server's message, goes to handler, which opens the picker only on success.
	 */
	private void doOpenCountryListDialog() {
		HttpUtil.asyncGet(Constants.URL_LIST_ALL_COUNTRY, new Callback() {

			@Override
			public void onFailure(Request req, IOException e) {
				handler.sendEmptyMessage(MSG_SERVER_ERROR);
			}

			@Override
			public void onResponse(Response resp) throws IOException {
				if (resp.isSuccessful()) {
					// JSONUtil reads the body through charStream. The unsuccessful-status branch
					// below never reads the body, so it closes it explicitly to release the
					// response.
					com.ralrovan.common.dto.View<List<CountryView>> result = JSONUtil.toListAllCountryResponse(resp.body().charStream());
					if (result != null && result.isSuccess()) {
						List<CountryView> countryList = result.getData();
						Message msg = Message.obtain();
						msg.obj = countryList;
						msg.what = MSG_LIST_ALL_COUNTRY_SUCCESS;
						handler.sendMessage(msg);
					} else {
						Message msg = Message.obtain();
						// A null result from JSONUtil leaves msg.obj null, and the handler's
						// failure branch toasts it as it is.
						msg.obj = result == null ? null : result.getMsg();
						msg.what = MSG_LIST_ALL_COUNTRY_FAILURE;
						handler.sendMessage(msg);
					}
				} else {
					resp.body().close();
					handler.sendEmptyMessage(MSG_SERVER_ERROR);
				}
			}
		});
	}
	
	/**
	 * Sends the access token stored in preferences. Both callbacks hide the progress dialog before
	 * deciding the outcome, so it goes away whichever path is taken.
	 */
	private void doLoadUserInfo() {
		showProgress();
		HttpUtil.asyncGetWithToken(Constants.URL_LOAD_USER_INFO, SharedPreferencesUtil.getString(PersonalInfoActivity.this, "SP_KEY_ACCESS_TOKEN"), new Callback() {

			@Override
			public void onFailure(Request req, IOException e) {
				hideProgress();
				handler.sendEmptyMessage(MSG_SERVER_ERROR);
			}

			@Override
			public void onResponse(Response resp) throws IOException {
				hideProgress();
				if (resp.isSuccessful()) {
					com.ralrovan.common.dto.View<UserInfoView> result = JSONUtil.toLoadUserInfoResponse(resp.body().charStream());
					if (result != null && result.isSuccess()) {
						UserInfoView userInfo = result.getData();
						Message msg = Message.obtain();
						msg.obj = userInfo;
						msg.what = MSG_LOAD_USER_INFO_SUCCESS;
						handler.sendMessage(msg);
					} else {
						Message msg = Message.obtain();
						msg.obj = result == null ? null : result.getMsg();
						msg.what = MSG_LOAD_USER_INFO_FAILURE;
						handler.sendMessage(msg);
					}
				} else {
					resp.body().close();
					handler.sendEmptyMessage(MSG_SERVER_ERROR);
				}
			}
		});
	}
	
	/**
	 * The form map is built before the progress dialog appears. The response body is parsed
	 * without checking the HTTP status. Only isSuccess and getMsg of the Boolean view are
	 * consulted, and success just triggers a reload.
	 */
	private void doUpdateUserInfo(UpdateUserInfoParam param) {
		Map<String, String> params = getUpdateUserInfoParam(param);
		showUpdateProgress();
		HttpUtil.asyncPostWithToken(Constants.URL_UPDATE_USER_INFO, SharedPreferencesUtil.getString(PersonalInfoActivity.this, "SP_KEY_ACCESS_TOKEN"), 
				params, new Callback() {

					@Override
					public void onFailure(Request req, IOException e) {
						hideUpdateProgress();
						handler.sendEmptyMessage(MSG_SERVER_ERROR);
					}

					@Override
					public void onResponse(Response resp) throws IOException {
						hideUpdateProgress();
						com.ralrovan.common.dto.View<Boolean> result = JSONUtil.toRegisterResponse(resp.body().charStream());
						if (result != null && result.isSuccess()) {
							handler.sendEmptyMessage(MSG_UPDATE_USER_INFO_SUCCESS);
						} else {
							Message message = Message.obtain();
							message.obj = result == null ? null : result.getMsg();
							message.what = MSG_UPDATE_USER_INFO_FAILURE;
							handler.sendMessage(message);
						}
					}
		});
	}
	
	/**
	 * Copies each non-null field under its form key, converting Integer fields with toString. For
	 * example, a param with only countryId 7 set gives {countryId=7}, and one with qq "12345"
	 * gives {qq=12345}. An empty string is still sent, because only null is skipped.
	 */
	private Map<String, String> getUpdateUserInfoParam(UpdateUserInfoParam param) {
		Map<String, String> map = new HashMap<String, String>();
		if (param.countryId != null) {
			map.put("countryId", param.countryId.toString());
		}
		if (param.degree != null) {
			map.put("degree", param.degree);
		}
		if (param.nickName != null) {
			map.put("nickName", param.nickName);
		}
		if (param.qq != null) {
			map.put("qq", param.qq);
		}
		if (param.realName != null) {
			map.put("realName", param.realName);
		}
		if (param.sex != null) {
			map.put("sex", param.sex);
		}
		if (param.userHeadImgId != null) {
			map.put("userHeadImgId", param.userHeadImgId.toString());
		}
		if (param.wechat != null) {
			map.put("wechat", param.wechat);
		}
		if (param.workExperience != null) {
			map.put("workExperience", param.workExperience);
		}
		if (param.researchExperience != null) {
			map.put("researchExperience", param.researchExperience);
		}
		if (param.researchExperience != null) {
			map.put("researchExperience", param.researchExperience);
		}
		if (param.extra != null) {
			map.put("extra", param.extra);
		}
		return map;
	}

	/**
	 * Handles two steps in sequence. A pick result with a data URI starts the crop, and a crop
	 * result is compressed and uploaded. Any result code other than RESULT_OK, such as the user
	 * backing out, is ignored.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_IMAGE_REQUEST && result != null && result.getData() != null) {
                beginCrop(result.getData());
            } else if (requestCode == Crop.REQUEST_CROP) {
            	try {
	            	// The same cache file name is used for every upload. createNewFile leaves an
	            	// existing file in place and only returns false.
	            	File file = new File(getCacheDir(), "compressedBitmap");
	            	
	            	file.createNewFile();
	            	
	            	// The source path is the crop output URI returned by the crop library.
	            	BitmapUtil.compressBitmapToFile(Crop.getOutput(result).getPath(), 50, 100, 100, file);
	            	
            		// null is passed for the extra parameters, so only the file and the token are
            		// sent. Unlike updates, no progress dialog is shown for the upload.
            		HttpUtil.asyncUploadWithParamWithToken(Constants.URL_UPLOAD_USER_HEAD, SharedPreferencesUtil.getString(PersonalInfoActivity.this, "SP_KEY_ACCESS_TOKEN"), null, file, new Callback() {

            			@Override
            			public void onFailure(Request req, IOException e) {
            				handler.sendEmptyMessage(MSG_SERVER_ERROR);
            			}

            			@Override
            			public void onResponse(Response resp) throws IOException {
            				// As with updates, the body is parsed without checking the HTTP
            				// status. The parsed view's success flag alone decides between the
            				// success and failure messages.
            				com.ralrovan.common.dto.View<UploadUserHeadView> result = JSONUtil.toUploadUserHeadResponse(resp.body().charStream());
            				if (result != null && result.isSuccess()) {
            					UploadUserHeadView uploadUserHeadView = result.getData();
            					
            					Message msg = Message.obtain();
            					msg.what = MSG_UPLOAD_USER_HEAD_SUCCESS;
            					msg.obj = uploadUserHeadView;
            					handler.sendMessage(msg);
            				} else {
            					Message msg = Message.obtain();
            					msg.what = MSG_UPLOAD_USER_HEAD_FAILURE;
            					msg.obj = result == null ? null : result.getMsg();
            					handler.sendMessage(msg);
            				}
            			}
            		});
            	} catch (IOException ex) {
            		
            	}
            }
        }
    }
	
	/**
	 * Crops the picked image to a square in a fixed cache file. The crop activity's result returns
	 * to onActivityResult with Crop.REQUEST_CROP.
	 */
	private void beginCrop(Uri source) {
	    outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
	    Crop.of(source, outputUri).asSquare().start(this);
	}
}
