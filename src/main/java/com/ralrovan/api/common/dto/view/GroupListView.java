/*
 * Carries one page of group list items together with the paging details for that page, held as two
 * plain properties with no logic of their own.
 */
package com.ralrovan.api.common.dto.view;

import com.ralrovan.common.dto.PagerView;

import java.util.List;

/**
 * 无约团列表
 */
public class GroupListView {

    /**
     * 无约团列表项
     */
    private List<GroupListItemView> groups;
    //分页信息
    private PagerView pager;

    public List<GroupListItemView> getGroups() {
        return groups;
    }

    public void setGroups(List<GroupListItemView> groups) {
        this.groups = groups;
    }

    public PagerView getPager() {
        return pager;
    }

    public void setPager(PagerView pager) {
        this.pager = pager;
    }
}
