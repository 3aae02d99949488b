/*
 * Plain holder pairing an uploaded user head file's numeric ID with its URL, read and written
 * through getters and setters with no checks.
 */
package com.ralrovan.api.my.dto.view;

public class UploadUserHeadView
{
    private Integer userHeadFileId;
    private String userHeadUrl;

    public Integer getUserHeadFileId()
    {
        return userHeadFileId;
    }

    public void setUserHeadFileId(Integer userHeadFileId)
    {
        this.userHeadFileId = userHeadFileId;
    }

    public String getUserHeadUrl()
    {
        return userHeadUrl;
    }

    public void setUserHeadUrl(String userHeadUrl)
    {
        this.userHeadUrl = userHeadUrl;
    }

}
