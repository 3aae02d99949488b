/*
 * Result of a file upload: the stored file's id and the URL where it can be fetched.
 */
package com.ralrovan.api.common.dto.view;

/**
 * 上传文件结果
 */
public class UploadView {

    /**
     * 文件ID
     */
    private Integer fileId;

    /**
     * 文件访问URL
     */
    private String url;

    public Integer getFileId() {
        return fileId;
    }

    public void setFileId(Integer fileId) {
        this.fileId = fileId;
    }

    /**
     * The URL is returned as received; nothing here checks it.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
