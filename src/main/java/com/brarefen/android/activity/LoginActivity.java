/*
 * Signs the user in either with an account and password or through LinkedIn, then opens
 * MainActivity. Both paths post to the app's server with OkHttp, store the returned access token
 * and profile fields in shared preferences, and report the outcome to a Handler. The Handler does
 * all follow-up work on the main thread: it hides the progress view, shows an error toast, or
 * starts MainActivity and finishes this screen. The LinkedIn path first authorizes through
 * LISessionManager, whose result arrives via onActivityResult, then fetches the member profile
 * with APIHelper before calling the server.
 */
package com.brarefen.android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.auth.dto.view.LoginView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.util.ActionbarMenuHelper;
import com.brarefen.android.util.DeviceUtil;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.MD5Util;
import com.brarefen.android.util.SharedPreferencesUtil;
import com.brarefen.android.util.ValidateUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends AppCompatActivity {
	/**
	 * TAG.
	 */
	private static final String TAG = "LoginActivity";
	private EditText mAccountView;
	private EditText mPasswordView;
	/**
	 * The progress view and the login form are toggled as a pair by showProgress, so exactly one
	 * of them is meant to be visible at a time.
	 */
	private View mProgressView;
	private View mLoginFormView;
	private TextView mForgetPwdTv;
	private ImageView mSignWithLinkinIv;

	/**
	 * Message codes understood by handler, one per outcome of an async call; the two failure codes
	 * carry the server's message text, possibly null, in msg.obj.
	 */
	private static final int MSG_LOGIN_SUCCESS = 0;
	private static final int MSG_LOGIN_FAILURE = 1;
	private static final int MSG_SERVER_ERROR = 2;
	private static final int MSG_LOGIN_WITH_LINKEDIN_SUCCESS = 3;
	private static final int MSG_LOGIN_WITH_LINKEDIN_FAILURE = 4;

	/**
	 * Built as an instance field with the no-argument constructor, so it is bound to the looper of
	 * the thread creating the activity, the main thread; OkHttp callbacks post here so that views
	 * are only touched on that thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == MSG_LOGIN_SUCCESS) {
				// No showProgress(false) here, because the activity finishes right after starting
				// MainActivity.
				Intent intent = new Intent(LoginActivity.this,
						MainActivity.class);
				LoginActivity.this.startActivity(intent);
				LoginActivity.this.finish();
			} else if (msg.what == MSG_LOGIN_WITH_LINKEDIN_SUCCESS) {
				showProgress(false);
				Intent intent = new Intent(LoginActivity.this,
						MainActivity.class);

				LoginActivity.this.startActivity(intent);
				LoginActivity.this.finish();
			} else if (msg.what == MSG_LOGIN_WITH_LINKEDIN_FAILURE) {
				showProgress(false);
				// obj holds the server's message from the failure branch, or null when JSONUtil
				// returned no result.
				String errMsg = (String) msg.obj;
				Toast.makeText(LoginActivity.this, errMsg, Toast.LENGTH_SHORT)
						.show();
			} else if (msg.what == MSG_LOGIN_FAILURE) {
				showProgress(false);
				String errMsg = (String) msg.obj;
				Toast.makeText(LoginActivity.this, errMsg, Toast.LENGTH_SHORT)
						.show();
			} else if (msg.what == MSG_SERVER_ERROR) {
				// Used both for network failures and for non-2xx HTTP responses; it carries no
				// text, so a fixed string resource is shown.
				showProgress(false);
				Toast.makeText(LoginActivity.this, R.string.error_server_error,
						Toast.LENGTH_SHORT).show();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// Set up the login form.
		mAccountView = (EditText) findViewById(R.id.account);

		mPasswordView = (EditText) findViewById(R.id.password);
		mPasswordView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
                                                  KeyEvent keyEvent) {
						boolean isDone = false;
						// The custom action id R.id.login or IME_NULL, which is sent for the Enter
						// key, submits the form; returning true marks the event as handled.
						if (id == R.id.login || id == EditorInfo.IME_NULL) {
							attemptLogin();
							isDone = true;
						}
						return isDone;
					}
				});

		Button mLogInButton = (Button) findViewById(R.id.login_in_button);
		mLogInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});

		mLoginFormView = findViewById(R.id.login_form);
		mProgressView = findViewById(R.id.login_progress);

		mForgetPwdTv = (TextView) findViewById(R.id.tv_forget_pwd);
		mForgetPwdTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						ForgetPasswordActivity.class);
				LoginActivity.this.startActivity(intent);
			}
		});

		mSignWithLinkinIv = ((ImageView) findViewById(R.id.btn_sign_in_with_linkin));
		mSignWithLinkinIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loginWithLinkedin();
			}
		});

		//强制显示Menu item
		ActionbarMenuHelper.forceShowOverflowMenu(LoginActivity.this);
	}

	/**
	 * Validates both fields locally and starts the network login only when both pass. Errors from
	 * a previous attempt are cleared first so stale hints do not linger.
	 */
	public void attemptLogin() {
		mAccountView.setError(null);
		mPasswordView.setError(null);

		String account = mAccountView.getText().toString();
		String password = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// account validation.
		if (TextUtils.isEmpty(account)) {
			mAccountView.setError(getString(R.string.error_account_empty));
			focusView = mAccountView;
			cancel = true;
		} else if (!ValidateUtil.isMobileNumber(account)
				&& !ValidateUtil.isEmail(account)) {
			// The account must be a mobile number or an email address as judged by ValidateUtil;
			// anything else is rejected before any request is made.
			mAccountView.setError(getString(R.string.error_account_format));
			focusView = mAccountView;
			cancel = true;
		}

		// password validation.
		if (TextUtils.isEmpty(password)) {
			mPasswordView
					.setError(getString(R.string.error_password_empty));
			// The password is checked after the account, so when both fail, focus lands on the
			// password field while both show errors; for example, with both fields empty the user
			// sees two hints and the cursor in the password box.
			focusView = mPasswordView;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			// The progress view is hidden again by handler on failure; on success the activity
			// finishes instead.
			showProgress(true);
			doLogin(account, password);
		}
	}

	/**
	 * Builds the form parameters account, deviceId and password and posts them asynchronously; the
	 * response is handled on an OkHttp background thread and forwarded to handler as a message.
	 */
	private void doLogin(String account, String password) {
		Map<String, String> params = new HashMap<String, String>();
		String deviceId = DeviceUtil.getUdid(LoginActivity.this);

		params.put("account", account);
		params.put("deviceId", deviceId);

		try {
			// Only the digest from MD5Util is put in the request, not the typed password.
			String md5Password = MD5Util.md5(password);
			params.put("password", md5Password);
		} catch (Exception e) {
			Log.e(TAG, getString(R.string.login_error_program_error));
			// If hashing throws, the method logs and returns before any request is made, so no
			// handler message follows.
			return;
		}

		// call the API.
		HttpUtil.asyncPost(Constants.URL_LOGIN, params,
				new Callback() {

					@Override
					public void onFailure(Request request, IOException ex) {
						// A failure with no HTTP response at all maps to the generic server-error
						// message.
						handler.sendEmptyMessage(MSG_SERVER_ERROR);
					}

					@Override
					public void onResponse(Response response) throws IOException {
						if (response.isSuccessful()) {
							com.ralrovan.common.dto.View<LoginView> result = JSONUtil
									.toLoginResponse(response.body().charStream());
							// Success needs both a parsed result and its success flag; a null
							// result or a false flag becomes MSG_LOGIN_FAILURE.
							if (result != null && result.isSuccess()) {
								LoginView loginView = result.getData();
								// When a successful result has no data, nothing is stored, but the
								// login still counts as successful and MainActivity opens.
								if (loginView != null) {
									//保存访问令牌，后续发起的HTTP请求需要携带该令牌
									SharedPreferencesUtil.saveString(LoginActivity.this,
											"SP_KEY_ACCESS_TOKEN", loginView.getAccessToken());
									SharedPreferencesUtil.saveString(LoginActivity.this,
											"SP_KEY_NICK_NAME", loginView.getNickname());
									SharedPreferencesUtil.saveString(LoginActivity.this,
											"SP_KEY_USER_HEAD", loginView.getUserhead());
									//保存用户ID
									SharedPreferencesUtil.saveInt(LoginActivity.this,
											"SP_KEY_USER_ID", loginView.getId());
									// The broadcast flag is written only on this password path;
									// the LinkedIn path writes the other four keys but not this
									// one.
									SharedPreferencesUtil.saveBoolean(LoginActivity.this,
											"SP_KEY_IS_BROADCAST", loginView.getIsBroadcast());
								}

								handler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
							} else {
								Message message = Message.obtain();
								message.what = MSG_LOGIN_FAILURE;
								message.obj = result == null ? null : result.getMsg();
								handler.sendMessage(message);
							}
						} else {
							// The body is closed without being read so the underlying connection
							// is released.
							response.body().close();
							handler.sendEmptyMessage(MSG_SERVER_ERROR);
						}
					}
				});
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show) {
		// On API 13 and later the two views fade over the platform's short animation time.
		// Visibility is set at once and applied again when each alpha animation ends.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			// setListener replaces the listener from any earlier call on this view's animator, so
			// after rapid show and hide calls only the latest end action runs.
			mLoginFormView.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mLoginFormView.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});

			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mProgressView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_login_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case R.id.action_register:
			// go to register activity.
			Intent intent = new Intent(this, RegisterActivity.class);
			// Registration opens on top of this screen; the item is still passed to the
			// superclass, whose result is returned.
			startActivity(intent);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 设置获取权限范围.
	 */
	private static Scope buildScope() {
		// Requests the basic-profile and email-address permissions; the email field read from the
		// profile in loginWithLinkedin depends on the second one.
		return Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The LinkedIn SDK completes its authorization from the result of the activity it
		// launches, so every result is forwarded to LISessionManager; the AuthListener passed to
		// init depends on this.
		LISessionManager.getInstance(getApplicationContext()).onActivityResult(
				this, requestCode, resultCode, data);

	}

	/**
	 * Runs a three-step chain: authorize with LinkedIn, fetch the member profile as JSON, then
	 * post selected fields to the server's LinkedIn login endpoint. The progress view shown here
	 * is hidden by whichever step fails, or by handler.
	 */
	public void loginWithLinkedin() {
		showProgress(true);
		LISessionManager.getInstance(getApplicationContext()).init(
				LoginActivity.this, buildScope(), new AuthListener() {
					@Override
					public void onAuthSuccess() {
						Toast.makeText(LoginActivity.this, "授权成功,正在登录...",
								Toast.LENGTH_SHORT).show();
						// Asks for the member's id, names, email address, positions and other
						// profile fields in JSON form; only some of them are read below.
						String url = "https://api.linkedin.com/v1/people/~:(id,first-name,last-name,maiden-name,formatted-name,phonetic-first-name,phonetic-last-name,formatted-phonetic-name,location,industry,summary,specialties,positions,email-address,picture-url)?format=json";
						APIHelper apiHelper = APIHelper
								.getInstance(getApplicationContext());
						apiHelper.getRequest(LoginActivity.this, url,
								new ApiListener() {
									@Override
									public void onApiSuccess(ApiResponse result) {
										try {
											JSONObject data = result
													.getResponseDataAsJson();
											// JSONObject.get throws JSONException for a missing
											// key, so a profile lacking any of these five fields
											// reaches the outer catch, which hides the progress
											// view and shows the exception text.
											final String emailAddress = data
													.get("emailAddress")
													.toString();
											final String userId = data.get("id")
													.toString();
											final String formattedName = data
													.get("formattedName")
													.toString();
											final String firstName = data.get(
													"firstName").toString();
											final String lastName = data.get(
													"lastName").toString();

											//获取职位信息
											StringBuffer workExperienceBuffer =
													null;
											// Positions are optional: any exception while reading
											// them is swallowed here, so the login goes on.
											try {
												JSONObject positionObj = data.getJSONObject("positions");
												if(positionObj != null) {
													JSONArray positionAry = positionObj.getJSONArray("values");
													if(positionAry != null && positionAry.length() > 0) {
														// Each position adds "start~end company " to the
														// buffer; for example, start-date 2010, end-date
														// 2012 and company X give "2010~2012 X ", with a
														// space after every entry including the last.
														workExperienceBuffer = new StringBuffer();
														JSONObject pos = null;
														for (int i = 0; i < positionAry.length(); i++) {
															pos = positionAry.get(i) == null ? null
																	: (JSONObject) positionAry.get(i);
															if(pos != null) {
																// getString throws when an entry lacks any of these
																// six keys, which ends the loop; entries appended
																// before that stay in the buffer and are still sent.
																String title = pos.getString("title") ;
																String summary = pos.getString("summary") ;
																String startDate = pos.getString("start-date") ;
																String endDate = pos.getString("end-date") ;
																String isCurrent = pos.getString("is-current") ;
																String company = pos.getString("company") ;
																workExperienceBuffer.append(startDate).append("~")
																		.append(endDate).append(" ")
																		.append(company).append(" ");

																// title, summary and is-current are only logged, not
																// sent to the server.
																Log.i(TAG, title + "," +
																		summary + "," +
																		startDate + "," +
																		endDate + "," +
																		isCurrent + "," +
																		company);
															}
														}
													}
												}
											} catch(Exception e) {
												//忽略
												Log.e(TAG, "没有岗位数据或获取岗位失败");
											}

											String deviceId = DeviceUtil
													.getUdid(LoginActivity.this);
											Map<String, String> params = new HashMap<String, String>();
											params.put("emailAddress",
													emailAddress);
											params.put("userId", userId);
											params.put("formattedName",
													formattedName);
											params.put("firstName", firstName);
											params.put("lastName", lastName);
											params.put("deviceId", deviceId);
											//工作经历信息
											if(workExperienceBuffer != null) {
												params.put("workExperience", workExperienceBuffer.toString());
											}


											// call the API.
											HttpUtil.asyncPost(
													Constants.URL_LOGIN_WITH_LINKED_IN,
													params, new Callback() {
														@Override
														public void onResponse(Response response) throws IOException {
															// Any exception while handling the response,
															// including parse errors, is only logged, and no
															// handler message is sent.
															try {
																if (response.isSuccessful()) {
																	com.ralrovan.common.dto.View<LoginView> result =
																			JSONUtil.toLoginWithLinkedInResponse(response.body().charStream());
																	if (result != null && result.isSuccess()) {
																		LoginView loginView =
																				result.getData();
																		// Stores the same token, nickname, avatar and user
																		// ID keys as the password path, so later requests
																		// find the token under SP_KEY_ACCESS_TOKEN whichever
																		// way the user signed in.
																		if (loginView != null) {
																			SharedPreferencesUtil.saveString(
																					LoginActivity.this,
																					"SP_KEY_ACCESS_TOKEN",
																					loginView.getAccessToken());
																			SharedPreferencesUtil.saveString(
																					LoginActivity.this,
																					"SP_KEY_NICK_NAME",
																					loginView.getNickname());
																			SharedPreferencesUtil.saveString(
																					LoginActivity.this,
																					"SP_KEY_USER_HEAD",
																					loginView.getUserhead());
																			//保存用户ID
																			SharedPreferencesUtil.saveInt(
																					LoginActivity.this,
																					"SP_KEY_USER_ID",
																					loginView.getId());
																		}

																		handler.sendEmptyMessage(MSG_LOGIN_WITH_LINKEDIN_SUCCESS);
																	} else {
																		Message message = Message.obtain();
																		message.what = MSG_LOGIN_WITH_LINKEDIN_FAILURE;
																		message.obj = result == null ? null : result.getMsg();
																		handler.sendMessage(message);
																	}
																} else {
																	response.body().close();
																	handler.sendEmptyMessage(MSG_SERVER_ERROR);
																}
															} catch(Exception e) {
																Log.d(TAG, e.toString());
															}
														}

														@Override
														public void onFailure(Request request, IOException ex) {
															handler.sendEmptyMessage(MSG_SERVER_ERROR);
														}
													});
										} catch (JSONException e) {
											Log.e(TAG, e.getMessage());
											showProgress(false);
											Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
										}
									}

									@Override
									public void onApiError(LIApiError error) {
										// A profile fetch error returns the user to the form with
										// the error text, and no server call is made.
										showProgress(false);
										Toast.makeText(LoginActivity.this,
												error.toString(),
												Toast.LENGTH_LONG).show();
									}
								});
					}

					@Override
					public void onAuthError(LIAuthError error) {
						// Authorization errors hide the progress view and show the error text;
						// nothing is stored.
						showProgress(false);
						Toast.makeText(LoginActivity.this,
								"failed " + error.toString(),
								Toast.LENGTH_LONG).show();
					}
				}, true);
	}
}
