/*
 * Runs a two-step password reset. The first step takes a mobile number or email, asks the server
 * to send a verification code and checks the code the user types. When the check succeeds, it
 * passes the code and address to the activity, which swaps in the second step. The second step
 * takes the new password twice, sends its MD5 hash with the code and address, and finishes the
 * activity once the server confirms. Each network callback only posts a Message code to its
 * fragment's Handler, which updates buttons and toasts and calls the listener. After recreation,
 * the activity reattaches the listener to whichever step fragment the system restored.
 */
package com.brarefen.android.activity;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.util.ActionbarMenuHelper;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.MD5Util;
import com.brarefen.android.util.ValidateUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link AppCompatActivity} subclass.
 *
 */
public class ForgetPasswordActivity extends AppCompatActivity {

    /**
     * Both listeners are built before any fragment is touched, so they can be handed to a newly
     * created step fragment or set on one the system restored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        // 修改密码最后执行
        final ResetPasswordStep2Fragment.ResetPasswordListener resetPasswordListener = new ResetPasswordStep2Fragment.ResetPasswordListener() {
            @Override
            public void onResetPasswordSuccess() {
                ForgetPasswordActivity.this.finish();
            }
        };

        // 填入验证码第二步
        ResetPasswordStep1Fragment.VerifyListener verifyListener = new ResetPasswordStep1Fragment.VerifyListener() {
            @Override
            public void onCodeVerified(String verifyCode, String mobileOrEmail) {
                // Replace removes step 1 from the container, so only one step is ever shown. No
                // back stack entry is added, so Back does not return to step 1 from here.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, new ResetPasswordStep2Fragment(verifyCode, mobileOrEmail, resetPasswordListener))
                        .commit();
            }
        };

        // On recreation the fragment manager has already put back the fragment that was in the
        // container. Its listener field is not saved, so it stays null until it is set below.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // A null bundle means a first launch, so step 1 is added. Otherwise the restored fragment
        // is reused; adding another would stack a second step on top of it.
        if (savedInstanceState == null) {
            // 验证手机或邮箱第一步，接受回调，当成功校验验证码时跳转到第二步
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, new ResetPasswordStep1Fragment(verifyListener))
                    .commit();
        } else if (shown instanceof ResetPasswordStep1Fragment) {
            // 重建后，系统恢复的步骤页重新接上监听器
            ((ResetPasswordStep1Fragment) shown).verifyListener = verifyListener;
        } else if (shown instanceof ResetPasswordStep2Fragment) {
            ((ResetPasswordStep2Fragment) shown).resetPasswordListener = resetPasswordListener;
        }
        ActionbarMenuHelper.forceShowOverflowMenu(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.forget_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back item ends the screen and counts as handled; any other item is left to the
        // superclass to decide.
        boolean done = false;
        if (item.getItemId() == R.id.action_back) {
            this.finish();
            done = true;
        } else {
            done = super.onOptionsItemSelected(item);
        }
        return done;
    }

    /**
     * First step. It validates the address, requests a code, then validates the typed code; each
     * request disables its button until the handler receives the outcome.
     */
    public static class ResetPasswordStep1Fragment extends Fragment {

        interface VerifyListener {
            void onCodeVerified(String verifyCode, String mobileOrEmail);
        }
        /**
         * byType holds one of these same objects or null, and the click listener compares them
         * with ==, so reference identity decides the match.
         */
        protected static final Integer BY_TYPE_MOBILE = 0;
        protected static final Integer BY_TYPE_EMAIL = 1;

        /**
         * Outcome codes posted by the two callbacks and read only by this fragment's handler:
         * three for the code request and three for code validation.
         */
        private static final int MSG_REQUEST_VERIFY_CODE_SUCCESS = 0;
        private static final int MSG_REQUEST_VERIFY_CODE_FAILURE = 1;
        private static final int MSG_REQUEST_VERIFY_CODE_ERROR = 2;
        private static final int MSG_VALIDATE_VERIFY_CODE_SUCCESS = 3;
        private static final int MSG_VALIDATE_VERIFY_CODE_FAILURE = 4;
        private static final int MSG_VALIDATE_VERIFY_CODE_ERROR = 5;

