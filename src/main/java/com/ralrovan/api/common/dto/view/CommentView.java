/*
 * One comment as shown in a list: the commenter's avatar URL and nickname, the time and the text.
 * All are strings with plain accessors.
 */
package com.ralrovan.api.common.dto.view;

/**
 * 评论
 */
public class CommentView {

    /**
     * 评论者头像URL
     */
    private String commentUserHead;

    /**
     * 评论者昵称
     */
    private String commentUserNickname;

    /**
     * 评论时间（已格式化的字符串）
     */
    private String commentTime;

    /**
     * 评论内容
     */
    private String content;

    public String getCommentUserHead() {
        return commentUserHead;
    }

    public void setCommentUserHead(String commentUserHead) {
        this.commentUserHead = commentUserHead;
    }

    public String getCommentUserNickname() {
        return commentUserNickname;
    }

    public void setCommentUserNickname(String commentUserNickname) {
        this.commentUserNickname = commentUserNickname;
    }

    /**
     * The time arrives already formatted, so it is shown as received and cannot be sorted or
     * compared as a date without parsing.
     */
    public String getCommentTime() {
        return commentTime;
    }

    public void setCommentTime(String commentTime) {
        this.commentTime = commentTime;
    }

    /**
     * May be null when it is not set; no default is applied.
     */
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
