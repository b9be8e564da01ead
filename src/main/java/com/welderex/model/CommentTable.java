/*
 * Holds one comment entry: its text, a Long date, its own id, a user id, and ids of an example, a
 * parent comment and a parent example. Every field is stored and returned as given, with no checks
 * or derived values. The class implements Serializable, so it can travel inside CommentHolder's
 * list.
 */
package com.welderex.model;

import java.io.Serializable;

public class CommentTable implements Serializable {
    /**
     * Starts false. isForComment reads it and setForComment writes it, so the accessor names
     * differ from the field name.
     */
    private boolean isForComment=false;
    private Long commentDate;
    private String comment;
    private Long exampleId;
    private Long id;
    private Long parentCommentId;
    private Long parentExampleId;
    private Long userId;


    public String getComment() {
        return comment;
    }

    public Long getCommentDate() {
        return commentDate;
    }

    public Long getExampleId() {
        return this.exampleId;
    }

    public Long getId() {
        return this.id;
    }

    public Long getParentCommentId() {
        return this.parentCommentId;
    }

    public Long getParentExampleId() {
        return this.parentExampleId;
    }

    public Long getUserId() {
        return this.userId;
    }

    public boolean isForComment() {
        return this.isForComment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCommentDate(Long commentDate) {
        this.commentDate = commentDate;
    }

    public void setExampleId(Long exampleId) {
        this.exampleId = exampleId;
    }

    public void setForComment(boolean isForComment) {
        this.isForComment = isForComment;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setParentCommentId(Long parentCommentId) {
        this.parentCommentId = parentCommentId;
    }

    public void setParentExampleId(Long parentExampleId) {
        this.parentExampleId = parentExampleId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