        Button mGetVerifyCodeBtn;
        Button mValidateVerifyCodeBtn;
        /**
         * Set by the validate click listener and passed on to the verify listener when the handler
         * receives a validation success.
         */
        String verifyCode;
        /**
         * Stored by the get-code click listener before the address is checked, so after a rejected
         * click it can hold an empty or malformed value.
         */
        String mobileOrEmail;
        Integer byType;

        private EditText mMobileEt;
        private EditText mEmailEt;
        private EditText mVerifyCodeEt;
        private Spinner mResetTypeSpinner;

        /**
         * Used when the system re-creates the fragment; the listener then stays null until the
         * activity's onCreate sets it.
         */
        public ResetPasswordStep1Fragment() {
        }

        public ResetPasswordStep1Fragment(VerifyListener verifyListener) {
            this.verifyListener = verifyListener;
        }

        /**
         * 监听器，填入验证码第二步
         */
        VerifyListener verifyListener;

        /**
         * Created on the main thread, so handleMessage runs there and can touch views and toasts.
         * Every branch re-enables the button that was disabled before its request, so the user can
         * retry after any outcome.
         */
        Handler step1FragmentHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_REQUEST_VERIFY_CODE_SUCCESS) {
                    mGetVerifyCodeBtn.setEnabled(true);
                    Toast.makeText(getActivity(), "验证码已发送，请注意查收", Toast.LENGTH_SHORT).show();
                } else if (msg.what == MSG_REQUEST_VERIFY_CODE_FAILURE) {
                    mGetVerifyCodeBtn.setEnabled(true);
                    // Holds the server's message, or null when the response body could not be
                    // parsed.
                    String errMsg = (String) msg.obj;
                    Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                } else if (msg.what == MSG_REQUEST_VERIFY_CODE_ERROR) {
                    mGetVerifyCodeBtn.setEnabled(true);
                    Toast.makeText(getActivity(), R.string.error_server_error, Toast.LENGTH_SHORT).show();
                } else if (msg.what == MSG_VALIDATE_VERIFY_CODE_SUCCESS) {
                    mValidateVerifyCodeBtn.setEnabled(true);
                    Toast.makeText(getActivity(), "校验成功", Toast.LENGTH_SHORT).show();
                    // 验证成功后，进入填写密码的第二步
                    if (verifyListener != null) {
                        verifyListener.onCodeVerified(verifyCode, mobileOrEmail);
                    }
                } else if (msg.what == MSG_VALIDATE_VERIFY_CODE_FAILURE) {
                    mValidateVerifyCodeBtn.setEnabled(true);
                    String errMsg = (String) msg.obj;
                    Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                } else if (msg.what == MSG_VALIDATE_VERIFY_CODE_ERROR) {
                    mValidateVerifyCodeBtn.setEnabled(true);
                    Toast.makeText(getActivity(), R.string.error_server_error, Toast.LENGTH_SHORT).show();
                }
            }
        };
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_reset_password_step1, container, false);
            // Each new view starts in mobile mode; the spinner's selection callback can then
            // switch the mode by the item text.
            byType = BY_TYPE_MOBILE; // 默认通过手机号找回
            mResetTypeSpinner = (Spinner) rootView.findViewById(R.id.spinner_reset_type);
            mMobileEt = (EditText) rootView.findViewById(R.id.et_mobile);
            mEmailEt = (EditText) rootView.findViewById(R.id.et_email);
            mGetVerifyCodeBtn = (Button) rootView.findViewById(R.id.btn_get_verify_code);
            mVerifyCodeEt = (EditText) rootView.findViewById(R.id.et_verify_code);
            mValidateVerifyCodeBtn = (Button) rootView.findViewById(R.id.btn_validate_verify_code);

            // Spinner calls this listener for its initial selection as well as for user choices,
            // so the visible field follows the first item from the start.
            mResetTypeSpinner.setOnItemSelectedListener(new ResetTypeSelectedListener(mMobileEt, mEmailEt));

            mGetVerifyCodeBtn.setOnClickListener(new GetVerifyCodeClickListener(mMobileEt, mEmailEt));
            mValidateVerifyCodeBtn.setOnClickListener(new ValidateVerifyCodeClickListener(mVerifyCodeEt));
            return rootView;
        }
        /**
         * 从后台请求验证码
         * @param mobileOrEmail 手机号或邮箱
         */
        final void requestVerifyCode(String mobileOrEmail) {
            mGetVerifyCodeBtn.setEnabled(false);
            String url = Constants.URL_REQUEST_VERIFY_CODE + "?mobileOrEmail=" + Uri.encode(mobileOrEmail);
            HttpUtil.asyncGet(url, new RequestVerifyCodeCallback());
        }
        /**
         * Sends the address and the typed code as POST parameters; the button stays disabled until
         * one of the three validation messages arrives.
         */
        final void doValidateVerifyCode(String mobileOrEmail, String verifyCode) {
            mValidateVerifyCodeBtn.setEnabled(false);
            Map<String, String> params = new HashMap<>();
            params.put("mobileOrEmail", mobileOrEmail);
            params.put("verifyCode", verifyCode);
            String url = Constants.URL_VALIDATE_VERIFY_CODE;
            HttpUtil.asyncPost(url, params, new ValidateVerifyCodeCallback());
        }

        /**
         * Picks the recovery mode by comparing the selected item's text with the two literal
         * labels. Both fields are cleared on every selection, so only input typed under the
         * current mode is sent.
         */
        private class ResetTypeSelectedListener implements OnItemSelectedListener {

            private final EditText mobileEt;
            private final EditText emailEt;

            public ResetTypeSelectedListener(EditText mobileEt, EditText emailEt) {
                this.mobileEt = mobileEt;
                this.emailEt = emailEt;
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String chosenResetType = (String) parent.getItemAtPosition(position);
                // A null item leaves the mode and fields as they were.
                if (chosenResetType != null) {
                    mobileEt.setText("");
                    emailEt.setText("");
                    if (chosenResetType.equals("通过手机找回")) {
                        byType = BY_TYPE_MOBILE;
                        mobileEt.setVisibility(View.VISIBLE);
                        emailEt.setVisibility(View.GONE);
                    } else if (chosenResetType.equals("通过邮箱找回")) {
                        byType = BY_TYPE_EMAIL;
                        mobileEt.setVisibility(View.GONE);
                        emailEt.setVisibility(View.VISIBLE);
                    } else {
                        byType = null;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        }

        private class GetVerifyCodeClickListener implements View.OnClickListener {

            private final EditText mobileEt;
            private final EditText emailEt;

            public GetVerifyCodeClickListener(EditText mobileEt, EditText emailEt) {
                this.mobileEt = mobileEt;
                this.emailEt = emailEt;
            }

            @Override
            public void onClick(View v) {
                // With no mode selected the click is ignored without a message. Otherwise the
                // visible field is read and checked for emptiness, then format, and the first
                // failing check shows a toast and returns before any request.
                if (byType != null) {
                    if (byType == BY_TYPE_MOBILE) {
                        String mobile = mobileEt.getText().toString();
                        mobileOrEmail = mobile;
                        if (TextUtils.isEmpty(mobile)) {
                            Toast.makeText(getActivity(), "请输入手机号", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (!ValidateUtil.isMobileNumber(mobile)) {
                            Toast.makeText(getActivity(), "手机号格式不正确", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else if (byType == BY_TYPE_EMAIL) {
                        String email = emailEt.getText().toString();
                        mobileOrEmail = email;
                        if (TextUtils.isEmpty(email)) {
                            Toast.makeText(getActivity(), "请输入邮箱", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (!ValidateUtil.isEmail(email)) {
                            Toast.makeText(getActivity(), "邮箱格式不正确", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    requestVerifyCode(mobileOrEmail);
                }
            }
        }

        private class ValidateVerifyCodeClickListener implements View.OnClickListener {

            private final EditText verifyCodeEt;

            public ValidateVerifyCodeClickListener(EditText verifyCodeEt) {
                this.verifyCodeEt = verifyCodeEt;
            }

            @Override
            public void onClick(View v) {
                // Only a non-empty stored address is required; a get-code request does not have to
                // have succeeded first, since any click in mobile or email mode stores the typed
                // address.
                if (TextUtils.isEmpty(mobileOrEmail)) {
                    Toast.makeText(getActivity(), "请先通过手机号或邮箱获取验证码", Toast.LENGTH_SHORT).show();
                } else {
                    verifyCode = verifyCodeEt.getText().toString();
                    if (TextUtils.isEmpty(verifyCode)) {
                        Toast.makeText(getActivity(), "请输入验证码", Toast.LENGTH_SHORT).show();
                    } else {
                        doValidateVerifyCode(mobileOrEmail, verifyCode);
                    }
                }
            }
        }

        /**
         * Runs on the HTTP worker thread and only posts messages. A successful HTTP response that
         * parses with a success flag and data true becomes SUCCESS. Data false, a false success
         * flag or an unparsable body becomes FAILURE with the server message. A non-2xx status or
         * an IO failure becomes ERROR.
         */
        private class RequestVerifyCodeCallback implements Callback {
            @Override
            public void onResponse(Response response) throws IOException {
                // Read data in the worker thread
                if (response.isSuccessful()) {
                    com.ralrovan.common.dto.View<Boolean> result = JSONUtil.toRequestVerifyCodeResponse(response.body().charStream());
                    if (result != null && result.isSuccess()) {
                        Boolean done = result.getData();
                        if (done) {
                            step1FragmentHandler.sendEmptyMessage(MSG_REQUEST_VERIFY_CODE_SUCCESS);
                        } else {
                            Message msg = Message.obtain();
                            msg.what = MSG_REQUEST_VERIFY_CODE_FAILURE;
                            msg.obj = result.getMsg();
                            step1FragmentHandler.sendMessage(msg);
                        }
                    } else {
                        Message msg = Message.obtain();
                        msg.what = MSG_REQUEST_VERIFY_CODE_FAILURE;
                        msg.obj = result != null ? result.getMsg() : null;
                        step1FragmentHandler.sendMessage(msg);
                    }
                } else {
                    // The body is not read on this path, so it is closed here to release the
                    // connection.
                    response.body().close();
                    step1FragmentHandler.sendEmptyMessage(MSG_REQUEST_VERIFY_CODE_ERROR);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                step1FragmentHandler.sendEmptyMessage(MSG_REQUEST_VERIFY_CODE_ERROR);
            }
        }

        /**
         * Same outcome mapping as the request callback, but with the validation codes. It parses
         * with the same JSON helper, since both responses carry a boolean payload.
         */
        private class ValidateVerifyCodeCallback implements Callback {
            @Override
            public void onResponse(Response response) throws IOException {
                // Read data in the worker thread
                if (response.isSuccessful()) {
                    com.ralrovan.common.dto.View<Boolean> result = JSONUtil.toRequestVerifyCodeResponse(response.body().charStream());
                    if (result != null && result.isSuccess()) {
                        Boolean done = result.getData();
                        if (done) {
                            // 验证成功后，进入填写密码的第二步
                            step1FragmentHandler.sendEmptyMessage(MSG_VALIDATE_VERIFY_CODE_SUCCESS);
                        } else {
                            Message msg = Message.obtain();
                            msg.what = MSG_VALIDATE_VERIFY_CODE_FAILURE;
                            msg.obj = result.getMsg();
                            step1FragmentHandler.sendMessage(msg);
                        }
                    } else {
                        Message msg = Message.obtain();
                        msg.what = MSG_VALIDATE_VERIFY_CODE_FAILURE;
                        msg.obj = result != null ? result.getMsg() : null;
                        step1FragmentHandler.sendMessage(msg);
                    }
                } else {
                    response.body().close();
                    step1FragmentHandler.sendEmptyMessage(MSG_VALIDATE_VERIFY_CODE_ERROR);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                step1FragmentHandler.sendEmptyMessage(MSG_VALIDATE_VERIFY_CODE_ERROR);
            }
        }

    }

    /**
     * Second step. It holds the verified code and address and submits the new password with them.
     */
    public static class ResetPasswordStep2Fragment extends Fragment {

        interface ResetPasswordListener {
            void onResetPasswordSuccess();
        }

        private static final String TAG = "ResetPasswordStep2Fragment";
        protected static final int MSG_RESET_PASSWORD_SUCCESS = 0;
        protected static final int MSG_RESET_PASSWORD_FAILURE = 1;
        protected static final int MSG_RESET_PASSWORD_ERROR = 2;

        Button mModifyPasswordBtn;
        private EditText mPasswordEt;
        private EditText mConfirmPasswordEt;

        /**
         * Shown while the reset request is in flight and dismissed by the callback on either
         * outcome.
         */
        private ProgressDialog progressDialog;

        /**
         * Filled by the constructor on first creation, or from the saved bundle after recreation.
         * The server receives them with the new password.
         */
        String verifyCode;
        String mobileOrEmail;

        /**
         * 监听器，修改密码完成后结束忘记密码页
         */
        ResetPasswordListener resetPasswordListener;

        /**
         * On success the modify button stays disabled, because the listener finishes the activity.
         * Failure and error re-enable it so the user can try again.
         */
        Handler step2FragmentHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_RESET_PASSWORD_SUCCESS) {
                    Toast.makeText(getActivity(), "密码重设成功", Toast.LENGTH_SHORT).show();
                    // 修改密码成功后，通知监听器
                    resetPasswordListener.onResetPasswordSuccess();
                } else if (msg.what == MSG_RESET_PASSWORD_FAILURE) {
                    mModifyPasswordBtn.setEnabled(true);
                    String errMsg = (String) msg.obj;
                    Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                } else if (msg.what == MSG_RESET_PASSWORD_ERROR) {
                    mModifyPasswordBtn.setEnabled(true);
                    Toast.makeText(getActivity(), R.string.error_server_error, Toast.LENGTH_SHORT).show();
                }
            }
        };

        /**
         * Used when the system re-creates the fragment. The code and address come back from the
         * saved bundle in onCreateView, and the activity sets the listener again.
         */
        public ResetPasswordStep2Fragment() {
        }

        public ResetPasswordStep2Fragment(String verifyCode, String mobileOrEmail, ResetPasswordListener resetPasswordListener) {
            this.verifyCode = verifyCode;
            this.mobileOrEmail = mobileOrEmail;
            this.resetPasswordListener = resetPasswordListener;
        }

        /**
         * Saves code and address under the same keys that onCreateView reads; the listener is not
         * saved and must be reattached by the activity.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("verifyCode", verifyCode);
            outState.putString("mobileOrEmail", mobileOrEmail);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_reset_password_step2, container, false);
            // Restoring here overrides the empty fields left by the no-argument constructor.
            if (savedInstanceState != null) {
                verifyCode = savedInstanceState.getString("verifyCode");
                mobileOrEmail = savedInstanceState.getString("mobileOrEmail");
            }
            mPasswordEt = (EditText) rootView.findViewById(R.id.et_password);
            mConfirmPasswordEt = (EditText) rootView.findViewById(R.id.et_confirm_password);
            mModifyPasswordBtn = (Button) rootView.findViewById(R.id.btn_modify_password);

            mModifyPasswordBtn.setOnClickListener(new ModifyPasswordClickListener(mPasswordEt, mConfirmPasswordEt));
            return rootView;
        }

        /**
         * The button is disabled before the parameters are built. The request carries the MD5 hash
         * from MD5Util in place of the typed password. If hashing throws, the method returns
         * before the progress dialog appears or any request is sent.
         */
        final void doResetPassword(String verifyCode, String mobileOrEmail, String password) {
            mModifyPasswordBtn.setEnabled(false);
            Map<String, String> params = new HashMap<>();
            params.put("mobileOrEmail", mobileOrEmail);
            params.put("verifyCode", verifyCode);
            try {
                String md5Password = MD5Util.md5(password);
                params.put("password", md5Password);
            } catch (Exception e) {
                return;
            }
            showProgress();
            String url = Constants.URL_RESET_PASSWORD;
            HttpUtil.asyncPost(url, params, new ResetPasswordCallback());
        }

        /**
         * Checks run in a fixed order: password empty, confirmation empty, then mismatch, and only
         * the first failure is shown. For example "abc" with "abd" reaches the mismatch toast;
         * equal non-empty values start the reset.
         */
        private class ModifyPasswordClickListener implements View.OnClickListener {

            private final EditText passwordEt;
            private final EditText confirmPasswordEt;

            public ModifyPasswordClickListener(EditText passwordEt, EditText confirmPasswordEt) {
                this.passwordEt = passwordEt;
                this.confirmPasswordEt = confirmPasswordEt;
            }

            @Override
            public void onClick(View v) {
                String password = passwordEt.getText().toString();
                String confirmPassword = confirmPasswordEt.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(getActivity(), "请输入密码", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(confirmPassword)) {
                    Toast.makeText(getActivity(), "请输入确认密码", Toast.LENGTH_SHORT).show();
                } else if (!password.equals(confirmPassword)) {
                    Toast.makeText(getActivity(), "密码与确认密码不相同", Toast.LENGTH_SHORT).show();
                } else {
                    doResetPassword(verifyCode, mobileOrEmail, password);
                }
            }
        }

        /**
         * Dismisses the progress dialog first on every path, then maps outcomes as step 1 does:
         * success with data true, failure with the server message or null, and error for a non-2xx
         * status or an IO failure.
         */
        private class ResetPasswordCallback implements Callback {
            @Override
            public void onResponse(Response response) throws IOException {
                // Read data in the worker thread
                hideProgress();
                if (response.isSuccessful()) {
                    com.ralrovan.common.dto.View<Boolean> result = JSONUtil.toRequestVerifyCodeResponse(response.body().charStream());
                    if (result != null && result.isSuccess()) {
                        Boolean done = result.getData();
                        if (done) {
                            step2FragmentHandler.sendEmptyMessage(MSG_RESET_PASSWORD_SUCCESS);
                        } else {
                            Message msg = Message.obtain();
                            msg.what = MSG_RESET_PASSWORD_FAILURE;
                            msg.obj = result.getMsg();
                            step2FragmentHandler.sendMessage(msg);
                        }
                    } else {
                        Message msg = Message.obtain();
                        msg.what = MSG_RESET_PASSWORD_FAILURE;
                        msg.obj = result != null ? result.getMsg() : null;
                        step2FragmentHandler.sendMessage(msg);
                    }
                } else {
                    // The unread body is closed before the error is posted.
                    response.body().close();
                    step2FragmentHandler.sendEmptyMessage(MSG_RESET_PASSWORD_ERROR);
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                hideProgress();
                step2FragmentHandler.sendEmptyMessage(MSG_RESET_PASSWORD_ERROR);
            }
        }

        /**
         * Back and outside touches cannot cancel the dialog, so it stays up until hideProgress
         * runs from the callback.
         */
        private void showProgress() {
            progressDialog = ProgressDialog.show(getActivity(), null, "正在更新密码,请稍后...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        /**
         * The checks cover the case where no dialog was ever created and avoid dismissing one that
         * is already gone.
         */
        final void hideProgress() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
