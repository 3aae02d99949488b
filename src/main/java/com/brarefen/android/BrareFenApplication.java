/*
 * Sets up process-wide services when the app process starts. It runs the SugarApp startup,
 * registers Testin crash reporting (QA master mode, Wi-Fi only), starts BrareFenService, and
 * configures the shared ImageLoader.
 */
package com.brarefen.android;

import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orm.SugarApp;
import com.testin.agent.TestinAgent;
import com.testin.agent.TestinAgentConfig;
import com.brarefen.android.service.BrareFenService;
import com.brarefen.android.util.ImageLoaderUtil;

public class BrareFenApplication extends SugarApp {

    private static final String TAG = "BrareFenApplication";

    @Override
    public void onCreate() {
        // The superclass call must come first so SugarApp's own setup runs before the services
        // below are started.
        super.onCreate();
        //TestIn崩溃信息收集注册
        TestinAgentConfig config = new TestinAgentConfig.Builder(this).withQAMaster(true)
                .withReportOnlyWifi(true).build();
        TestinAgent.init(config);
        //启动服务
        Intent intent = new Intent(this, BrareFenService.class);
        startService(intent);
        // ImageLoader is a process-wide singleton, so configuring it once here covers every later
        // display call.
        ImageLoader.getInstance().init(ImageLoaderUtil.getSimpleConfig(getApplicationContext()));
    }

}
