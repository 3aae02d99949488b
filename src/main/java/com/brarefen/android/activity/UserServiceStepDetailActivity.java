/*
 * Shows one service step, chosen by the "stepId" intent extra, and lets the user upload files to
 * it and submit one score-plus-text evaluation. onCreate binds the views and starts loadStepInfo.
 * Each network call (load, evaluate, upload) shows its own progress dialog, hides it in its
 * callback, and reports back by posting a message to the shared handler, which applies results to
 * the views and shows error toasts. A successful evaluation calls loadStepInfo again, so the
 * evaluation card is redrawn from fresh server data. An upload goes through the system chooser,
 * onActivityResult and a file-name prompt before uploadFile.
 */
package com.brarefen.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.service.dto.view.UserServiceStepDetailView;
import com.ralrovan.api.service.dto.view.UserServiceStepShareListItemView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.adapter.UserServiceStepShareListAdapter;
import com.brarefen.android.util.DialogUtil;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.ListViewUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UserServiceStepDetailActivity extends AppCompatActivity {

    private static final String TAG = "UserServiceStepDetailActivity";
    /**
     * Request code for the file chooser, checked in onActivityResult; request codes and handler
     * message codes are separate, so sharing the value 0 with MSG_UPLOAD_STEP_SHARE_SUCCESS does
     * not clash.
     */
    private static final int PICK_FILE_REQUEST = 0;
    /**
     * Handler "what" codes; these and MSG_EVALUATE_SUCCESS/FAILURE below must all stay distinct,
     * because handleMessage picks its branch by this value alone.
     */
    private static final int LOAD_SERVICE_STEP_DETAIL_SUCCESS = 2;
    private static final int LOAD_SERVICE_STEP_DETAIL_FAILURE = 3;
    private static final int MSG_UPLOAD_STEP_SHARE_SUCCESS = 0;
    private static final int MSG_UPLOAD_STEP_SHARE_FAILURE = 1;
    private static final int MSG_SERVER_ERROR = 6;
    private ListView shareFileList;
    private TextView stepNameTv;
    private TextView stepStatusTv;
    private TextView stepTimeTv;
    private TextView stepPeriodTv;
    private Button uploadFileBtn;
    private TextView evaluateTitleTv;
    private CardView evaluateCv;
    private Spinner scoreSpinner;
    private EditText evaluateEt;
    private Button submitEvaluateBtn;
    private UserServiceStepShareListAdapter shareFileListAdapter;
    /**
     * Read once in onCreate and sent as the "stepId" parameter by the load, evaluate and upload
     * requests.
     */
    private Integer stepId;
    /**
     * Kept as a field because the handler needs it to look up the position of an already saved
     * score.
     */
    private ArrayAdapter<String> scoreSpinnerAdapter;
    private ProgressDialog loadInfoProgressDialog;
    private ProgressDialog uploadFileProgressDialog;
    private ProgressDialog submitProgressDialog;
    /**
     * Receives results posted from the network callbacks; each branch casts msg.obj to the type
     * its sender stored, so a sender and its branch must agree on the object type.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == LOAD_SERVICE_STEP_DETAIL_SUCCESS) {
                UserServiceStepDetailView userServiceStepDetailView = (UserServiceStepDetailView) msg.obj;
                stepNameTv.setText(userServiceStepDetailView.getStepName());
                stepStatusTv.setText(userServiceStepDetailView.getStepStatus());
                stepTimeTv.setText("开始时间:" + userServiceStepDetailView.getStepTime());
                stepPeriodTv.setText("预计花费时间:" + userServiceStepDetailView.getStepPeriod());
                shareFileListAdapter.initData(userServiceStepDetailView.getShareFiles());
                ListViewUtil.setListViewHeightBasedOnItems(shareFileList);
                // Drives the evaluation card: 1 shows an editable form, 2 shows the saved
                // evaluation read-only, 3 or null hides the card, and any other value leaves
                // visibility as it was.
                Integer evaluateFlag = userServiceStepDetailView.getEvaluateFlag();
                if(evaluateFlag != null) {
                    if (evaluateFlag.equals(1)) {
                        evaluateTitleTv.setVisibility(View.VISIBLE);
                        evaluateCv.setVisibility(View.VISIBLE);
                        evaluateTitleTv.setText("评价 ");
                        // Restores typing, since the flag-2 branch removes the key listener and
                        // both branches act on the same EditText.
                        evaluateEt.setKeyListener(TextKeyListener.getInstance());
                        evaluateEt.setText("");
                        submitEvaluateBtn.setClickable(true);
                        submitEvaluateBtn.setFocusable(true);
                        scoreSpinner.setFocusable(true);
                        scoreSpinner.setClickable(true);
                    } else if (evaluateFlag.equals(2)) {
                        evaluateTitleTv.setVisibility(View.VISIBLE);
                        evaluateCv.setVisibility(View.VISIBLE);
                        String evaluateTime = userServiceStepDetailView.getEvaluationTime();
                        evaluateTitleTv.setText("评价 ("+evaluateTime+"已评价)");
                        // A null key listener blocks editing while still showing the saved text.
                        evaluateEt.setKeyListener(null);
                        evaluateEt.setText(userServiceStepDetailView.getEvaluation());
                        submitEvaluateBtn.setClickable(false);
                        submitEvaluateBtn.setFocusable(false);
                        scoreSpinner.setFocusable(false);
                        scoreSpinner.setClickable(false);
                        Integer score = userServiceStepDetailView.getScore();
                        if(score != null) {
                            // Rebuilds the spinner label from the number, e.g. a score of 4 gives
                            // "4分", whose position in the score list is then selected.
                            scoreSpinner.setSelection(scoreSpinnerAdapter.getPosition(score + "分"));
                        }
                    }else if(evaluateFlag.equals(3)){
                        evaluateTitleTv.setVisibility(View.GONE);
                        evaluateCv.setVisibility(View.GONE);
                    }
                } else {
                    evaluateTitleTv.setVisibility(View.GONE);
                    evaluateCv.setVisibility(View.GONE);
                }
            } else if(msg.what == MSG_UPLOAD_STEP_SHARE_SUCCESS) {
                UserServiceStepShareListItemView userServiceStepShareListItemView = (UserServiceStepShareListItemView) msg.obj;
                // Adds the new file at the top of the list without reloading the whole step; the
                // list height is then recalculated for the extra row.
                shareFileListAdapter.prependData(userServiceStepShareListItemView);
                ListViewUtil.setListViewHeightBasedOnItems(shareFileList);
            } else if(msg.what == MSG_EVALUATE_SUCCESS) {
                Toast.makeText(UserServiceStepDetailActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                // Reloads the step so the evaluation card reflects the state the server now
                // reports.
                loadStepInfo(stepId);
            } else if(msg.what == MSG_EVALUATE_FAILURE) {
                Toast.makeText(UserServiceStepDetailActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
            } else if(msg.what == LOAD_SERVICE_STEP_DETAIL_FAILURE) {
                Toast.makeText(UserServiceStepDetailActivity.this, R.string.error_load_error, Toast.LENGTH_SHORT).show();
            } else if(msg.what == MSG_UPLOAD_STEP_SHARE_FAILURE) {
                Toast.makeText(UserServiceStepDetailActivity.this, R.string.error_oper_error, Toast.LENGTH_SHORT).show();
            } else if(msg.what == MSG_SERVER_ERROR) {
                Toast.makeText(UserServiceStepDetailActivity.this, R.string.error_server_error, Toast.LENGTH_SHORT).show();
            }
        }
    };
    protected static final int MSG_EVALUATE_SUCCESS = 4;
    protected static final int MSG_EVALUATE_FAILURE = 5;

    /**
     * Each show creates a new dialog in the field; the dialog can be cancelled by back or an
     * outside touch, but that only closes it and the request carries on.
     */
    private void showLoadInfoProgress() {
        loadInfoProgressDialog = ProgressDialog.show(this, null, "正在加载数据，请稍后");
        loadInfoProgressDialog.setCancelable(true);
        loadInfoProgressDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * The null and isShowing checks make this harmless if the dialog was never shown, was
     * cancelled, or was already dismissed.
     */
    private void hideLoadInfoProgress() {
        if(loadInfoProgressDialog!= null && loadInfoProgressDialog.isShowing()) {
            loadInfoProgressDialog.dismiss();
        }
    }

    private void showUploadFileProgress() {
        uploadFileProgressDialog = ProgressDialog.show(this, null, "正在上传文件，请稍后");
        uploadFileProgressDialog.setCancelable(true);
        uploadFileProgressDialog.setCanceledOnTouchOutside(true);
    }

    private void hideUploadFileProgress() {
        if(uploadFileProgressDialog!= null && uploadFileProgressDialog.isShowing()) {
            uploadFileProgressDialog.dismiss();
        }
    }

    private void showSubmitProgress() {
        submitProgressDialog = ProgressDialog.show(this, null, "正在提交评价，请稍后");
        submitProgressDialog.setCancelable(true);
        submitProgressDialog.setCanceledOnTouchOutside(true);
    }

    private void hideSubmitProgress() {
        if(submitProgressDialog != null && submitProgressDialog.isShowing()) {
            submitProgressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_service_step_detail);
        // -1 is the default when the extra is missing and is treated as "no step".
        stepId = getIntent().getIntExtra("stepId", -1);
        if(stepId == -1) finish();
        stepNameTv = (TextView) findViewById(R.id.tv_step_name);
        stepStatusTv = (TextView) findViewById(R.id.tv_step_status);
        stepTimeTv = (TextView) findViewById(R.id.tv_step_time);
        stepPeriodTv = (TextView) findViewById(R.id.tv_step_period);
        shareFileList = (ListView) findViewById(R.id.lv_share_file_list);
        shareFileListAdapter = new UserServiceStepShareListAdapter(this);
        shareFileList.setAdapter(shareFileListAdapter);
        uploadFileBtn = (Button) findViewById(R.id.btn_upload_file);
        uploadFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("*/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "选择文件"), PICK_FILE_REQUEST);
            }
        });
        evaluateTitleTv = (TextView) findViewById(R.id.tv_evaluate_title);
        evaluateCv = (CardView) findViewById(R.id.cv_evaluate);
        scoreSpinner = (Spinner) findViewById(R.id.spinner_score);
        // Spinner entries come from the scoreList string array; the selected entry's text is what
        // submitEvaluation validates and parses.
        scoreSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.scoreList));
        scoreSpinner.setAdapter(scoreSpinnerAdapter);
        evaluateEt = (EditText) findViewById(R.id.et_evaluate);
        submitEvaluateBtn = (Button) findViewById(R.id.btn_submit_evaluate);

        submitEvaluateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String evaluate = evaluateEt.getText().toString();
                String  score = scoreSpinner.getSelectedItem().toString();
                submitEvaluation(evaluate, score);
            }
        });
        loadStepInfo(stepId);
    }

    private void submitEvaluation(String evaluate, String score) {
        // Checks run in order: empty text first, then an empty score or the "请选择评分" entry, and
        // only then the request; each failed check shows a toast and sends nothing.
        if(TextUtils.isEmpty(evaluate)) {
            Toast.makeText(this, "请输入评价内容", Toast.LENGTH_SHORT).show();
        } else if(TextUtils.isEmpty(score) || score.trim().equals("请选择评分")) {
            Toast.makeText(this, "请选择评分", Toast.LENGTH_SHORT).show();
        } else {
            Integer scoreInt = null;
            try {
                // Only the first character is parsed, e.g. "3分" gives 3; if it is not a digit the
                // error is logged and nothing is submitted.
                scoreInt = Integer.parseInt(String.valueOf(score.charAt(0)));
            } catch (NumberFormatException e) {
                Log.e(TAG, "分数转换失败");
                return;
            }
            Map<String, String> params = new HashMap<>();
            params.put("stepId", stepId.toString());
            params.put("score", scoreInt.toString());
            params.put("evaluation", evaluate);
            showSubmitProgress();
            // The access token is read from shared preferences on every call, so a token stored
            // after login is picked up without restarting the activity.
            HttpUtil.asyncPostWithToken(Constants.URL_SERVICE_STEP_EVALUATE, SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN"), params, new Callback() {
                @Override
                public void onResponse(Response response) throws IOException {
                    hideSubmitProgress();
                    com.ralrovan.common.dto.View<Boolean> result = JSONUtil.toServiceStepEvaluateResponse(response.body().charStream());
                    // A successful result sends the success message only when its data is true; a
                    // null parse result counts as a server error; otherwise the server's own
                    // message text goes into the failure toast.
                    if (result != null && result.isSuccess()) {
                        Boolean evaluateSuccess = result.getData();
                        if (evaluateSuccess) {
                            handler.sendEmptyMessage(MSG_EVALUATE_SUCCESS);
                        }
                    } else if (result == null) {
                        handler.sendEmptyMessage(MSG_SERVER_ERROR);
                    } else {
                        Message message = Message.obtain();
                        message.obj = result.getMsg();
                        message.what = MSG_EVALUATE_FAILURE;
                        handler.sendMessage(message);
                    }
                }

                @Override
                public void onFailure(Request req, IOException e) {
                    hideSubmitProgress();
                    handler.sendEmptyMessage(MSG_SERVER_ERROR);
                }
            });
        }
    }


    private void loadStepInfo(Integer stepId) {
        showLoadInfoProgress();
        // The step id is sent as a query parameter on the detail URL.
        HttpUtil.asyncGetWithToken(Constants.URL_LOAD_USER_SERVICE_STEP_DETAIL + "?stepId=" + stepId, SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN"), new Callback() {
            @Override
            public void onResponse(Response response) throws IOException {
                hideLoadInfoProgress();
                // Only a successful HTTP status is parsed; otherwise the unread body is closed and
                // a server error is reported.
                if (response.isSuccessful()) {
                    com.ralrovan.common.dto.View<UserServiceStepDetailView> result = JSONUtil.toLoadUserServiceStepDetailResponse(response.body().charStream());
                    // A body that does not parse or reports failure gives the load-error toast,
                    // not the server-error one.
                    if(result != null && result.isSuccess()) {
                        UserServiceStepDetailView userServiceStepDetailView = result.getData();
                        Message msg = Message.obtain();
                        msg.what = LOAD_SERVICE_STEP_DETAIL_SUCCESS;
                        msg.obj = userServiceStepDetailView;
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(LOAD_SERVICE_STEP_DETAIL_FAILURE);
                    }
                } else {
                    response.body().close();
                    handler.sendEmptyMessage(MSG_SERVER_ERROR);
                }
            }

            @Override
            public void onFailure(Request req, IOException e) {
                hideLoadInfoProgress();
                handler.sendEmptyMessage(MSG_SERVER_ERROR);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the chooser's request code is handled; a cancelled pick or missing Uri does
        // nothing.
        switch (requestCode) {
            case PICK_FILE_REQUEST:
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getData() != null) {
                        // Get the Uri of the selected file
                        Uri uri = data.getData();
                        // The chosen Uri is resolved to a File; the variable is final so the
                        // dialog callback below can use it.
                        final File file = FileUtils.getFile(this, uri);
                        DialogUtil.showEditTextDialog(this, "请输入文件名", new DialogUtil.OnEditTextDialogConfirmBtnClick<String>(){
                            @Override
                            public void onClick(String alias) {
                                // An empty or null name stops the upload and shows a toast, so
                                // uploadFile always receives a non-empty alias.
                                if(alias != null && alias.length()>0) {
                                    uploadFile(alias, file);
                                } else {
                                    Toast.makeText(UserServiceStepDetailActivity.this, "文件名不可为空", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
                break;
        }
    }

    private void uploadFile(String fileAlias, File file) {
        showUploadFileProgress();
        Map<String, String> params = new HashMap<>();
        params.put("stepId", stepId.toString());
        params.put("fileAlias", fileAlias);
        // Sends the file together with stepId and the user's chosen name.
        HttpUtil.asyncUploadWithParamWithToken(Constants.URL_UPLOAD_STEP_SHARE, SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN"), params, file, new Callback() {
            @Override
            public void onResponse(Response response) throws IOException {
                hideUploadFileProgress();
                // The body is parsed whatever the HTTP status; a null or unsuccessful result gives
                // the operation-error toast, while only a transport failure in onFailure gives the
                // server-error toast.
                com.ralrovan.common.dto.View<UserServiceStepShareListItemView> result = JSONUtil.toUploadStepShareResponse(response.body().charStream());
                if (result != null && result.isSuccess()) {
                    UserServiceStepShareListItemView userServiceStepShareListItemView = result.getData();
                    Message msg = Message.obtain();
                    msg.obj = userServiceStepShareListItemView;
                    msg.what = MSG_UPLOAD_STEP_SHARE_SUCCESS;
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(MSG_UPLOAD_STEP_SHARE_FAILURE);
                }
            }

            @Override
            public void onFailure(Request req, IOException e) {
                hideUploadFileProgress();
                handler.sendEmptyMessage(MSG_SERVER_ERROR);
            }
        });
    }


}
