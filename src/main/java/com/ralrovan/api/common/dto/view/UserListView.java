/*
 * Wraps a user search result as one list of items. The list is stored and returned as given, and
 * it may be null.
 */
package com.ralrovan.api.common.dto.view;

import java.util.List;

/**
 * 用户搜索结果
 */
public class UserListView {

    /**
     * 用户列表
     */
    private List<UserListItemView> users;

    public List<UserListItemView> getUsers() {
        return users;
    }

    public void setUsers(List<UserListItemView> users) {
        this.users = users;
    }
}
