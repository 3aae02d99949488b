/*
 * A recommended user with only an avatar URL and a nickname. There is no id, so this class alone
 * cannot map an item back to a user.
 */
package com.ralrovan.api.contact.dto.view;

/**
 * 推荐用户列表项
 */
public class RecommendUserListItemView {

    /**
     * 头像URL
     */
    private String head;

    /**
     * 昵称
     */
    private String nickname;

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
