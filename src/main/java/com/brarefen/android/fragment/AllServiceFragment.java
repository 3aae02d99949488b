/*
 * Shows a paged list of services in a pull-to-refresh list whose data is fetched over HTTP. The
 * first display and every pull-down request the first page with no time parameter. A pull-up
 * requests the next page, using the create time of the adapter's last item as the cursor. Each
 * response is parsed in the HTTP callback, packed into a Message and passed to the handler. The
 * handler ends the refresh animation and then either replaces or appends the adapter's data, or
 * shows an error toast. Tapping a row opens the detail screen with that row's service id.
 */
package com.brarefen.android.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.service.dto.view.AllServiceListItemView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.activity.ServiceDetailActivity;
import com.brarefen.android.adapter.AllServiceListAdapter;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全部服务列表页
 */
public class AllServiceFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2<ListView> {

    //每页显示的条目数
    private static final int PAGE_SIZE_ALL_SERVICE_LIST = 10;

    //请求刷新全部服务列表失败
    private static final int MSG_LOAD_ALL_SERVICE_FAILURE = 1;
    //获取全部服务列表成功
    private static final int MSG_LOAD_ALL_SERVICE_SUCCESS = 0;

    //服务器内部错误
    private static final int MSG_SERVER_ERROR = 2;

    //数据加载等待提示
    private ProgressDialog progressDialog;

    /**
     * Pull-to-refresh wrapper; the adapter is attached to its inner ListView, obtained through
     * getRefreshableView.
     */
    private PullToRefreshListView mListView;

