/*
 * Lets a signed-in user view and change two account settings and sign out. onCreate wires the exit
 * button and two switches, then loads the saved setting with the access token. The network
 * callbacks run off the main thread and report through the handler by numbered messages. The
 * handler applies a loaded setting to the switches while isApplyingLoadedSetting is set. That flag
 * stops the switches' listeners from posting the values back. A flip by the user posts both switch
 * states together, and a confirmed update stores the broadcast choice locally.
 */
package com.brarefen.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.my.dto.view.UserSettingView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends AppCompatActivity {

    private Button exitBtn;
    private Switch isProfileVisibleSwitch;
    private Switch isBroadcastSwitch;
    private ProgressDialog progressDialog;
    // the switches show the loaded setting: that posts nothing, only a person's flip does
    private boolean isApplyingLoadedSetting;

    /**
     * The "what" codes exchanged between the network callbacks and the handler; each must stay
     * distinct.
     */
    private static final int MSG_LOAD_USER_SETTING_SUCCESS = 0;
    private static final int MSG_LOAD_USER_SETTING_FAILURE = 1;
    private static final int MSG_UPDATE_USER_SETTING_SUCCESS = 2;
    private static final int MSG_UPDATE_USER_SETTING_FAILURE = 3;
    private static final int MSG_SERVER_ERROR = 4;

    /**
     * Built on the main thread with the activity, so handleMessage runs where the switches may be
     * changed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_LOAD_USER_SETTING_SUCCESS) {
                UserSettingView userSettingView = (UserSettingView) msg.obj;
                if (userSettingView != null) {
                    // setChecked calls the change listener synchronously when the state changes,
                    // so the flag must be raised before both calls and lowered after them. If it
                    // were left raised, later user flips would never be posted.
                    isApplyingLoadedSetting = true;
                    Boolean isProfileVisible = userSettingView.getIsProfileVisible();
                    // A null value from the server leaves that switch in its current state.
                    if (isProfileVisible != null) {
                        isProfileVisibleSwitch.setChecked(isProfileVisible);
                    }
                    Boolean isBroadcast = userSettingView.getIsBroadcast();
                    if (isBroadcast != null) {
                        isBroadcastSwitch.setChecked(isBroadcast);
                    }
                    isApplyingLoadedSetting = false;
                }
            } else if (msg.what == MSG_LOAD_USER_SETTING_FAILURE) {
                // A failed or unparseable load shows a generic load error and leaves the switches
                // as they were.
                Toast.makeText(SettingActivity.this, R.string.error_load_error,
                        Toast.LENGTH_SHORT).show();
            } else if (msg.what == MSG_UPDATE_USER_SETTING_SUCCESS) {
                // a successful update needs no feedback
            } else if (msg.what == MSG_UPDATE_USER_SETTING_FAILURE) {
                Toast.makeText(SettingActivity.this, R.string.error_oper_error,
                        Toast.LENGTH_SHORT).show();
            } else if (msg.what == MSG_SERVER_ERROR) {
                Toast.makeText(SettingActivity.this, R.string.error_server_error,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_setting);

        exitBtn = (Button) this.findViewById(R.id.btn_exit);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging out needs no server call here; it only works on local state.
                attemptLogout();
            }
        });

        isProfileVisibleSwitch = (Switch) this.findViewById(R.id.switch_is_profile_visible);
        isProfileVisibleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each user flip posts at once, so two quick flips send two requests.
                if (!isApplyingLoadedSetting) {
                    doUpdateUserSetting();
                }
            }
        });

        isBroadcastSwitch = (Switch) this.findViewById(R.id.switch_is_broadcast);
        isBroadcastSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isApplyingLoadedSetting) {
                    doUpdateUserSetting();
                }
            }
        });

        loadUserSetting();
    }

    /**
     * A cancelable dialog; hideProgress checks isShowing, so it also copes with a dialog the user
     * already dismissed.
     */
    private void showProgress() {
        progressDialog = ProgressDialog.show(this, null, "正在加载数据，请稍后");
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void attemptLogout() {
        // The token and cached profile keys are cleared before the broadcast goes out and the
        // login screen opens.
        SharedPreferencesUtil.remove(this, "SP_KEY_ACCESS_TOKEN");
        SharedPreferencesUtil.remove(this, "SP_KEY_USER_ID");
        SharedPreferencesUtil.remove(this, "SP_KEY_NICK_NAME");
        SharedPreferencesUtil.remove(this, "SP_KEY_USER_HEAD");

        Intent intent = new Intent();
        // An implicit broadcast with a custom action; any receiver registered for it is told of
        // the logout.
        intent.setAction("com.brarefen.android.action.logout");
        sendBroadcast(intent);

        Intent loginIntent = new Intent(SettingActivity.this,
                LoginActivity.class);
        startActivity(loginIntent);

        // Closes this screen so it is not left beneath the login screen.
        finish();
    }

    private void loadUserSetting() {
        showProgress();
        HttpUtil.asyncGetWithToken(
                Constants.URL_LOAD_USER_SETTING,
                SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN"),
                new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // The dialog is hidden on every outcome before the result is reported.
                        hideProgress();
                        handler.sendEmptyMessage(MSG_SERVER_ERROR);
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        hideProgress();
                        if (response.isSuccessful()) {
                            com.ralrovan.common.dto.View<UserSettingView> result =
                                    JSONUtil.toLoadUserSettingResponse(response.body().charStream());
                            // A null parse result and a server-side failure flag are both treated
                            // as a load failure.
                            if (result == null || !result.isSuccess()) {
                                handler.sendEmptyMessage(MSG_LOAD_USER_SETTING_FAILURE);
                            } else {
                                UserSettingView userSettingView = result.getData();
                                Message msg = Message.obtain();
                                msg.obj = userSettingView;
                                msg.what = MSG_LOAD_USER_SETTING_SUCCESS;
                                handler.sendMessage(msg);
                            }
                        } else {
                            // On a non-2xx status the body is not read, so it is closed to release
                            // the connection.
                            response.body().close();
                            handler.sendEmptyMessage(MSG_SERVER_ERROR);
                        }
                    }
                });
    }

    /**
     * Sends the full current state of both switches on every change, not just the one that
     * flipped. For example, turning profile visibility on with broadcast off posts
     * isProfileVisible=true and isBroadcast=false.
     */
    private void doUpdateUserSetting() {
        // Read on the main thread and captured as finals, because the callback runs later on
        // another thread, after the switches may have changed again.
        final boolean isProfileVisible = isProfileVisibleSwitch.isChecked();
        final boolean isBroadcast = isBroadcastSwitch.isChecked();
        Map<String, String> params = new HashMap<String, String>();
        // Booleans travel as the strings "true" and "false".
        params.put("isProfileVisible", String.valueOf(isProfileVisible));
        params.put("isBroadcast", String.valueOf(isBroadcast));
        HttpUtil.asyncPostWithToken(
                Constants.URL_UPDATE_USER_SETTING,
                SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN"),
                params,
                new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        handler.sendEmptyMessage(MSG_SERVER_ERROR);
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        if (response.isSuccessful()) {
                            com.ralrovan.common.dto.View<Boolean> result =
                                    JSONUtil.toUpdateUserSettingResponse(response.body().charStream());
                            // A null result or a failure flag from the server both lead to the
                            // generic operation error toast.
                            if (result == null || !result.isSuccess()) {
                                handler.sendEmptyMessage(MSG_UPDATE_USER_SETTING_FAILURE);
                            } else {
                                Boolean updateSuccess = result.getData();
                                // Only an explicit true in the data counts as applied; null or
                                // false falls through to the failure message.
                                if (updateSuccess != null && updateSuccess) {
                                    // Only the broadcast choice is cached locally, and only after
                                    // the server confirms it; profile visibility is not stored on
                                    // the device.
                                    SharedPreferencesUtil.saveBoolean(
                                            SettingActivity.this,
                                            "SP_KEY_IS_BROADCAST",
                                            isBroadcast
                                    );
                                    handler.sendEmptyMessage(MSG_UPDATE_USER_SETTING_SUCCESS);
                                } else {
                                    handler.sendEmptyMessage(MSG_UPDATE_USER_SETTING_FAILURE);
                                }
                            }
                        } else {
                            // Unread bodies of non-2xx responses are closed before the server
                            // error is reported.
                            response.body().close();
                            handler.sendEmptyMessage(MSG_SERVER_ERROR);
                        }
                    }
                });
    }

}
