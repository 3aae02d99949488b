/*
 * Screen that collects a new group activity's name, time, address, description and members, then
 * posts them to the server. Tapping the time field opens a date picker whose callback chains into
 * a time picker, and the chosen values are written into the field. The add-member button opens a
 * selection dialog that reports back through onItemChecked, which refills memberIdSet and the
 * member list. The create button validates the form, shows a progress dialog and sends an async
 * POST with a token. The HTTP callback relays results to the Handler, which finishes with
 * RESULT_OK or shows a toast.
 */
package com.brarefen.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.group.dto.view.GroupMemberView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.adapter.GroupMemberListAdapter;
import com.brarefen.android.fragment.SelectGroupActivityMemberDialogFragment;
import com.brarefen.android.util.CollectionUtil;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.ListViewUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CreateActivityActivity extends AppCompatActivity
        implements SelectGroupActivityMemberDialogFragment.OnItemCheckedListener {

    private static final String TAG = "CreateActivityActivity";

    /**
     * IDs passed to showDialog and switched on in onCreateDialog; the date dialog's listener opens
     * the time dialog, so both IDs are used in one pick.
     */
    private static final int DATE_DIALOG_ID = 0;
    private static final int TIME_DIALOG_ID  = 1;
    /**
     * Current picker selection: seeded with the current time in onCreate, updated by the two
     * listeners, and used by onCreateDialog as the starting values. mMonth is zero-based, as
     * Calendar and DatePicker supply it.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;

    /**
     * Codes for Handler messages sent from the HTTP callback; only FAILURE carries extra data, the
     * server's message text in obj.
     */
    private static final int MSG_CREATE_ACTIVITY_SUCCESS = 1;
    private static final int MSG_CREATE_ACTIVITY_FAILURE = 2;
    private static final int MSG_SERVER_ERROR = 3;

    //参数
    private Integer groupId;

    //成员
    private EditText activityNameEt;
    private EditText activityTimeEt;
    private EditText activityAddressEt;
    private EditText activityDescEt;
    private ImageButton addMemberIb;
    private ListView activityMemberLv;
    private GroupMemberListAdapter memberListAdapter;
    /**
     * User IDs of the selected members. As a set it drops duplicates, it is replaced on each
     * non-empty selection, and it is joined into one string for the request.
     */
    private Set<Integer> memberIdSet;
    private Button createBtn;
    private ProgressDialog progressDialog;
    //设置DateDialog监听器
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    //表示选择的日期
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    //弹出选择时间的对话框
                    showDialog(TIME_DIALOG_ID);
                }
            };
    //设置TimeDialog监听器
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay,
                                      int minute) {
                    //表示选择的时间
                    mHour = hourOfDay;
                    mMinute = minute;

                    //更新显示控件内容
                    updateActivityTime();
                }
            };

    //更新文本框内容函数
    private void updateActivityTime() {
        // Builds "year-month-day hour:minute" with no zero padding, and the zero-based month needs
        // +1. Example: mMonth 0, mDay 5, mHour 9, mMinute 7 give month 1, day 5 and the time part
        // "9:7", not "09:07".
        activityTimeEt.setText(new StringBuilder()
                .append(mYear).append("-")
                .append(mMonth + 1).append("-")
                .append(mDay).append(" ")
                .append(mHour).append(":")
                .append(mMinute));


    }
    /**
     * Created during activity construction on the UI thread, so messages run where views can be
     * touched and finish() can be called. SUCCESS hands RESULT_OK and an empty intent back to the
     * caller.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.what == MSG_CREATE_ACTIVITY_SUCCESS){
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            else if(msg.what == MSG_CREATE_ACTIVITY_FAILURE) {
                String errMsg = (String) msg.obj;
                Toast.makeText(CreateActivityActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            }
            else if(msg.what == MSG_SERVER_ERROR){
                Toast.makeText(CreateActivityActivity.this,
                        R.string.error_server_error, Toast.LENGTH_SHORT).show();
            }
        }
    };
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_create_activity);

    //初始化成员
    memberIdSet = new HashSet<>();

    //获取传递参数
    Intent intent = getIntent();
    // 0 is the default when no groupId extra was passed, and it closes the screen. finish() does
    // not return early, so the rest of onCreate still runs.
    groupId = intent.getIntExtra("groupId", 0);
    if(groupId == 0) {
        finish();
    }

    //初始化控件成员
    activityNameEt = (EditText) findViewById(R.id.et_activity_name);
    activityTimeEt = (EditText) findViewById(R.id.et_activity_time);
    // The time is picked by tapping the field rather than typing. showDialog is the managed-dialog
    // API: onCreateDialog builds each dialog on its first use only, and later taps reuse that
    // dialog.
    activityTimeEt.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialog(DATE_DIALOG_ID);
        }
    });
    activityAddressEt = (EditText) findViewById(R.id.et_activity_address);
    activityDescEt = (EditText) findViewById(R.id.et_activity_desc);

    //添加成员按钮及点击事件
    addMemberIb = (ImageButton) findViewById(R.id.ib_add_member);
    addMemberIb.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog gets the prompt title and groupId. The selection comes back through
            // onItemChecked, which this activity implements as OnItemCheckedListener.
            SelectGroupActivityMemberDialogFragment dialog =
                    SelectGroupActivityMemberDialogFragment.newInstance(
                            "请选择活动成员", groupId
                    );
            dialog.show(getSupportFragmentManager(), "ItemPicker");
        }
    });
    //初始化ListView
    activityMemberLv = (ListView) findViewById(R.id.lv_activity_member);
    memberListAdapter = new GroupMemberListAdapter(this);
    activityMemberLv.setAdapter(memberListAdapter);

    //创建活动按钮及点击事件
    createBtn = (Button) findViewById(R.id.btn_create);
    createBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doCreateActivity();
        }
    });
    //获取并初始化当前日期
    Calendar calendar = Calendar.getInstance();
    // Seeds the picker fields with the current local date and time, so the first dialogs open at
    // now.
    mYear = calendar.get(Calendar.YEAR);
    mMonth = calendar.get(Calendar.MONTH);
    mDay = calendar.get(Calendar.DAY_OF_MONTH);
    mHour = calendar.get(Calendar.HOUR_OF_DAY);
    mMinute = calendar.get(Calendar.MINUTE);
}

    @Override
    protected Dialog onCreateDialog(int id) {
        // Unknown IDs return null. The date dialog starts at mYear/mMonth/mDay, and the time
        // dialog at mHour/mMinute in 24-hour view (last argument true).
        Dialog dialog = null;
        switch(id) {
            case DATE_DIALOG_ID:
                dialog = new DatePickerDialog(this, mDateSetListener,
                        mYear, mMonth, mDay);
                break;
            case TIME_DIALOG_ID:
                dialog = new TimePickerDialog(this, mTimeSetListener,
                        mHour, mMinute, true);
                break;
            default:
                break;
        }

        return dialog;
    }

    private void showProgress(){
        // The user can dismiss this with back or an outside touch. That only hides the dialog; the
        // request already sent keeps running and its result is still handled.
        progressDialog = ProgressDialog.show(this, null, "正在创建活动，请稍后");
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
    }

    private void hideProgress() {
        // The check lets hideProgress run when no dialog was ever shown, or when the user already
        // dismissed it.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void doCreateActivity() {
        if(!validateCreateActivityForm()) {
            return;
        }
        // All values go as strings; the time is sent exactly as updateActivityTime wrote it, e.g.
        // "...-1-5 9:7".
        Map<String, String> params = new HashMap<>();
        params.put("groupId", groupId.toString());
        params.put("activityName", activityNameEt.getText().toString());
        params.put("activityTime", activityTimeEt.getText().toString());
        params.put("activityAddress", activityAddressEt.getText().toString());
        params.put("activityDesc", activityDescEt.getText().toString());
        // The member set becomes one string with "," passed as separator. HashSet iteration order
        // is not defined, so IDs 3 and 8 may go as "3,8" or "8,3".
        String memberIdStringList = CollectionUtil.setToString(memberIdSet, ",");
        params.put("memberIdList", memberIdStringList);

        showProgress();

        // The access token is read from shared preferences under SP_KEY_ACCESS_TOKEN and sent with
        // the params. The callback below handles the result.
        HttpUtil.asyncPostWithToken(Constants.URL_CREATE_ACTIVITY,
                SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN"),
                params,
                new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        hideProgress();
                        // Any network or I/O failure is shown only as the generic server-error
                        // toast.
                        handler.sendEmptyMessage(MSG_SERVER_ERROR);
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        hideProgress();
                        //解析JSON
                        com.ralrovan.common.dto.View<Boolean> result = JSONUtil.toCreateActivityResponse(
                                response.body().charStream());

                        // Three outcomes: a null parse result is a server error; isSuccess false
                        // is a server-side failure whose message is shown; otherwise data decides.
                        if(result == null) {
                            // 响应无法解析
                            handler.sendEmptyMessage(MSG_SERVER_ERROR);
                        }
                        else if(result.isSuccess() != true) {
                            // Message.obtain takes a pooled message; obj carries the server text
                            // the Handler shows in a toast.
                            Message message = Message.obtain();
                            message.obj = result.getMsg();
                            message.what = MSG_CREATE_ACTIVITY_FAILURE;
                            handler.sendMessage(message);
                        }
                        else {
                            Boolean success = result.getData();

                            // A successful envelope whose data is false still counts as failure
                            // and shows the server's message, not the generic error.
                            if (success == true) {
                                handler.sendEmptyMessage(MSG_CREATE_ACTIVITY_SUCCESS);
                            } else {
                                Message message = Message.obtain();
                                message.obj = result.getMsg();
                                message.what = MSG_CREATE_ACTIVITY_FAILURE;
                                handler.sendMessage(message);
                            }
                        }

                    }
                }
        );
    }

    private boolean validateCreateActivityForm() {
        // Fields are checked in order and only the first problem is toasted. The result is true
        // only when all four texts are non-empty and at least one member is selected.
        boolean valid = false;

        String activityName = activityNameEt.getText().toString();
        String activityTime = activityTimeEt.getText().toString();
        String activityAddress = activityAddressEt.getText().toString();
        String activityDesc = activityDescEt.getText().toString();


        if(TextUtils.isEmpty(activityName)) {
            Toast.makeText(this, "活动名称不可为空", Toast.LENGTH_SHORT).show();
        }
        else if(TextUtils.isEmpty(activityTime)) {
            Toast.makeText(this, "活动时间不可为空", Toast.LENGTH_SHORT).show();
        }
        else if(TextUtils.isEmpty(activityAddress)) {
            Toast.makeText(this, "活动地址不可为空", Toast.LENGTH_SHORT).show();
        }
        else if(TextUtils.isEmpty(activityDesc)) {
            Toast.makeText(this, "活动描述不可为空", Toast.LENGTH_SHORT).show();
        }
        else if(memberIdSet == null || memberIdSet.size() == 0) {
            Toast.makeText(this, "还未添加活动成员", Toast.LENGTH_SHORT).show();
        }
        else {
            valid = true;
        }

        return valid;
    }

    @Override
    public void onItemChecked(SelectGroupActivityMemberDialogFragment fragment,
                              List<GroupMemberView> checkedMemberList) {
        // A null or empty selection is ignored and keeps the previous members. Otherwise the IDs
        // and the list are replaced, not merged with the old ones.
        if(checkedMemberList != null && checkedMemberList.size() > 0) {
            memberIdSet.clear();
            for (GroupMemberView view : checkedMemberList) {
                memberIdSet.add(view.getUserId());
            }
            memberListAdapter.initData(checkedMemberList);
            // Recomputes the list view's height from its items after the adapter data changes.
            ListViewUtil.setListViewHeightBasedOnItems(activityMemberLv);
        }
    }
}
