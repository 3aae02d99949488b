/*
 * Bean for one shared file in a list: share ID, file name, path, size, suffix, alias, upload time,
 * and the uploading user's ID and name. Every field is a nullable wrapper or String with a plain
 * getter and setter and no conversion.
 */
package com.ralrovan.api.service.dto.view;

public class UserServiceStepShareListItemView
{
    private Integer shareId;
    private String shareFileName;
    private String shareFilePath;
    /**
     * Size and upload time are Strings, so they arrive already formatted; nothing here converts or
     * checks them.
     */
    private String shareFileSize;
    private String shareFileSuffix;
    private String shareFileUploadTime;
    /**
     * The uploader is held as both an ID and a name, and the class does not keep them consistent.
     */
    private Integer shareFileUploadUserId;
    private String shareFileUploadUserName;
    /**
     * The alias is stored apart from shareFileName; the class keeps both and does not choose one
     * for display.
     */
    private String shareFileAlias;

    public Integer getShareId()
    {
        return shareId;
    }

    public void setShareId(Integer shareId)
    {
        this.shareId = shareId;
    }

    public String getShareFileName()
    {
        return shareFileName;
    }

    public void setShareFileName(String shareFileName)
    {
        this.shareFileName = shareFileName;
    }

    public String getShareFilePath()
    {
        return shareFilePath;
    }

    public void setShareFilePath(String shareFilePath)
    {
        this.shareFilePath = shareFilePath;
    }

    public String getShareFileSize()
    {
        return shareFileSize;
    }

    public void setShareFileSize(String shareFileSize)
    {
        this.shareFileSize = shareFileSize;
    }

    public String getShareFileSuffix()
    {
        return shareFileSuffix;
    }

    public void setShareFileSuffix(String shareFileSuffix)
    {
        this.shareFileSuffix = shareFileSuffix;
    }

    public String getShareFileUploadTime()
    {
        return shareFileUploadTime;
    }

    public void setShareFileUploadTime(String shareFileUploadTime)
    {
        this.shareFileUploadTime = shareFileUploadTime;
    }

    public Integer getShareFileUploadUserId()
    {
        return shareFileUploadUserId;
    }

    public void setShareFileUploadUserId(Integer shareFileUploadUserId)
    {
        this.shareFileUploadUserId = shareFileUploadUserId;
    }

    public String getShareFileUploadUserName()
    {
        return shareFileUploadUserName;
    }

    public void setShareFileUploadUserName(String shareFileUploadUserName)
    {
        this.shareFileUploadUserName = shareFileUploadUserName;
    }

    public String getShareFileAlias()
    {
        return shareFileAlias;
    }

    public void setShareFileAlias(String shareFileAlias)
    {
        this.shareFileAlias = shareFileAlias;
    }
}
