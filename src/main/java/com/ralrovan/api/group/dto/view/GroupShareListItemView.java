/*
 * Holds one row of a group's shared-file list as a mutable bean. It carries the share record ID,
 * the file's name, path, size, suffix and upload time, and both the uploader's ID and name. Every
 * field is a wrapper or a String, so each may be null until its setter runs. Nothing here derives
 * the suffix from the name or checks that the values agree.
 */
package com.ralrovan.api.group.dto.view;

/**
 * 无约团共享列表项
 */
public class GroupShareListItemView {

    /**
     * 共享记录ID
     */
    private Integer shareId;

    /**
     * 共享文件名
     */
    private String shareFileName;

    /**
     * 共享文件路径
     */
    private String shareFilePath;

    /**
     * 共享文件大小
     */
    private Integer shareFileSize;

    /**
     * 共享文件后缀
     */
    private String shareFileSuffix;

    /**
     * 共享文件上传/更新时间
     */
    private String shareFileUploadTime;

    /**
     * 共享文件上传用户ID
     */
    private Integer shareFileUploadUserId;

    /**
     * 共享文件上传用户名称
     */
    private String shareFileUploadUserName;


    public Integer getShareId() {
        return shareId;
    }

    public void setShareId(Integer shareId) {
        this.shareId = shareId;
    }

    public String getShareFileName() {
        return shareFileName;
    }

    public void setShareFileName(String shareFileName) {
        this.shareFileName = shareFileName;
    }

    public String getShareFilePath() {
        return shareFilePath;
    }

    public void setShareFilePath(String shareFilePath) {
        this.shareFilePath = shareFilePath;
    }

    /**
     * Size is an Integer, so the largest value it can hold is 2,147,483,647; a null size means
     * none was set.
     */
    public Integer getShareFileSize() {
        return shareFileSize;
    }

    public void setShareFileSize(Integer shareFileSize) {
        this.shareFileSize = shareFileSize;
    }

    /**
     * The suffix is stored on its own and is not derived from shareFileName here, so the two can
     * differ if set inconsistently.
     */
    public String getShareFileSuffix() {
        return shareFileSuffix;
    }

    public void setShareFileSuffix(String shareFileSuffix) {
        this.shareFileSuffix = shareFileSuffix;
    }

    /**
     * Upload time is a String, so its format is fixed by whoever fills the row, not by this class.
     */
    public String getShareFileUploadTime() {
        return shareFileUploadTime;
    }

    public void setShareFileUploadTime(String shareFileUploadTime) {
        this.shareFileUploadTime = shareFileUploadTime;
    }

    /**
     * The uploader's ID and display name are stored separately, and nothing ties them together.
     */
    public Integer getShareFileUploadUserId() {
        return shareFileUploadUserId;
    }

    public void setShareFileUploadUserId(Integer shareFileUploadUserId) {
        this.shareFileUploadUserId = shareFileUploadUserId;
    }

    public String getShareFileUploadUserName() {
        return shareFileUploadUserName;
    }

    public void setShareFileUploadUserName(String shareFileUploadUserName) {
        this.shareFileUploadUserName = shareFileUploadUserName;
    }
}