    /**
     * Shared by the view setup, the handler and onPullUpToRefresh, which reads its last item as
     * the paging cursor.
     */
    private AllServiceListAdapter serviceListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_service, container, false);
        mListView = (PullToRefreshListView) view.findViewById(R.id.list_view);

        //设置上拉加载和下拉刷新
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        // With Mode.BOTH this fragment receives both callbacks, onPullDownToRefresh and
        // onPullUpToRefresh.
        mListView.setOnRefreshListener(this);
        final ListView actualListView = mListView.getRefreshableView();

        //给ListView添加适配器
        serviceListAdapter = new AllServiceListAdapter(getActivity());
        // The adapter starts empty; the first request below fills it through the handler.
        actualListView.setAdapter(serviceListAdapter);

        //第一次加载全部服务列表
        doLoadAllService(null, PAGE_SIZE_ALL_SERVICE_LIST);

        //给列表项添加监听器
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is read back from the inner ListView's adapter and cast to the service
                // view type.
                AllServiceListItemView curServiceData = (AllServiceListItemView) actualListView
                        .getItemAtPosition(position);
                Integer serviceId = curServiceData.getServiceId();
                Intent intent = new Intent(getActivity(), ServiceDetailActivity.class);
                // ServiceDetailActivity is expected to read the id under the key serviceId, so
                // both sides must use the same key.
                intent.putExtra("serviceId", serviceId);
                startActivity(intent);
            }
        });
        return view;
    }

    /**
     * 显示数据加载等待进度框
     */
    private void showProgress() {
        // Each call creates and shows a new dialog and overwrites the field, so hideProgress can
        // reach only the latest one.
        progressDialog = ProgressDialog.show(getActivity(), null, "正在加载数据，请稍后");
        // Cancelling only closes the dialog; the request keeps running and its result still
        // reaches the handler.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * 隐藏数据加载等待进度框
     */
    private void hideProgress() {
        // The null and isShowing checks make this a no-op when no dialog was shown or the user
        // already cancelled it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Loads one page of services. A null lastTime means the first page; otherwise it is the create
     * time of the last loaded item, sent as the time parameter to page past it.
     */
    private void doLoadAllService(Long lastTime, Integer pageSize) {
        final boolean isFirstPage;
        if (lastTime == null) {
            isFirstPage = true;
        } else {
            isFirstPage = false;
        }
        String url;
        if (lastTime == null) {
            // Example: pageSize 10 with no cursor gives URL_LIST_ALL_SERVICE?pageSize=10; with
            // lastTime 1500 it becomes ?time=1500&pageSize=10.
            url = Constants.URL_LIST_ALL_SERVICE + "?pageSize=" + pageSize;
        } else {
            url = Constants.URL_LIST_ALL_SERVICE + "?time=" + lastTime
                    + "&pageSize=" + pageSize;
        }
        showProgress();
        // The callback runs off the main thread, so its results reach the list only through
        // messages to the handler.
        HttpUtil.asyncGet(url, new com.squareup.okhttp.Callback() {
            @Override
            public void onResponse(Response response) throws IOException {
                // The dialog is closed before the body is inspected, so it closes on every outcome
                // of a completed call.
                hideProgress();
                if (response.isSuccessful()) {
                    // Parsing reads the body stream; a null result is reported below as a server
                    // error.
                    com.ralrovan.common.dto.View<List<AllServiceListItemView>> result = JSONUtil.toListAllServiceResponse(response
                            .body().charStream());
                    if (result != null && result.isSuccess()) {
                        List<AllServiceListItemView> serviceViewList = result.getData();
                        // A Message has one obj slot, so the list and the isFirstPage flag travel
                        // together in a map.
                        Map<String, Object> objMap = new HashMap<String, Object>();
                        objMap.put("serviceViewList", serviceViewList);
                        objMap.put("isFirstPage", isFirstPage);
                        Message msg = Message.obtain();
                        msg.obj = objMap;
                        msg.what = MSG_LOAD_ALL_SERVICE_SUCCESS;
                        handler.sendMessage(msg);
                    } else if (result != null) {
                        Message msg = Message.obtain();
                        // The server's own message text is passed on and shown as a toast.
                        msg.obj = result.getMsg();
                        msg.what = MSG_LOAD_ALL_SERVICE_FAILURE;
                        handler.sendMessage(msg);
                    } else {
                        handler.sendEmptyMessage(MSG_SERVER_ERROR);
                    }
                } else {
                    // Non-success responses are closed without being read, which releases the
                    // connection.
                    response.body().close();
                    handler.sendEmptyMessage(MSG_SERVER_ERROR);
                }
            }

            @Override
            public void onFailure(Request arg0, IOException exception) {
                hideProgress();
                // Network failures produce the same generic server-error toast as bad responses.
                handler.sendEmptyMessage(MSG_SERVER_ERROR);
            }
        });
    }

    /**
     * A Handler built with no arguments uses the looper of the thread that constructs the
     * fragment, so handleMessage runs there and can touch the views.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(android.os.Message msg) {
            // If the fragment is detached before the reply arrives, the message is dropped,
            // because the toasts and the adapter need an attached activity.
            if (getActivity() == null) {
                return;
            }
            // Every branch stops the pull animation first, so the list never stays in its
            // refreshing state after a reply.
            if (msg.what == MSG_LOAD_ALL_SERVICE_SUCCESS) {
                //结束下拉刷新或者上拉加载动画
                if (mListView.isRefreshing()) {
                    mListView.onRefreshComplete();
                }
                Map<String, Object> map = (Map<String, Object>) msg.obj;
                List<AllServiceListItemView> serviceList = (List<AllServiceListItemView>) map.get("serviceViewList");
                boolean isFirstPage = (Boolean) map.get("isFirstPage");
                // The first page replaces the adapter contents, which is how pull-down discards
                // older pages; later pages are appended.
                if (isFirstPage) {
                    serviceListAdapter.initData(serviceList);
                } else {
                    serviceListAdapter.appendData(serviceList);
                }
            } else if (msg.what == MSG_LOAD_ALL_SERVICE_FAILURE) {
                //结束下拉刷新或者上拉加载动画
                if (mListView.isRefreshing()) {
                    mListView.onRefreshComplete();
                }
                String errMsg = (String) msg.obj;
                Toast.makeText(AllServiceFragment.this.getActivity(), errMsg, Toast.LENGTH_SHORT).show();
            } else if (msg.what == MSG_SERVER_ERROR) {
                //结束下拉刷新或者上拉加载动画
                if (mListView.isRefreshing()) {
                    mListView.onRefreshComplete();
                }
                Toast.makeText(AllServiceFragment.this.getActivity(), R.string.error_server_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down always restarts from the first page with no cursor.
        doLoadAllService(null, PAGE_SIZE_ALL_SERVICE_LIST);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // An empty list has no cursor to page from, so the animation is ended at once and no
        // request is sent.
        if (serviceListAdapter.getCount() > 0) {
            AllServiceListItemView lastItem = serviceListAdapter.getItem(serviceListAdapter.getCount() - 1);
            // Example: if the last of 10 loaded items has create time 1500, the next request asks
            // for 10 items with time=1500.
            doLoadAllService(lastItem.getCreateTimeUtime(), PAGE_SIZE_ALL_SERVICE_LIST);
        } else {
            mListView.onRefreshComplete();
        }
    }
}
