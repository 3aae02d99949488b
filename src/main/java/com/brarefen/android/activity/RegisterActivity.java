package com.brarefen.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.util.DeviceUtil;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.MD5Util;
import com.brarefen.android.util.ValidateUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 注册: 账号(手机号或邮箱)、密码、昵称; 成功后选择标签.
 */
public class RegisterActivity extends AppCompatActivity {

	private static final int MSG_REGISTER_SUCCESS = 0;
	private static final int MSG_REGISTER_FAILURE = 1;
	private static final int MSG_SERVER_ERROR = 2;

	private EditText mAccountView;
	private EditText mPasswordView;
	private EditText mNicknameView;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MSG_REGISTER_SUCCESS) {
				Intent intent = new Intent(RegisterActivity.this, SelectAcceptServiceLabelActivity.class);
				intent.putExtra("account", (String) msg.obj);
				startActivity(intent);
				finish();
			} else if (msg.what == MSG_REGISTER_FAILURE) {
				Toast.makeText(RegisterActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
			} else if (msg.what == MSG_SERVER_ERROR) {
				Toast.makeText(RegisterActivity.this, R.string.error_server_error, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		mAccountView = (EditText) findViewById(R.id.register_account);
		mPasswordView = (EditText) findViewById(R.id.register_password);
		mNicknameView = (EditText) findViewById(R.id.register_nickname);
		((Button) findViewById(R.id.register_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptRegister();
			}
		});
	}

	private void attemptRegister() {
		String account = mAccountView.getText().toString();
		String password = mPasswordView.getText().toString();
		String nickname = mNicknameView.getText().toString();
		if (TextUtils.isEmpty(account)) {
			mAccountView.setError(getString(R.string.error_account_empty));
		} else if (!ValidateUtil.isMobileNumber(account) && !ValidateUtil.isEmail(account)) {
			mAccountView.setError(getString(R.string.error_account_format));
		} else if (TextUtils.isEmpty(password)) {
			mPasswordView.setError(getString(R.string.error_password_empty));
		} else if (TextUtils.isEmpty(nickname)) {
			mNicknameView.setError(getString(R.string.error_nickname_empty));
		} else {
			doRegister(account, password, nickname);
		}
	}

	private void doRegister(final String account, String password, String nickname) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("account", account);
		params.put("nickname", nickname);
		params.put("deviceId", DeviceUtil.getUdid(this));
		try {
			params.put("password", MD5Util.md5(password));
		} catch (Exception e) {
			return;
		}
		HttpUtil.asyncPost(Constants.URL_DO_REGISTER, params, new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				handler.sendEmptyMessage(MSG_SERVER_ERROR);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				com.ralrovan.common.dto.View<Boolean> result = JSONUtil.toRegisterResponse(response.body().charStream());
				Message message = Message.obtain();
				if (result != null && result.isSuccess()) {
					message.what = MSG_REGISTER_SUCCESS;
					message.obj = account;
				} else {
					message.what = MSG_REGISTER_FAILURE;
					message.obj = result == null ? null : result.getMsg();
				}
				handler.sendMessage(message);
			}
		});
	}
}
