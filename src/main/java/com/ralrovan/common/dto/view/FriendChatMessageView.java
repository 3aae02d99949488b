/*
 * Holds only the text of a friend-chat push; the setter and getter pass the string through
 * unchanged.
 */
package com.ralrovan.common.dto.view;

/**
 * 好友聊天推送消息
 */
public class FriendChatMessageView {

    /**
     * 消息内容
     */
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
