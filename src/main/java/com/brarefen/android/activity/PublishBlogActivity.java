/*
 * Lets the user compose a blog post with text and pictures, pick a subject and visibility, and
 * publish it to the server. A picked picture is copied into the app cache, uploaded with the
 * stored access token, and recorded in blogImageMap under the copy's absolute path before that
 * same path is inserted into the editor. On publish, getEditorHtml turns the editor items into
 * HTML and swaps each local image path for the URL stored in that map. OkHttp callbacks report
 * results by posting message codes to the activity's handler, which updates the UI. A successful
 * publish opens the label screen with the new blog id and closes this screen.
 */
package com.brarefen.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.stone.richeditor.RichTextEditor;
import com.ralrovan.api.common.dto.view.UploadView;
import com.ralrovan.api.quanzi.dto.view.TimelineView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.util.BitmapUtil;
import com.brarefen.android.util.DateUtil;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.ImageFilePathUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;
import com.brarefen.android.util.UUIDUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublishBlogActivity extends AppCompatActivity {

    private static final String TAG = "PublishBlogActivity";

    /**
     * Message codes shared by the network callbacks (senders) and the handler (receiver); each
     * code fixes the type the handler casts msg.obj to.
     */
    private static final int MSG_UPLOAD_IMAGE_SUCCESS = 0;
    private static final int MSG_UPLOAD_IMAGE_FAILURE = 1;
    private static final int MSG_PUBLISH_BLOG_SUCCESS = 2;
    private static final int MSG_PUBLISH_BLOG_FAILURE = 3;
    private static final int MSG_SERVER_ERROR = 4;

    /**
     * Request codes that let onActivityResult tell the image chooser's result from the subject
     * picker's result.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 0;
    private static final int REQUEST_CODE_SELECT_BLOG_SUBJECT = 1;

    // 图片上传的进度条
    private ProgressDialog uploadImgProgressDialog;

    // 业务处理的进度条
    private ProgressDialog progressDialog;

    // 处理后台请求结果的handler
    private Handler handler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that builds the activity, so
        // these UI updates run there even though the callbacks post from OkHttp's worker threads.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPLOAD_IMAGE_SUCCESS) {
                // 上传图片成功，在插入到编辑窗口
                String localImgPath = (String)msg.obj;
                // The editor keeps this local path, and getEditorHtml later looks it up in
                // blogImageMap, so it must equal the key passed to addToBlogImageMap.
                editor.insertImage(localImgPath);
            }
            else if (msg.what == MSG_UPLOAD_IMAGE_FAILURE) {
                // 上传图片失败
                String errMsg = (String)msg.obj;
                Toast.makeText(PublishBlogActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            }
            else if (msg.what == MSG_PUBLISH_BLOG_SUCCESS) {
                // 发布博文成功
                TimelineView timelineView = (TimelineView)msg.obj;
                // 跳转到添加标签页
                Intent intent = new Intent(PublishBlogActivity.this, SelectBlogLabelActivity.class);
                // The server-assigned id from the publish response is the only data handed to the
                // label screen, under the extra key "blogId".
                Integer blogId = timelineView.getBlogId();
                intent.putExtra("blogId", blogId);
                startActivity(intent);

                // 结束当前Activity
                PublishBlogActivity.this.finish();
            }
            else if (msg.what == MSG_PUBLISH_BLOG_FAILURE) {
                // 发布博文失败，提醒错误信息
                String errMsg = (String)msg.obj;
                Toast.makeText(PublishBlogActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            }
            else if (msg.what == MSG_SERVER_ERROR) {
                // 服务器程序错误，提醒错误信息
                Toast.makeText(PublishBlogActivity.this, R.string.error_server_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    // 编辑器
    private RichTextEditor editor;
    // 选择图像按钮
    private View selectImageBtn;

    // 是否公开的复选框
    private CheckBox mOnlyMeCheckBox;

    // 选择博文主题按钮
    private ImageButton selectSubjectIb;

    // 显示博文主题
    private TextView blogSubjectTv;

    // 输入子标题
    private EditText subTitleEt;

    // 发布博文
    private Button publishBtn;

    // 被选的博文主题Id
    private Integer selectedSubjectId;

    // 上传图片缓存
    private Map<String, UploadView> blogImageMap;

    /**
     * 构造编辑器等
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_publish_blog);

        // 初始化编辑器
        initEditor();

        // 初始化扩展属性
        // 是否公开
        mOnlyMeCheckBox = (CheckBox)findViewById(R.id.cb_public_flag);
        // 选择博文主题的按钮
        selectSubjectIb = (ImageButton)findViewById(R.id.ib_selet_subject);
        // The chosen subject comes back through onActivityResult with
        // REQUEST_CODE_SELECT_BLOG_SUBJECT.
        selectSubjectIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PublishBlogActivity.this, SelectBlogSubjectActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SELECT_BLOG_SUBJECT);
            }
        });
        // 显示当前选择的博文主题
        blogSubjectTv = (TextView)findViewById(R.id.tv_blog_subject);
        // 输入子标题
        subTitleEt = (EditText)findViewById(R.id.et_sub_title);

        // The hint shows the current time at minute precision; a hint is not text, so leaving the
        // field empty sends no subtitle.
        String subTitleEtHint = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm");
        subTitleEt.setHint(subTitleEtHint);

        // 发布博文
        publishBtn = (Button)findViewById(R.id.btn_publish);
        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doPublishBlog();
            }
        });
    }

    /**
     * 初始化编辑器
     */
    private void initEditor() {
        editor = (RichTextEditor) findViewById(R.id.richEditor);
        // 选择图像按钮
        selectImageBtn = findViewById(R.id.action_insert_image);
        selectImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 通过Action来选择一个图像返回
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The picked image's Uri comes back through onActivityResult with
                // REQUEST_CODE_PICK_IMAGE.
                startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_CODE_PICK_IMAGE);
            }
        });
    }

    /**
     * 选择图片文件或者博文主题后的处理
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled chooser or picker changes nothing.
        super.onActivityResult(requestCode, resultCode, data);
        // 回调成功的事件处理
        if (resultCode == Activity.RESULT_OK) {
            // 选择图片，压缩后上传到服务器，再插入到编辑器中
            if (requestCode == REQUEST_CODE_PICK_IMAGE) {
                // 选择图片
                if (data == null) {
                    Toast.makeText(PublishBlogActivity.this, "选择图片文件出错", Toast.LENGTH_SHORT).show();
                    return;
                }

                Uri uri = data.getData();
                if (uri == null) {
                    Toast.makeText(PublishBlogActivity.this, "选择图片文件出错", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 获取Uri对应的图片本地文件
                String picPath = ImageFilePathUtil.getPath(this, uri);
                // A null path means the Uri could not be resolved to a local file, which is
                // reported by the toast in the else branch.
                if (picPath != null) {
                    // 压缩图片
                    File localImg;
                    try {
                        // Each pick gets a new UUID-named file in the cache directory, and
                        // BitmapUtil writes its output there; that copy, not the original picture,
                        // is what gets uploaded and keyed.
                        String tmpFileName = UUIDUtil.getUUID();
                        File file = new File(getCacheDir(), tmpFileName);
                        file.createNewFile();
                        BitmapUtil.compressBitmapToFile(picPath, 50, 480, 800, file);
                        localImg = file;
                    }
                    catch (IOException e) {
                        // An I/O error while creating or writing the copy ends the pick silently,
                        // with no toast and no upload.
                        return;
                    }


                    if (localImg != null) {
                        // The check uses the copy's absolute path, the same key doUploadImage
                        // stores on success. A path already in the map skips the network and posts
                        // the success code directly.
                        if (!isBlogImageUploaded(localImg.getAbsolutePath())) {
                            // 将图片文件上传到服务器
                            doUploadImage(localImg);
                        }
                        else {
                            Message msg = Message.obtain();
                            msg.obj = localImg.getAbsoluteFile();
                            msg.what = MSG_UPLOAD_IMAGE_SUCCESS;
                            handler.sendMessage(msg);
                        }
                    }
                }
                else {
                    Toast.makeText(PublishBlogActivity.this, "选择图片文件不正确", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // 选择博文主题后显示选择的博文主题
            else if (requestCode == REQUEST_CODE_SELECT_BLOG_SUBJECT) {
                Integer subjectId = data.getIntExtra("subjectId", 0);
                String subjectName = data.getStringExtra("subjectName");
                // getIntExtra falls back to 0 when the extra is absent, and 0 counts as no
                // selection, so the earlier subject and label are kept.
                if (subjectId != 0) {
                    blogSubjectTv.setText(subjectName);

                    this.selectedSubjectId = subjectId;
                }
            }
        }
    }

    /**
     * 显示进度条
     */
    private void showProgress() {
        // The dialog can be cancelled by the user, but that only hides it; the request keeps
        // running and its callback still posts a message.
        progressDialog = ProgressDialog.show(this, null,
                "正在加载数据，请稍后");
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * 隐藏进度条
     */
    private void hideProgress() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * 显示图片上传进度条
     */
    private void showUploadImgProgress() {
        uploadImgProgressDialog = ProgressDialog.show(this, null,
                "正在上传图片，请稍后");
        uploadImgProgressDialog.setCancelable(true);
        uploadImgProgressDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * 隐藏图片上传进度条
     */
    private void hideUploadImgProgress() {
        if (this.uploadImgProgressDialog != null && this.uploadImgProgressDialog.isShowing()) {
            this.uploadImgProgressDialog.dismiss();
        }
    }

    /**
     * Sends the file with no extra parameters and the token stored under "SP_KEY_ACCESS_TOKEN",
     * and returns at once. The outcome arrives in the callback, which hands it to the handler.
     */
    private void doUploadImage(final File file) {
        showUploadImgProgress();

        String url = Constants.URL_UPLOAD_IMAGE;
        String accessToken = SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN");
        Map<String, String> params = null;

        Callback callback = new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                hideUploadImgProgress();
                handler.sendEmptyMessage(MSG_SERVER_ERROR);
                if (file != null) {
                    // On a network failure the cache copy is deleted because nothing refers to it.
                    // After a response it is kept, because its path becomes a map key and an
                    // editor image.
                    file.delete();
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                hideUploadImgProgress();

                try {
                    // Any exception while reading or parsing the body is swallowed, so the dialog
                    // closes with no message posted.
                    com.ralrovan.common.dto.View<UploadView> result = JSONUtil.toUploadImageResponse(response.body().charStream());
                    // 上传图片成功，将上传文件在图片缓存中缓存
                    if (result != null && result.isSuccess()) {
                        UploadView uploadView = result.getData();
                        // The file must be recorded before the success message is sent, because
                        // the handler inserts the path and publishing looks it up here.
                        addToBlogImageMap(file.getAbsolutePath(), uploadView);

                        Message msg = Message.obtain();
                        msg.what = MSG_UPLOAD_IMAGE_SUCCESS;
                        msg.obj = file.getAbsolutePath();
                        handler.sendMessage(msg);
                    }
                    // 上传图片失败
                    else {
                        Message msg = Message.obtain();
                        msg.what = MSG_UPLOAD_IMAGE_FAILURE;
                        msg.obj = result.getMsg();
                        handler.sendMessage(msg);
                    }
                }
                catch (Exception e) {
                }
            }
        };

        // Builds the request only after the callback is defined; the call does not wait for the
        // response.
        HttpUtil.asyncUploadWithParamWithToken(url, accessToken, params, file, callback);
    }

    /**
     * 将上传图片后的信息缓存
     * @param key
     * @param uploadView
     */
    private void addToBlogImageMap(String key, UploadView uploadView) {
        // The map is created on first use, and the two readers below treat a missing map as empty,
        // returning null or false.
        if (blogImageMap == null) {
            blogImageMap = new HashMap<String, UploadView>();
        }
        blogImageMap.put(key, uploadView);
    }

    /**
     * 取出上传图片后的信息
     * @param key
     * @return
     */
    private UploadView getFromBlogImageMap(String key) {
        if (blogImageMap == null) {
            return null;
        }
        return blogImageMap.get(key);
    }

    /**
     * 上传过的图片不在上传
     * @param filePath
     * @return
     */
    private boolean isBlogImageUploaded(String filePath) {
        if (blogImageMap == null) {
            return false;
        }
        return blogImageMap.containsKey(filePath);
    }

    /**
     * 发布博文
     */
    private void doPublishBlog() {
        // The HTML is empty only when the editor returns no text or image items, because every
        // text item adds paragraph tags even when its text is blank.
        String content = getEditorHtml();

        if (content == null || content.trim().length() == 0) {
            Toast.makeText(this, "博文内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        String subTitle = this.subTitleEt.getText().toString();

        boolean isOnlyMeChecked = this.mOnlyMeCheckBox.isChecked();
        // The checkbox means visible only to the author: checked sends publicFlag "0", unchecked
        // sends "1".
        Integer publicFlag = isOnlyMeChecked ? 0 : 1;

        Map<String, String> params = new HashMap<String, String>();

        // The subject is required and is checked only after the content, so an empty post reports
        // the content error first.
        if (this.selectedSubjectId == null) {
            Toast.makeText(this, "主标题不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        params.put("subjectId", this.selectedSubjectId.toString());
        // A blank or all-space subtitle is left out of the parameters entirely, not sent as an
        // empty string.
        if (subTitle != null && subTitle.trim().length() > 0) {
            params.put("subTitle", subTitle);
        }
        params.put("content", content);
        params.put("publicFlag", publicFlag.toString());

        Callback callback = new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                hideProgress();
                handler.sendEmptyMessage(MSG_SERVER_ERROR);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                hideProgress();

                // A null parse result is treated as a server error. A parsed but unsuccessful
                // result shows its own message through MSG_PUBLISH_BLOG_FAILURE.
                com.ralrovan.common.dto.View<TimelineView> result = JSONUtil.toPublishBlogResponse(response.body().charStream());
                // 发布成功
                if (result != null && result.isSuccess()) {
                    TimelineView timelineView = result.getData();
                    Message msg = Message.obtain();
                    msg.what = MSG_PUBLISH_BLOG_SUCCESS;
                    msg.obj = timelineView;
                    handler.sendMessage(msg);
                }
                else if (result == null) {
                    handler.sendEmptyMessage(MSG_SERVER_ERROR);
                }
                // 失败，将错误信息显示出来
                else {
                    Message msg = Message.obtain();
                    msg.obj = result.getMsg();
                    msg.what = MSG_PUBLISH_BLOG_FAILURE;
                    handler.sendMessage(msg);
                }
            }
        };

        // 查询的时候显示进度
        showProgress();

        String url = Constants.URL_PUBLISH_BLOG;
        String accessToken = SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN");

        // Sends subjectId, content, publicFlag and the optional subTitle as form parameters with
        // the stored access token; the result goes through the callback above.
        HttpUtil.asyncPostWithToken(url, accessToken, params, callback);
    }

    /**
     * 获取编辑器中的内容
     * @return
     */
    private String getEditorHtml() {
        // 从编辑器中获取内容
        List<RichTextEditor.EditData> editList = editor.buildEditData();
        // Editor items are visited in order, and text is checked before image, so an item with
        // both yields only a paragraph and one with neither yields nothing. For example, text "hi"
        // followed by an image gives a paragraph holding "hi" and then a div whose img src is the
        // uploaded URL and whose alt is the file id.
        StringBuffer sb = new StringBuffer();
        for (RichTextEditor.EditData itemData : editList) {
            if (itemData.inputStr != null) {
                sb.append("<p style='word-wrap: break-word;word-break: normal'>").append(itemData.inputStr).append("</p>");
            }
            else if (itemData.imagePath != null) {
                // 获取图片上传后的信息
                UploadView uploadView = getFromBlogImageMap(itemData.imagePath);
                sb.append("<div><img src='").append(uploadView.getUrl()).
                   append("' alt='").append(uploadView.getFileId()).append("' class='blog-item-image' style='max-width:100%' />").
                   append("</div>");
            }
        }
        return sb.toString();
    }
}
