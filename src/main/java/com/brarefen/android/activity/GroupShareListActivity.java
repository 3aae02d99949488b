/*
 * Lists the files shared in one group as a paged pull-to-refresh list, downloads a tapped file
 * into the public Downloads directory and uploads a local file to the group. Listing works page by
 * page: doListGroupShare records curPage, sends an authorised GET and posts the result to handler,
 * which replaces or appends adapter data. A tap queues a DownloadManager request only when the
 * item's file name resolves inside Downloads. The upload menu item opens a file chooser,
 * onActivityResult asks for a name in a dialog, and doUploadShare sends the file; on success
 * handler shows a toast and reloads page 1.
 */
package com.brarefen.android.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.group.dto.view.GroupShareListItemView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.adapter.GroupShareListAdapter;
import com.brarefen.android.util.ActionbarMenuHelper;
import com.brarefen.android.util.DialogUtil;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupShareListActivity extends AppCompatActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {

    private static final String TAG = "GroupShareListActivity";

    /**
     * Codes that the list and upload callbacks send to handler; only list success carries data in
     * obj.
     */
    private static final int MSG_LIST_GROUP_SHARE_SUCCESS = 1;
    private static final int MSG_LIST_GROUP_SHARE_FAILURE = 2;
    private static final int MSG_UPLOAD_FILE_SUCCESS = 3;
    private static final int MSG_UPLOAD_FILE_FAILURE = 4;
    private static final int MSG_SERVER_ERROR = 5;
    /**
     * Matched in onActivityResult to recognise the file chooser's result.
     */
    private static final int REQUEST_CODE_CHOOSE_FILE = 1;

    private ProgressDialog progressDialog;

    /**
     * Kept apart from progressDialog so that list loading and uploading each dismiss only their
     * own dialog.
     */
    private ProgressDialog uploadProgressDialog;

    private Integer groupId;
    private PullToRefreshListView pullToRefreshListView;
    private GroupShareListAdapter groupShareListAdapter;

    /**
     * Set by doListGroupShare before the request goes out, so handler reads the page last
     * requested.
     */
    private Integer curPage;

    /**
     * Bound to the thread that builds the activity, so UI updates happen there while the OkHttp
     * callbacks only post messages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_LIST_GROUP_SHARE_SUCCESS) {
                pullToRefreshListView.onRefreshComplete();

                List<GroupShareListItemView> shareList = (List<GroupShareListItemView>)msg.obj;

                // Page 1 replaces the list and any higher page is appended below the items already
                // shown.
                if (GroupShareListActivity.this.curPage == 1) {
                    groupShareListAdapter.initData(shareList);
                } else {
                    groupShareListAdapter.appendData(shareList);
                }
            } else if (msg.what == MSG_LIST_GROUP_SHARE_FAILURE) {
                pullToRefreshListView.onRefreshComplete();
            } else if (msg.what == MSG_UPLOAD_FILE_SUCCESS) {
                Toast.makeText(GroupShareListActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                // Reloading page 1 brings in the new upload and also resets curPage to 1.
                doListGroupShare(groupId, 1);
            } else if (msg.what == MSG_UPLOAD_FILE_FAILURE) {
                // upload file fail, do nothing
            } else if (msg.what == MSG_SERVER_ERROR) {
                // Network failures of both listing and uploading arrive here, and this only stops
                // the refresh animation.
                pullToRefreshListView.onRefreshComplete();
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_share_list);

        groupId = this.getIntent().getIntExtra("groupId", 0);

        if (groupId == 0) {
            this.finish();
        }

        pullToRefreshListView = (PullToRefreshListView)findViewById(R.id.list_view);
        pullToRefreshListView.setOnRefreshListener(this);
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        final ListView actualListView = pullToRefreshListView.getRefreshableView();
        groupShareListAdapter = new GroupShareListAdapter(this);
        actualListView.setAdapter(groupShareListAdapter);

        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GroupShareListItemView item = (GroupShareListItemView)actualListView.getItemAtPosition(position);
                // Items with no path, or whose name would resolve outside Downloads, ignore the
                // tap without any message.
                if (item.getShareFilePath() != null && isInsideDownloadDir(item.getShareFileName())) {
                    DownloadManager downloadManager = (DownloadManager)GroupShareListActivity.this.getSystemService(DOWNLOAD_SERVICE);
                    String url = item.getShareFilePath();
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    // The file is saved under the item's own name in the public Downloads
                    // directory, and DownloadManager runs the transfer in the background.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, item.getShareFileName());
                    downloadManager.enqueue(request);
                    Toast.makeText(GroupShareListActivity.this, "正在下载，保存至 /Download/" + item.getShareFileName(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        doListGroupShare(groupId, 1);

        ActionbarMenuHelper.forceShowOverflowMenu(this);
    }

    /**
     * Resolves the name against Downloads with canonical paths, which collapse ".." segments. For
     * example, "report.pdf" becomes ".../Download/report.pdf", which starts with the base plus a
     * separator, so it passes, while "../x" resolves to the parent directory and fails. Appending
     * the separator stops a sibling such as ".../Download2" from matching by prefix, and "."
     * resolves to the base itself, which also fails.
     */
    private static boolean isInsideDownloadDir(String fileName) {
        if (fileName == null) {
            return false;
        }
        File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = new File(base, fileName).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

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

    private void showUploadProgress() {
        uploadProgressDialog = ProgressDialog.show(this, null, "正在上传文件，请稍后");
        uploadProgressDialog.setCancelable(true);
        uploadProgressDialog.setCanceledOnTouchOutside(true);
    }

    private void hideUploadProgress() {
        if (uploadProgressDialog != null && uploadProgressDialog.isShowing()) {
            uploadProgressDialog.dismiss();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        if (groupId != null) {
            doListGroupShare(groupId, 1);
        } else {
            pullToRefreshListView.onRefreshComplete();
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Requests the page after the last one asked for, for example page 4 when curPage is 3.
        if (curPage != null) {
            doListGroupShare(groupId, curPage + 1);
        } else {
            pullToRefreshListView.onRefreshComplete();
        }
    }

    private void doListGroupShare(final Integer groupId, final Integer page) {
        showProgress();

        curPage = page;

        StringBuffer sb = new StringBuffer(Constants.URL_LIST_GROUP_SHARE);
        // For groupId 7 and page 1 this appends "?groupId=7&page=1" to the share list URL.
        sb.append("?").append("groupId=").append(groupId).append("&").append("page=").append(page);
        String url = sb.toString();

        HttpUtil.asyncGetWithToken(url, SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN"), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                hideProgress();
                handler.sendEmptyMessage(MSG_SERVER_ERROR);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                hideProgress();
                if (response.isSuccessful()) {
                    // The response wrapper is fully qualified because android.view.View is
                    // imported for the click listener.
                    com.ralrovan.common.dto.View<List<GroupShareListItemView>> result = JSONUtil.toListGroupShareResponse(response.body().charStream());
                    if (result != null && result.isSuccess()) {
                        List<GroupShareListItemView> shareList = result.getData();
                        Message message = Message.obtain();
                        message.obj = shareList;
                        message.what = MSG_LIST_GROUP_SHARE_SUCCESS;
                        handler.sendMessage(message);
                    } else {
                        handler.sendEmptyMessage(MSG_LIST_GROUP_SHARE_FAILURE);
                    }
                } else {
                    // The body is closed here because it is never read on a non-success status.
                    response.body().close();
                    handler.sendEmptyMessage(MSG_SERVER_ERROR);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.group_share_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // Only the upload item is handled here, and every other item falls through to the
        // superclass.
        if (item.getItemId() == R.id.action_upload) {
            showFileChooser();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void showFileChooser() {
        // Wraps the content-picking intent in a system chooser, and the result comes back to
        // onActivityResult under REQUEST_CODE_CHOOSE_FILE.
        Intent intent = Intent.createChooser(FileUtils.createGetContentIntent(), "Select a file");
        startActivityForResult(intent, REQUEST_CODE_CHOOSE_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results skip the upload entirely.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CHOOSE_FILE:
                    Uri uri = data.getData();
                    // Converts the returned content URI to a file path; a null path or one that
                    // FileUtils does not treat as local is dropped without feedback.
                    String path = FileUtils.getPath(this, uri);
                    Log.d(TAG, "File Path: " + path);

                    if (path != null && FileUtils.isLocal(path)) {
                        final File file = new File(path);
                        // The upload starts only after the user confirms the dialog, and the
                        // entered text becomes the fileName parameter as typed.
                        DialogUtil.showEditTextDialog(this, "请输入文件名", new DialogUtil.OnEditTextDialogConfirmBtnClick<String>() {
                            @Override
                            public void onClick(String text) {
                                String fileName = text;

                                doUploadShare(file, groupId, fileName);
                            }
                        });
                    }

                    break;
            }
        }

        // The superclass is called for every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void doUploadShare(File file, Integer groupId, String fileName) {
        showUploadProgress();

        Map<String, String> param = new HashMap<String, String>();
        // The group id and the chosen name travel as request parameters next to the file itself.
        param.put("groupId", groupId.toString());
        param.put("fileName", fileName);

        HttpUtil.asyncUploadWithParamWithToken(Constants.URL_UPLOAD_GROUP_SHARE,
                SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN"),
                param, file, new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        hideUploadProgress();
                        // A transport failure reuses the list's server-error code, so it only ends
                        // any pull-to-refresh in progress.
                        handler.sendEmptyMessage(MSG_SERVER_ERROR);
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        hideUploadProgress();
                        // The body is parsed whatever the HTTP status, unlike the listing
                        // callback, which checks isSuccessful first.
                        com.ralrovan.common.dto.View<Boolean> result = JSONUtil.toUploadGroupShareResponse(response.body().charStream());
                        if (result != null && result.isSuccess()) {
                            Boolean uploadSuccess = result.getData();
                            // Only a successful result whose data is true triggers the toast and
                            // reload, and every other outcome posts the upload-failure code, which
                            // handler ignores.
                            if (uploadSuccess) {
                                handler.sendEmptyMessage(MSG_UPLOAD_FILE_SUCCESS);
                            } else {
                                handler.sendEmptyMessage(MSG_UPLOAD_FILE_FAILURE);
                            }
                        } else {
                            handler.sendEmptyMessage(MSG_UPLOAD_FILE_FAILURE);
                        }
                    }
                }
                );

    }
}
