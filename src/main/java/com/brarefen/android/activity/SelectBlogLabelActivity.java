/*
 * Lets the user attach labels to a blog post whose id arrives in the launching intent, then
 * broadcasts that publishing is complete. onCreate wires the OK button and the tag layout and
 * starts doListAllLabels. OkHttp callbacks run off the UI thread, so they only post message codes
 * to the shared handler, which builds the tag adapter or finishes the screen on the main thread.
 * On OK, getSelectedIdParam turns the selected positions into a comma-separated id string, and
 * doAddBlogLabel posts it with the stored access token. The adapter must be built from the label
 * list before any tag can be selected, because ids are looked up through it.
 */
package com.brarefen.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.common.dto.view.LabelView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.util.ActionbarMenuHelper;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectBlogLabelActivity extends AppCompatActivity {
    
    /**
     * Codes passed from the HTTP callbacks to handleMessage, where only their values are compared.
     */
    private static final int MSG_LIST_ALL_LABELS_SUCCESS = 0;
    private static final int MSG_LIST_ALL_LABELS_FAILURE = 1;
    protected static final int MSG_ADD_BLOG_LABELS_SUCCESS = 2;
    protected static final int MSG_ADD_BLOG_LABELS_FAILURE = 3;
    private static final int MSG_SERVER_ERROR = 4;
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views even though its messages come from OkHttp's background callbacks.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_LIST_ALL_LABELS_SUCCESS) {
                // The success message carries the server's label list in obj. A new adapter
                // replaces any previous one, and its positions are what getSelectedIdParam maps
                // back to label ids.
                List<LabelView> labelList = (List<LabelView>) msg.obj;
                mAdapter = new TagAdapter<LabelView>(labelList){

                    @Override
                    public View getView(FlowLayout parent, int position, LabelView labelView) {
                        // Each tag is a fresh TextView inflated against the flow layout but not
                        // attached to it (false), because the layout adds the returned view
                        // itself.
                        TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tv,
                                mFlowLayout, false);
                        tv.setText(labelView.getName());
                        return tv;
                    }
                };
                mFlowLayout.setAdapter(mAdapter);
            }else if(msg.what == MSG_LIST_ALL_LABELS_FAILURE) {

            }else if(msg.what == MSG_ADD_BLOG_LABELS_SUCCESS) {
                //关闭界面并广播发表完成
                finish();
                // The activity finishes first and then sends the publish-complete broadcast, the
                // same steps the skip menu item takes, so both paths end the flow the same way.
                Intent intent = new Intent();
                intent.setAction("com.brarefen.android.action.publishblogcomplete");
                sendBroadcast(intent);
            }else if(msg.what == MSG_ADD_BLOG_LABELS_FAILURE) {

            }else if(msg.what == MSG_SERVER_ERROR) {
                //服务器请求出错
                Toast.makeText(SelectBlogLabelActivity.this, R.string.error_server_error, Toast.LENGTH_SHORT).show();
            } else {

            }
        }
    };
    /**
     * Read from the launching intent. 0 is the default when the extra is absent, and that case
     * closes the screen.
     */
    private Integer blogId;
    private Button mOkBtn;
    private TagFlowLayout mFlowLayout;
    private TagAdapter<LabelView> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_blog_label);

        // getIntExtra returns 0 for a missing extra, so the check below treats 0 as no blog to
        // label.
        blogId = getIntent().getIntExtra("blogId", 0);
        if(blogId == null || blogId == 0) {
            finish();
        }

        mOkBtn = (Button) findViewById(R.id.btn_ok);
        //添加blog标签
        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //标签选中个数至少1个
                if(mFlowLayout.getSelectedList().size() == 0) {
                    // With nothing selected no request is sent. A dialog tells the user, and its
                    // single button only dismisses it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(SelectBlogLabelActivity.this);
                    builder.setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle("提示")
                            .setMessage("你还未选择任何标签")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    // Example: if positions {0, 2} hold labels with ids 7 and 9, the string sent
                    // is "7,9".
                    String labelIdListStr = getSelectedIdParam();

                    doAddBlogLabel(blogId, labelIdListStr);
                }
            }
        });

        // The layout is looked up after the button listener is set, but that listener only reads
        // mFlowLayout on click, and by then onCreate has assigned it.
        mFlowLayout = (TagFlowLayout) findViewById(R.id.id_flowlayout);
        //点击监听器
        mFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener(){

            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                return true;
            }
        });
        //选中监听器
        mFlowLayout.setOnSelectListener(new TagFlowLayout.OnSelectListener() {
            @Override
            public void onSelected(Set<Integer> selectPosSet) {
                
            }
        });
        
        // The label request starts after the layout exists, because its success message sets the
        // adapter on mFlowLayout.
        doListAllLabels();
        
        ActionbarMenuHelper.forceShowOverflowMenu(this);
    }

    /**
     * Sends blogId and the comma-separated label ids with the stored access token. The outcome
     * reaches the UI only through handler messages.
     */
    private void doAddBlogLabel(Integer blogId, String labelIdListStr) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("blogId", blogId.toString());
        params.put("labelIdListStr", labelIdListStr);

        //添加blog标签的请求
        HttpUtil.asyncPostWithToken(Constants.URL_ADD_BLOG_LABEL,
                SharedPreferencesUtil.getString(SelectBlogLabelActivity.this, "SP_KEY_ACCESS_TOKEN"),
                params,
                new Callback() {
                    @Override
                    public void onResponse(Response response) throws IOException {
                        if(response.isSuccessful()) {
                            // A successful response body is parsed into a result wrapper. Success
                            // needs a non-null wrapper, a set success flag and true data; anything
                            // else sends the add-failure code.
                            com.ralrovan.common.dto.View<Boolean> result = JSONUtil.toAddUserLabelsResponse(response.body().charStream());
                            if(result != null && result.isSuccess()
                                    && result.getData()) {
                                //成功
                                handler.sendEmptyMessage(MSG_ADD_BLOG_LABELS_SUCCESS);
                            } else {
                                //失败
                                handler.sendEmptyMessage(MSG_ADD_BLOG_LABELS_FAILURE);
                            }
                        } else {
                            // A non-2xx body is never read, so it is closed here before the server
                            // error is reported.
                            response.body().close();
                            handler.sendEmptyMessage(MSG_SERVER_ERROR);
                        }
                    }

                    @Override
                    public void onFailure(Request request, IOException e) {
                        handler.sendEmptyMessage(MSG_SERVER_ERROR);
                    }
                });
    }

    /**
     * 获得已经选中的标签参数 格式：1,2,3,4
     */
    private String getSelectedIdParam() {
        // Selected entries are positions in mAdapter, not label ids.
        Set<Integer> selectedPosSet = mFlowLayout.getSelectedList();
        //有选中的标签
        if(selectedPosSet != null && selectedPosSet.size() > 0) {
            //选中的标签id列表字符串
            StringBuffer selectedIdListStr = new StringBuffer();
            Iterator<Integer> it = selectedPosSet.iterator();
            while (it.hasNext()) {
                Integer pos = it.next();
                LabelView labelView = mAdapter.getItem(pos);
                
                // Every id is followed by a comma in the set's iteration order, and the trailing
                // comma is cut below. For ids 3 and 5 the buffer is "3,5," and the result is
                // "3,5".
                selectedIdListStr.append(labelView.getId() + ",");
            }
            
            return selectedIdListStr.subSequence(0, selectedIdListStr.length() - 1).toString();
        } else {
            // Returns null when nothing is selected. The OK handler only calls this after checking
            // that the selection is non-empty.
            return null;
        }
    }

    /**
     * 获取系统内所有的标签
     */
    private void doListAllLabels() {
        // Sent without the access token, unlike doAddBlogLabel. On success the list travels in
        // Message.obj to the handler, which builds the adapter.
        HttpUtil.asyncGet(Constants.URL_LIST_ALL_LABELS,
                new Callback() {
                    @Override
                    public void onResponse(Response response) throws IOException {
                        if(response.isSuccessful()) {
                            com.ralrovan.common.dto.View<List<LabelView>> result = JSONUtil.toListAllLabelsResponse(response.body().charStream());
                            if(result != null && result.isSuccess()) {
                                //获得成功
                                List<LabelView> labelViewList = result.getData();
                                
                                Message msg = Message.obtain();
                                msg.obj = labelViewList;
                                msg.what = MSG_LIST_ALL_LABELS_SUCCESS;
                                handler.sendMessage(msg);
                            } else {
                                //获取失败
                                handler.sendEmptyMessage(MSG_LIST_ALL_LABELS_FAILURE);
                            }
                        } else {
                            // The unread body of a non-2xx reply is closed before the server error
                            // is reported.
                            response.body().close();
                            handler.sendEmptyMessage(MSG_SERVER_ERROR);
                        }
                    }

                    @Override
                    public void onFailure(Request request, IOException e) {
                        handler.sendEmptyMessage(MSG_SERVER_ERROR);
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_blog_label, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Skipping labels ends the flow exactly like a successful add: finish, then the
            // publish-complete broadcast.
            case R.id.action_skip:
                //关闭界面并广播发表完成
                finish();
                Intent intent = new Intent();
                intent.setAction("com.brarefen.android.action.publishblogcomplete");
                sendBroadcast(intent);
                break;
            default:
                break;
        }

        // Every item, handled or not, is still passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }
}
