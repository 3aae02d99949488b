/*
 * Shows one user service (name, description, category, teacher, student, group chat and a list of
 * steps) fetched from the server by the service id passed in the launching Intent. Both network
 * calls run on OkHttp callback threads and report back only by sending message codes to the
 * main-thread handler, which fills the views or shows toasts. When the current user is the
 * service's teacher and taps a step that has no start time or period yet, a date picker, then a
 * time picker, then a minutes dialog collect values into one StepDateTime. doSetStepTime then
 * posts them, and on success the whole detail is reloaded so the list shows the new times.
 */
package com.brarefen.android.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.service.dto.view.UserServiceDetailView;
import com.ralrovan.api.service.dto.view.UserServiceStepListItemView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.adapter.UserServiceStepListAdapter;
import com.brarefen.android.fragment.DatePickerFragment;
import com.brarefen.android.fragment.TimePickerFragment;
import com.brarefen.android.util.DialogUtil;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.ImageLoaderUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.ListViewUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserServiceDetailActivity extends AppCompatActivity {

    /**
     * Message codes for handleMessage: 0 to 2 come from loading the detail, 3 to 5 from updating a
     * step's time.
     */
    private static final int MSG_LOAD_USER_SERVICE_DETAIL_SUCCESS = 0;

    private static final int MSG_LOAD_USER_SERVICE_DETAIL_FAILURE = 1;

    private static final int MSG_SERVER_ERROR = 2;

    private static final int MSG_UPDATE_SERVICE_STEP_TIME_SUCCESS = 3;

    private static final int MSG_UPDATE_SERVICE_STEP_TIME_FAILURE = 4;

    private static final int MSG_UPDATE_SERVICE_STEP_TIME_ERROR = 5;

    /**
     * Created afresh by each showProgress call; hideProgress only dismisses the latest one.
     */
    private ProgressDialog progressDialog;

    /**
     * Set once in onCreate and reused on every reload after a step update.
     */
    private Integer userServiceId;

    private TextView serviceNameTv;

    private TextView serviceCreateTimeTv;

    private TextView serviceDescTv;

    private TextView serviceCategoryTv;

    private ImageView teacherHeadIv;

    private TextView teacherNameTv;

    private TextView teacherExtraTv;

    private ImageView studentHeadIv;

    private TextView studentNameTv;

    private TextView studentExtraTv;

    private TextView groupNameTv;

    private ListView stepListView;

    /**
     * Stays null until the first successful load; the step click listener does nothing while it is
     * null.
     */
    private UserServiceDetailView userServiceDetailView;

    private UserServiceStepListAdapter userServiceStepListAdapter;

    private View groupView;

    /**
     * Filled only by a successful load, so a tap on the group row before then sends whatever value
     * it holds at that moment.
     */
    private Integer groupId;

    /**
     * Kept as fields so fragmentDismiss can close the pickers after the update request finishes.
     */
    private DialogFragment dateFragment;

    private DialogFragment timeFragment;

    /**
     * Built during activity construction on the main thread, so handleMessage runs there even
     * though the messages are sent from OkHttp background callbacks; that makes it the only place
     * views are touched.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // On success the payload in msg.obj is stored in the field before the views are
            // filled, so later step clicks can read the teacher id from it.
            if (msg.what == MSG_LOAD_USER_SERVICE_DETAIL_SUCCESS) {
                userServiceDetailView = (UserServiceDetailView) msg.obj;

                String createTime = userServiceDetailView.getCreateTime();
                String serviceName = userServiceDetailView.getServiceName();
                String teacherUserName = userServiceDetailView.getTeacherUserName();
                String categoryName = userServiceDetailView.getServiceCategoryName();
                String teacherUserCountryName = userServiceDetailView.getTeacherUserCountryName();
                String serviceDesc = userServiceDetailView.getServiceDesc();
                String teacherUserHeadUrl = userServiceDetailView.getTeacherUserHead();
                String groupName = userServiceDetailView.getGroupName();
                groupId = userServiceDetailView.getGroupId();
                String studentUserName = userServiceDetailView.getStudentName();
                String studentUserHead = userServiceDetailView.getStudentUserHead();
                String studentUserCountryName = userServiceDetailView.getStudentUserCountryName();

                serviceNameTv.setText(serviceName);
                serviceDescTv.setText(serviceDesc);
                serviceCreateTimeTv.setText("发布于" + createTime);
                serviceCategoryTv.setText("分类:" + categoryName);
                teacherNameTv.setText(teacherUserName);
                teacherExtraTv.setText(teacherUserCountryName);
                groupNameTv.setText(groupName);
                // A missing head URL shows the bundled default_head image instead of starting an
                // image load.
                if (teacherUserHeadUrl != null){
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.displayImage(teacherUserHeadUrl,teacherHeadIv, ImageLoaderUtil.getDisplayImageOptions());
                }else{
                    teacherHeadIv.setImageResource(R.drawable.default_head);
                }

                if (studentUserHead != null){
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.displayImage(studentUserHead,studentHeadIv, ImageLoaderUtil.getDisplayImageOptions());
                }else{
                    studentHeadIv.setImageResource(R.drawable.default_head);
                }
                studentNameTv.setText(studentUserName);
                studentExtraTv.setText(studentUserCountryName);

                // initData is called before ListViewUtil, so the height call works on the new step
                // list.
                List<UserServiceStepListItemView> stepList = userServiceDetailView.getStepList();
                userServiceStepListAdapter.initData(stepList);
                ListViewUtil.setListViewHeightBasedOnItems(stepListView);

            }else if (msg.what == MSG_LOAD_USER_SERVICE_DETAIL_FAILURE) {
                Toast.makeText(UserServiceDetailActivity.this, R.string.error_load_error, Toast.LENGTH_SHORT).show();
            }else if (msg.what == MSG_SERVER_ERROR) {
                Toast.makeText(UserServiceDetailActivity.this, R.string.error_server_error, Toast.LENGTH_SHORT).show();
            }else if (msg.what == MSG_UPDATE_SERVICE_STEP_TIME_SUCCESS) {
                fragmentDismiss();
                loadUserServiceDetail(userServiceId);
            }else if (msg.what == MSG_UPDATE_SERVICE_STEP_TIME_FAILURE) {
                fragmentDismiss();
            }else if (msg.what == MSG_UPDATE_SERVICE_STEP_TIME_ERROR) {
                fragmentDismiss();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_service_detail);



        // The Intent must carry an int extra "userServiceId"; -1 is the default used when it is
        // absent.
        Intent intent = getIntent();
        //服务id
        userServiceId = intent.getIntExtra("userServiceId",-1);
        // finish() only asks for the screen to close; the rest of onCreate still runs.
        if (userServiceId == -1) finish();

        serviceNameTv = (TextView) findViewById(R.id.tv_service_name);
        serviceCreateTimeTv = (TextView) findViewById(R.id.tv_create_time);
        serviceDescTv = (TextView) findViewById(R.id.tv_service_desc);
        serviceCategoryTv = (TextView) findViewById(R.id.tv_service_category);
        teacherHeadIv = (ImageView) findViewById(R.id.iv_teacher_head);
        teacherNameTv = (TextView) findViewById(R.id.tv_teacher_name);
        teacherExtraTv = (TextView) findViewById(R.id.tv_teacher_extra);
        studentHeadIv = (ImageView) findViewById(R.id.iv_student_head);
        studentNameTv = (TextView) findViewById(R.id.tv_student_name);
        studentExtraTv = (TextView) findViewById(R.id.tv_student_extra);
        stepListView = (ListView) findViewById(R.id.lv_step_list);
        groupNameTv = (TextView) findViewById(R.id.tv_group_name);
        // Tapping the group row opens GroupChatActivity with the group id from the last loaded
        // detail.
        groupView = findViewById(R.id.gruop_view);
        groupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserServiceDetailActivity.this, GroupChatActivity.class);
                intent.putExtra("groupId",groupId);
                startActivity(intent);
            }
        });
        // The adapter starts empty and gets its rows from handleMessage after the load.
        userServiceStepListAdapter = new UserServiceStepListAdapter(this);
        stepListView.setAdapter(userServiceStepListAdapter);
        //服务阶段列表
        stepListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's item comes from the adapter, so position maps straight to a
                // step.
                final UserServiceStepListItemView step = (UserServiceStepListItemView) stepListView.getItemAtPosition(position);
                // The logged-in user id is read from SharedPreferences on each click and compared
                // with the teacher id from the loaded detail.
                Integer curUserId = SharedPreferencesUtil.getInt(UserServiceDetailActivity.this, "SP_KEY_USER_ID");
                if (curUserId != null && userServiceDetailView != null){
                    Integer teacherUserId = userServiceDetailView.getTeacherUserId();
                    // A step needs both a period and a start time to count as scheduled; if either
                    // is null and the user is the teacher, the three-dialog chain starts,
                    // otherwise the step detail screen opens.
                    if (step.getStepPeriod() == null || step.getStepTime() == null) {
                        //阶段没有设置花费时间
                        if (teacherUserId != null && teacherUserId.equals(curUserId)) {
                            //老师设置阶段开始时间和花费时间
                            Toast.makeText(UserServiceDetailActivity.this, "请设置时间", Toast.LENGTH_SHORT).show();
                            // Declared final so the nested date and time listeners can share it;
                            // each listener fills its own fields before the next dialog opens.
                            final StepDateTime stepDateTime = new StepDateTime();
                            DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    // DatePicker months start at 0, so picking March gives 2 and
                                    // month is stored as 3.
                                    int month = monthOfYear + 1;
                                    stepDateTime.year = year;
                                    stepDateTime.month = month;
                                    stepDateTime.day = dayOfMonth;
                                    TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                            Toast.makeText(UserServiceDetailActivity.this, hourOfDay + ":" + minute, Toast.LENGTH_SHORT).show();
                                            stepDateTime.hour = hourOfDay;
                                            stepDateTime.minute = minute;

                                            // The third dialog asks for the expected duration in
                                            // minutes; only its confirm button sends the request.
                                            DialogUtil.showSetStepPeriodEditTextDialog(UserServiceDetailActivity.this,
                                                    "预计花费时间(分钟)",
                                                    new DialogUtil.OnEditTextDialogConfirmBtnClick<String>() {

                                                        @Override
                                                        public void onClick(String data) {
                                                            // The text must parse as a whole number; a value
                                                            // like "90" is sent as period 90.
                                                            int period = Integer.parseInt(data);
                                                            doSetStepTime(step.getStepId(), stepDateTime, period);
                                                        }
                                                    });
                                        }
                                    };
                                    // The time picker is created only after a date is chosen, so
                                    // timeFragment is replaced on each new edit.
                                    timeFragment = new TimePickerFragment(onTimeSetListener);
                                    timeFragment.show(getSupportFragmentManager(), "Step Period Set");
                                }
                            };
                            dateFragment = new DatePickerFragment(onDateSetListener);
                            dateFragment.show(getSupportFragmentManager(), "Step Start Date Set");
                        } else {
                            //进入阶段详情页
                            Integer stepId = step.getStepId();
                            Intent intent = new Intent(UserServiceDetailActivity.this, UserServiceStepDetailActivity.class);
                            intent.putExtra("stepId", stepId);
                            startActivity(intent);
                        }
                    } else {
                        //进入阶段详情页
                        Integer stepId = step.getStepId();
                        Intent intent = new Intent(UserServiceDetailActivity.this, UserServiceStepDetailActivity.class);
                        intent.putExtra("stepId", stepId);
                        startActivity(intent);
                    }
                }
            }
        });

        // First load; later loads happen only after a successful step update.
        loadUserServiceDetail(userServiceId);
    }

    /**
     * Either fragment may still be null if no edit has started, hence the checks.
     */
    private void fragmentDismiss() {
        if (timeFragment != null) timeFragment.dismiss();
        if (dateFragment != null) dateFragment.dismiss();
    }

    /**
     * Sends the chosen start time and period for one step; the result comes back only as message
     * codes 3 to 5.
     */
    private void doSetStepTime(Integer stepId, StepDateTime stepDateTime, int period){
        // Pads each part below 10 with a leading zero to give yyyy-MM-dd HH:mm, so month 3, hour
        // 9, minute 5 become "03", "09" and "05".
        String dateTimeStr = stepDateTime.year + "-"
                + (stepDateTime.month < 10 ? "0" + stepDateTime.month :  "" + stepDateTime.month) + "-"
                + (stepDateTime.day < 10 ? "0" + stepDateTime.day :  "" + stepDateTime.day) + " "
                + (stepDateTime.hour < 10 ? "0" + stepDateTime.hour :  "" + stepDateTime.hour) + ":"
                + (stepDateTime.minute < 10 ? "0" + stepDateTime.minute :  "" + stepDateTime.minute);
        // All three values are sent as strings, with stepId and period converted by
        // String.valueOf.
        Map<String,String> params = new HashMap<String,String>();
        params.put("stepId",String.valueOf(stepId));
        params.put("startTime",dateTimeStr);
        params.put("period",String.valueOf(period));
        // The access token stored under "SP_KEY_ACCESS_TOKEN" is sent with the request for the
        // server to authorise it.
        HttpUtil.asyncPostWithToken(Constants.URL_UPDATE_SERVICE_STEP_TIME,
                SharedPreferencesUtil.getString(UserServiceDetailActivity.this,"SP_KEY_ACCESS_TOKEN"),
                params, new com.squareup.okhttp.Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        hideProgress();
                        handler.sendEmptyMessage(MSG_UPDATE_SERVICE_STEP_TIME_ERROR);
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        // Only an HTTP success body is parsed; a null or unsuccessful result maps
                        // to the error code, while a success whose data is false maps to the
                        // failure code.
                        if (response.isSuccessful()) {
                            com.ralrovan.common.dto.View<Boolean> result = JSONUtil.toUpdateServiceStepTimeResponse(
                                    response.body().charStream());
                            if (result != null && result.isSuccess()) {
                                Boolean done = result.getData();
                                // The Boolean data is unboxed here, and only true triggers the
                                // reload.
                                if (done == true){
                                    handler.sendEmptyMessage(MSG_UPDATE_SERVICE_STEP_TIME_SUCCESS);
                                }else{
                                    handler.sendEmptyMessage(MSG_UPDATE_SERVICE_STEP_TIME_FAILURE);
                                }
                            }else{
                                handler.sendEmptyMessage(MSG_UPDATE_SERVICE_STEP_TIME_ERROR);
                            }
                        }else{
                            // The body of a failed response is closed so its connection is
                            // released, since it is never read.
                            response.body().close();
                            handler.sendEmptyMessage(MSG_UPDATE_SERVICE_STEP_TIME_ERROR);
                        }
                    }
                });
    }


    /**
     * Cancelable by back press or an outside touch; this only hides the dialog while the request
     * keeps running.
     */
    private void showProgress() {
        progressDialog = ProgressDialog.show(this, null, "正在加载数据，请稍后");
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Guarded so a call when no dialog was shown, or one already closed, does nothing.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows the progress dialog, then fetches the detail with the id as a query parameter; every
     * outcome hides the dialog and sends one message code.
     */
    private void loadUserServiceDetail(Integer userServiceId){
        this.showProgress();
        // The id is appended as "?userServiceId=" plus its value, so the base URL constant must
        // carry no query string of its own.
        HttpUtil.asyncGetWithToken(Constants.URL_LOAD_USER_SERVICE_DETAIL + "?userServiceId="
                + userServiceId, SharedPreferencesUtil.getString(UserServiceDetailActivity.this,"SP_KEY_ACCESS_TOKEN"),
                new com.squareup.okhttp.Callback() {

                    @Override
                    public void onFailure(Request request, IOException e) {
                        hideProgress();
                        handler.sendEmptyMessage(MSG_SERVER_ERROR);
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        // The progress dialog is hidden before the body is parsed, so it closes
                        // whatever the result.
                        hideProgress();
                        if (response.isSuccessful()){
                            com.ralrovan.common.dto.View<UserServiceDetailView> result = JSONUtil.toLoadUserServiceDetailResponse(
                                    response.body().charStream());
                            if (result != null && result.isSuccess()) {
                                UserServiceDetailView userServiceDetailView = result.getData();
                                // Message.obtain reuses a pooled Message; the parsed view rides in
                                // obj for handleMessage to cast back.
                                Message msg = Message.obtain();
                                msg.what = MSG_LOAD_USER_SERVICE_DETAIL_SUCCESS;
                                msg.obj = userServiceDetailView;
                                handler.sendMessage(msg);
                            }else{
                                handler.sendEmptyMessage(MSG_LOAD_USER_SERVICE_DETAIL_FAILURE);
                            }

                        }else{
                            // As in doSetStepTime, an unread error body is closed before the
                            // server-error toast is requested.
                            response.body().close();
                            handler.sendEmptyMessage(MSG_SERVER_ERROR);
                        }
                    }
                });
    }

    /**
     * A mutable holder that gathers the picked values across the dialog callbacks; month is 1 to
     * 12 and hour 0 to 23 by the time doSetStepTime formats them.
     */
    class StepDateTime{
        public int year;

        public int month;

        public int day;

        public int hour;

        public int minute;
    }
}
