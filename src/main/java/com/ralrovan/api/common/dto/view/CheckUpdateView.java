/*
 * Update information for the Android app: an integer version, its display name and the package
 * download URL.
 */
package com.ralrovan.api.common.dto.view;

/**
 * Android 版本更新信息
 */
public class CheckUpdateView {

    /**
     * 版本号，与 PackageInfo.versionCode 比较
     */
    private Integer versionCode;

    /**
     * 版本名
     */
    private String versionName;

    /**
     * 安装包下载URL
     */
    private String appFileUrl;

    /**
     * Compared with the installed PackageInfo.versionCode, so a value of 12 against an installed
     * 11 means a newer build.
     */
    public Integer getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(Integer versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getAppFileUrl() {
        return appFileUrl;
    }

    public void setAppFileUrl(String appFileUrl) {
        this.appFileUrl = appFileUrl;
    }
}
