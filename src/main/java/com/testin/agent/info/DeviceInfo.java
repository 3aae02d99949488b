/*
 * Gathers device and app facts once into a lazily created singleton: device ID, app version, OS
 * release, brand/model and package name. It then turns them into a JSON string for reporting.
 * Screen orientation is the only value reread, on every getInstance call. toJson merges these
 * fields with the channel from GlobalConfig, the public static screen size, fixed literal strings
 * and, when a context is held, a nested location object from LocationHelper. The first Context
 * passed to getInstance is the one stored for later location lookups.
 */
package com.testin.agent.info;

import android.content.Context;

import com.testin.agent.core.GlobalConfig;
import com.testin.agent.util.LocationHelper;
import com.testin.agent.util.Utils;

/** 本类用于读取关于设备的各种信息 : 比如设备ID和系统版本 */
public class DeviceInfo {

    /** 应用的版本号. */
    private String appVersion;
    /** 手机系统版本号. */
    private String osVersion;
    /** 手机的品牌+型号 */
    private String deviceModel;
    /** 设备的唯一id号. */
    private String deviceId;
    /** 应用的包名 */
    private String packageName;
    /** 竖屏或横屏. */
    private String orientation;
    /**
     * Built on the first getInstance call and reused afterwards, so the constructor's reads run
     * only once per process.
     */
    private static DeviceInfo instance = null;

    private DeviceInfo(Context context){
        // The "NA" and "undefined" defaults are overwritten below; if a Utils read returns null,
        // toJson would then print the text null between quotes.
        deviceId = "NA";
        appVersion = "NA";
        osVersion = "NA";
        deviceModel = "NA";
        packageName = "NA";
        orientation = "undefined";
        this.context = null;

        this.deviceId = Utils.readDeviceId(context);
        this.appVersion = Utils.readAppVersion(context);
        this.osVersion = android.os.Build.VERSION.RELEASE;
        // Joins brand and model with a slash, for example BRAND "acme" and MODEL "x1" give
        // "acme/x1".
        this.deviceModel = android.os.Build.BRAND + "/" + android.os.Build.MODEL;
        this.packageName = context.getPackageName();
        // The context is stored only after every read above has succeeded, and getPackageName has
        // already dereferenced it, so a constructed instance holds a non-null context.
        this.context = context;
    }

    /**
     * 获得单例实例的方法, 每次调用都会刷新屏幕方向
     * @return 单例
     */
    public static DeviceInfo getInstance(Context context)
    {
        if ( instance == null ) {
            instance = new DeviceInfo(context);
        }
        // Runs on every call, not just the first, so orientation reflects the context passed most
        // recently, even though the stored context stays the first one.
        instance.orientation = Utils.readOrientation(context);
        return instance;
    }


    private Context context = null;

    /**
     * Both start at 0 and are public statics that toJson prints as quoted strings, so before any
     * assignment the output holds "sh":"0" and "sw":"0".
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    /**
     * 获得一个表示设备信息的json字符串.
     */
    public String toJson() {
        StringBuffer sb = new StringBuffer();

        // Falls back to an empty channel when no GlobalConfig.config is set, giving "chid":"".
        String chId = "";
        if(GlobalConfig.config != null){
            chId =  GlobalConfig.config.getAppChannel();
        }
        // The JSON is built by string concatenation in a fixed key order: und, av, ov, mt, chid,
        // pgn, ori, sh, sw, sv, on, pro, then the optional loc.
        sb.append("{");
        //und
        sb.append("\"und\":");
        sb.append("\"" + deviceId + "\"");
        sb.append(",");
        //av
        sb.append("\"av\":");
        sb.append("\"" + appVersion + "\"");
        sb.append(",");
        //ov
        sb.append("\"ov\":");
        sb.append("\"" + osVersion + "\"");
        sb.append(",");
        //mt
        sb.append("\"mt\":");
        sb.append("\"" + deviceModel + "\"");
        sb.append(",");
        //chid
        sb.append("\"chid\":");
        sb.append("\"" + chId + "\"");
        sb.append(",");
        //pgn
        sb.append("\"pgn\":");
        sb.append("\"" + packageName + "\"");
        sb.append(",");
        //ori
        sb.append("\"ori\":");
        sb.append("\"" + orientation + "\"");
        sb.append(",");
        //sh
        sb.append("\"sh\":");
        sb.append("\"" + screenHeight  + "\"");
        sb.append(",");
        //sw
        sb.append("\"sw\":");
        sb.append("\"" + screenWidth + "\"");
        sb.append(",");
        //sv
        sb.append("\"sv\":");
        // sv and pro are fixed literal strings and do not change with the device.
        sb.append("\"2.0.9\"");
        sb.append(",");
        //on
        sb.append("\"on\":");
        // on is written unquoted, so it parses as the number 1, unlike the quoted values before
        // it.
        sb.append("1");
        sb.append(",");
        //pro
        sb.append("\"pro\":");
        sb.append("\"5.1.1\"");
        // loc is emitted only when a context is held, as an object such as
        // "loc":{"lot":X,"lat":Y}, with both values appended unquoted exactly as LocationHelper
        // returns them.
        if(this.context != null){
            sb.append(",");
            sb.append("\"loc\":");
            sb.append("{");
            //lot
            sb.append("\"lot\":");
            sb.append(LocationHelper.getInstance(this.context).getLongitude());
            sb.append(",");
            //lat
            sb.append("\"lat\":");
            sb.append(LocationHelper.getInstance(this.context).getLatitude());
            sb.append("}");
        }
        sb.append("}");

        return sb.toString();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getPackageName(){
        return packageName;

    }



}
