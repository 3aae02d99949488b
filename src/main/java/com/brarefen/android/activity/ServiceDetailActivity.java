/*
 * Shows one service's details and lets the user buy it or chat with its contact. onCreate reads
 * the service id from the launching Intent, wires the views, and starts an asynchronous GET for
 * the details. A purchase tap starts an asynchronous token-authenticated POST. Both network
 * callbacks run off the main thread, so they only hand results to the handler as numbered
 * messages. The handler fills the views or shows toasts, and stores the contact id that the
 * contact row's click listener later reads.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.service.dto.view.ServiceDetailView;
import com.brarefen.android.R;
import com.brarefen.android.util.Constants;
import com.brarefen.android.adapter.PayMethodSpinnerAdapter;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.ImageLoaderUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceDetailActivity extends AppCompatActivity {

    private TextView serviceNameTv;
    private TextView serviceCreateTimeTv;
    private TextView serviceDescTv;
    private TextView serviceCategoryTv;
    private TextView servicePriceTv;
    private ImageView contactUserHeadIv;
    private TextView contactUserNameTv;
    private TextView contactUserExtra;
    private View contactLayout;
    private Button purchaseBtn;

    private Integer serviceId;
    /**
     * Stays null until a detail load succeeds, so taps on the contact row before then do nothing.
     */
    private Integer contactUserId;

    private PayMethodSpinnerAdapter payMethodSpinnerAdapter;

    private ProgressDialog progressDialog;

    /**
     * The "what" codes shared by the network callbacks, which send them, and the handler, which
     * switches on them; each code must stay distinct.
     */
    private static final int MSG_LOAD_SERVICE_DETAIL_SUCCESS = 0;
    private static final int MSG_LOAD_SERVICE_DETAIL_FAILURE = 1;
    protected static final int MSG_PURCHASE_SERVICE_SUCCESS = 2;
    protected static final int MSG_PURCHASE_SERVICE_FAILURE = 3;
    private static final int MSG_SERVER_ERROR = 4;

    /**
     * Created while the activity is built on the main thread, so it is bound to the main looper
     * and handleMessage runs where views may be changed.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_LOAD_SERVICE_DETAIL_SUCCESS) {
                // For this code msg.obj is the parsed detail from doLoadServiceDetail; for the two
                // failure codes it is the server's message string.
                ServiceDetailView serviceDetail = (ServiceDetailView) msg.obj;
                serviceNameTv.setText(serviceDetail.getServiceName());
                serviceCreateTimeTv.setText(serviceDetail.getCreateTime());
                serviceDescTv.setText(serviceDetail.getServiceDesc());
                serviceCategoryTv.setText(serviceDetail.getServiceCategory());
                // The price is shown with the currency sign appended, for example 30 becomes
                // "30￥".
                servicePriceTv.setText(serviceDetail.getServicePrice() + "￥");

                // Saved here because the contact row's click listener needs the id after this
                // message is handled.
                contactUserId = serviceDetail.getContactUserId();
                contactUserNameTv.setText(serviceDetail.getContactUserName());
                contactUserExtra.setText(serviceDetail.getContactUserCountry());

                String imgAddr = serviceDetail.getContactUserHead();
                // With no head image address the image view keeps whatever the layout gave it.
                if (imgAddr != null) {
                    ImageLoader.getInstance().displayImage(
                            imgAddr, contactUserHeadIv, ImageLoaderUtil.getDisplayImageOptions());
                }
            } else if (msg.what == MSG_LOAD_SERVICE_DETAIL_FAILURE) {
                String errMsg = (String) msg.obj;
                Toast.makeText(ServiceDetailActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            } else if (msg.what == MSG_PURCHASE_SERVICE_SUCCESS) {
                // A fixed success text; the purchase success message carries no object.
                Toast.makeText(ServiceDetailActivity.this, "购买成功", Toast.LENGTH_SHORT).show();
            } else if (msg.what == MSG_PURCHASE_SERVICE_FAILURE) {
                String errMsg = (String) msg.obj;
                Toast.makeText(ServiceDetailActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            } else if (msg.what == MSG_SERVER_ERROR) {
                Toast.makeText(ServiceDetailActivity.this, R.string.error_server_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_service_detail);

        // A missing extra gives -1, which is boxed into serviceId and used as is in the detail URL
        // and the purchase parameters.
        serviceId = this.getIntent().getIntExtra("serviceId", -1);

        serviceNameTv = (TextView) this.findViewById(R.id.tv_service_name);
        serviceCreateTimeTv = (TextView) this.findViewById(R.id.tv_create_time);
        serviceDescTv = (TextView) this.findViewById(R.id.tv_service_desc);
        serviceCategoryTv = (TextView) this.findViewById(R.id.tv_service_category);
        servicePriceTv = (TextView) this.findViewById(R.id.tv_service_price);
        contactUserHeadIv = (ImageView) this.findViewById(R.id.iv_contact_user_head);
        contactUserNameTv = (TextView) this.findViewById(R.id.tv_contact_user_name);
        contactUserExtra = (TextView) this.findViewById(R.id.tv_contact_user_extra);
        contactLayout = this.findViewById(R.id.rl_contact_user);
        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The signed-in user's id, compared with the contact so a user cannot open a chat
                // with themselves.
                Integer localUserId = SharedPreferencesUtil.getInt(ServiceDetailActivity.this, "SP_KEY_USER_ID");
                // A chat opens only when both ids are known and differ; for example a local id of
                // 5 and a contact id of 5 do nothing.
                if (localUserId != null && contactUserId != null
                        && !localUserId.equals(contactUserId)) {
                    Intent intent = new Intent(ServiceDetailActivity.this, ChatActivity.class);
                    intent.putExtra("userId", contactUserId);
                    startActivity(intent);
                }
            }
        });

        payMethodSpinnerAdapter = this.initPayMethodSpinnerAdapter();

        purchaseBtn = (Button) this.findViewById(R.id.btn_purchase);
        purchaseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field at tap time, so the id from the Intent is what gets bought.
                doPurchase(serviceId);
            }
        });

        doLoadServiceDetail();
    }

    private void showProgress() {
        // The dialog can be dismissed by back or an outside tap; hideProgress checks isShowing, so
        // dismissing twice is harmless.
        progressDialog = ProgressDialog.show(this, null, "正在加载数据，请稍后");
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * A fixed list of two pay methods, in display order.
     */
    private PayMethodSpinnerAdapter initPayMethodSpinnerAdapter() {
        PayMethodSpinnerAdapter adapter = new PayMethodSpinnerAdapter(this);
        List<String> payMethodList = new ArrayList<String>();
        payMethodList.add("支付宝");
        payMethodList.add("银联");
        adapter.initData(payMethodList);
        return adapter;
    }

    private void doLoadServiceDetail() {
        if (serviceId != null) {
            // Builds a query string, for example serviceId 7 gives URL_LOAD_SERVICE_DETAIL +
            // "?serviceId=7".
            String url = Constants.URL_LOAD_SERVICE_DETAIL + "?serviceId=" + serviceId;
            showProgress();
            HttpUtil.asyncGet(url, new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // The dialog is hidden first on every outcome, so a failure never leaves it
                    // spinning.
                    hideProgress();
                    handler.sendEmptyMessage(MSG_SERVER_ERROR);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    hideProgress();
                    if (response.isSuccessful()) {
                        // The body's character stream is parsed into a wrapper whose success flag
                        // decides between the data and the error message.
                        com.ralrovan.common.dto.View<ServiceDetailView> result = JSONUtil
                                .toLoadServiceDetailResponse(response.body()
                                        .charStream());
                        if (result.isSuccess()) {
                            ServiceDetailView serviceDetailView = result.getData();
                            Message msg = Message.obtain();
                            msg.obj = serviceDetailView;
                            msg.what = MSG_LOAD_SERVICE_DETAIL_SUCCESS;
                            handler.sendMessage(msg);
                        } else {
                            Message msg = Message.obtain();
                            msg.obj = result.getMsg();
                            msg.what = MSG_LOAD_SERVICE_DETAIL_FAILURE;
                            handler.sendMessage(msg);
                        }
                    } else {
                        // The body is not read on a non-2xx status, so it is closed here to
                        // release the connection before reporting a server error.
                        response.body().close();
                        handler.sendEmptyMessage(MSG_SERVER_ERROR);
                    }
                }
            });
        }
    }

    /**
     * Posts the service id with the stored access token. The callback reports success, the
     * server's failure message, or a network error through the handler.
     */
    private void doPurchase(Integer serviceId) {
        Map<String, String> params = new HashMap<String, String>();
        // The id goes as a string form parameter, for example 7 becomes "7".
        params.put("serviceId", serviceId.toString());
        HttpUtil.asyncPostWithToken(
                Constants.URL_PURCHASE_SERVICE,
                SharedPreferencesUtil.getString(this, "SP_KEY_ACCESS_TOKEN"),
                params,
                new Callback() {
                    @Override
                    public void onFailure(Request req, IOException e) {
                        // Only an I/O failure arrives here; HTTP error statuses come through
                        // onResponse.
                        handler.sendEmptyMessage(MSG_SERVER_ERROR);
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        // The body is parsed whatever the status code, and the wrapper's success
                        // flag alone picks the message.
                        com.ralrovan.common.dto.View<Boolean> result = JSONUtil.toRegisterResponse(response.body().charStream());
                        if (result.isSuccess()) {
                            handler.sendEmptyMessage(MSG_PURCHASE_SERVICE_SUCCESS);
                        } else {
                            Message msg = Message.obtain();
                            msg.obj = result.getMsg();
                            msg.what = MSG_PURCHASE_SERVICE_FAILURE;
                            handler.sendMessage(msg);
                        }
                    }
                }
        );

    }

}
