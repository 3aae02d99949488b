/*
 * Shows the user's blog subjects in a list and returns the tapped one to the caller as an activity
 * result; an action-bar item creates a new subject. onCreate attaches the adapter and calls
 * doListUserBlogSubject. createNewSubject posts a new name, and on success the handler runs the
 * same listing again so the new subject appears. Both requests carry the stored access token, and
 * their OkHttp callbacks hand outcomes to the main-thread handler as message codes, with error
 * text in Message.obj. Each request has its own progress dialog in a separate field, and the
 * callback hides it on any response or failure.
 */
package com.brarefen.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.quanzi.dto.view.BlogSubjectView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.adapter.BlogSubjectListAdapter;
import com.brarefen.android.util.ActionbarMenuHelper;
import com.brarefen.android.util.DialogUtil;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectBlogSubjectActivity extends AppCompatActivity {

    private static final int MSG_LIST_ALL_BLOG_SUBJECT_SUCCESS = 0;
    private static final int MSG_LIST_ALL_BLOG_SUBJECT_FAILURE = 1;
    private static final int MSG_CREATE_BLOG_SUBJECT_SUCCESS = 2;
    private static final int MSG_CREATE_BLOG_SUBJECT_FAILURE = 3;
    private static final int MSG_SERVER_ERROR = 4;
    //主标题列表
    private ListView subjectLv;
    //主标题列表适配器
    private BlogSubjectListAdapter subjectListAdapter;
    //等待框
    private ProgressDialog progressDialog;
    //创建主标题等待框
    private ProgressDialog createSubjectProgressDialog;
    /**
     * Bound to the main thread on which the activity is constructed. Every list refresh, toast and
     * reload that follows a request happens here, not in the callbacks.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_LIST_ALL_BLOG_SUBJECT_SUCCESS) {
                List<BlogSubjectView> blogSubjectViewList = (List<BlogSubjectView>) msg.obj;
                // Passes the freshly fetched list to the adapter that backs subjectLv.
                subjectListAdapter.initData(blogSubjectViewList);
            } else if(msg.what == MSG_LIST_ALL_BLOG_SUBJECT_FAILURE) {
                // obj holds the server's message, or null when the body did not parse into a
                // result.
                String errMsg = (String) msg.obj;
                //提示获取blog主标题列表失败
                Toast.makeText(SelectBlogSubjectActivity.this,
                        errMsg,
                        Toast.LENGTH_SHORT).show();
            } else if(msg.what == MSG_CREATE_BLOG_SUBJECT_SUCCESS) {
                //重新加载数据
                doListUserBlogSubject();
            } else if(msg.what == MSG_CREATE_BLOG_SUBJECT_FAILURE) {
                String errMsg = (String) msg.obj;
                //提示创建主标题失败
                Toast.makeText(SelectBlogSubjectActivity.this,
                        errMsg,
                        Toast.LENGTH_SHORT).show();
            } else if(msg.what == MSG_SERVER_ERROR) {
                //提示服务器错误
                Toast.makeText(SelectBlogSubjectActivity.this,
                        R.string.error_server_error,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_blog_subject);

        //初始化主题列表
        subjectLv = (ListView) findViewById(R.id.listview);
        subjectListAdapter = new BlogSubjectListAdapter(this);
        subjectLv.setAdapter(subjectListAdapter);
        //listview点击事件
        subjectLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped item is read from the adapter by position. Its id and name go back to
                // the caller under the keys subjectId and subjectName with RESULT_OK, and then the
                // screen closes.
                BlogSubjectView curBlogSubject = (BlogSubjectView) parent.getAdapter().getItem(position);
                Integer selectedSubjectId = curBlogSubject.getSubjectId();
                String selectedSubjectName = curBlogSubject.getSubjectName();

                Intent intent = new Intent();
                intent.putExtra("subjectId", selectedSubjectId);
                intent.putExtra("subjectName", selectedSubjectName);
                setResult(RESULT_OK, intent);

                finish();
            }
        });

        //向服务器请求用户blog主标题
        doListUserBlogSubject();

        ActionbarMenuHelper.forceShowOverflowMenu(this);
    }

    /**
     * 显示加载数据框
     */
    private void showProgress() {
        // Back or an outside touch can dismiss the dialog, while the request keeps running.
        progressDialog = ProgressDialog.show(this, null, "正在加载数据，请稍后");
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * 隐藏加载数据框
     */
    private void hideProgress() {
        // The guard leaves alone a dialog that was never shown or is already dismissed.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Kept apart from progressDialog, so the create dialog and the reload dialog that follows a
     * successful create do not overwrite each other's reference.
     */
    private void showCreateSubjectProgress() {
        createSubjectProgressDialog = ProgressDialog.show(this, null, "正在创建主标题，请稍后");
        createSubjectProgressDialog.setCancelable(true);
        createSubjectProgressDialog.setCanceledOnTouchOutside(true);
    }

    private void hideCreateSubjectProgress() {
        if(createSubjectProgressDialog != null && createSubjectProgressDialog.isShowing()) {
            createSubjectProgressDialog.dismiss();
        }
    }

    /**
     * Fetches the user's subjects with the stored access token. It is called from onCreate and
     * again after each successful create.
     */
    private void doListUserBlogSubject() {
        showProgress();

        HttpUtil.asyncGetWithToken(Constants.URL_LIST_ALL_BLOG_SUBJECT,
                SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN"),
                new Callback() {
                    @Override
                    public void onResponse(Response response) throws IOException {
                        hideProgress();
                        if (response.isSuccessful()) {
                            // Only a 2xx body is parsed. A non-null result with its success flag
                            // set carries the subject list in its data.
                            com.ralrovan.common.dto.View<List<BlogSubjectView>> result = JSONUtil.toListAllBlogSubjectResponse(response.body().charStream());
                            if(result != null && result.isSuccess()) {
                                //请求成功
                                List<BlogSubjectView> blogSubjectViewList = result.getData();

                                //填充数据
                                Message msg = Message.obtain();
                                msg.what = MSG_LIST_ALL_BLOG_SUBJECT_SUCCESS;
                                msg.obj = blogSubjectViewList;
                                handler.sendMessage(msg);
                            } else {
                                Message msg = Message.obtain();
                                msg.what = MSG_LIST_ALL_BLOG_SUBJECT_FAILURE;
                                // When parsing gives no result, obj stays null.
                                msg.obj = result != null ? result.getMsg() : null;
                                handler.sendMessage(msg);
                            }
                        } else {
                            // A non-2xx body is never read, so it is closed before the server
                            // error is reported.
                            response.body().close();
                            handler.sendEmptyMessage(MSG_SERVER_ERROR);
                        }
                    }

                    @Override
                    public void onFailure(Request request, IOException e) {
                        hideProgress();
                        handler.sendEmptyMessage(MSG_SERVER_ERROR);
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_blog_subject, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // The add item opens a text-entry dialog whose confirm callback passes the typed name to
        // createNewSubject. Returning true marks the item handled without calling the superclass.
        if (id == R.id.action_add) {
            DialogUtil.showEditTextDialog(this, "新建主标题", new DialogUtil.OnEditTextDialogConfirmBtnClick<String>() {
                @Override
                public void onClick(String subjectName) {
                    createNewSubject(subjectName);
                }
            });
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * 创建新的主标题
     */
    private void createNewSubject(String subjectName) {
        // The subject name is the only param; the user is represented by the access token sent
        // with it.
        Map<String, String> params = new HashMap<String, String>();
        params.put("subjectName", subjectName);
        
        showCreateSubjectProgress();

        HttpUtil.asyncPostWithToken(Constants.URL_CREATE_BLOG_SUBJECT,
                SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN"),
                params, new Callback() {
                    @Override
                    public void onResponse(Response response) throws IOException {
                        hideCreateSubjectProgress();
                        
                        // The body is parsed whatever the HTTP status. A non-null result with its
                        // success flag set leads to a reload, and anything else to a failure toast
                        // carrying the server's message.
                        com.ralrovan.common.dto.View<BlogSubjectView> result = JSONUtil.toCreateNewSubjectResponse(response.body().charStream());

                        if(result != null && result.isSuccess()) {
                            //请求成功
                            handler.sendEmptyMessage(MSG_CREATE_BLOG_SUBJECT_SUCCESS);
                        } else {
                            //提示创建主标题失败
                            Message message = Message.obtain();
                            message.obj = result != null ? result.getMsg() : null;
                            message.what = MSG_CREATE_BLOG_SUBJECT_FAILURE;
                            handler.sendMessage(message);
                        }
                    }

                    @Override
                    public void onFailure(Request request, IOException e) {
                        // A network failure closes the create dialog and shows the generic
                        // server-error toast, with no reload.
                        hideCreateSubjectProgress();
                        
                        handler.sendEmptyMessage(MSG_SERVER_ERROR);
                    }
                });
    }
}
