/*
 * Collects CommentTable entries into one ArrayList, alongside the Integer fields sI, eI and inc, a
 * string wSK and a Long c. Each field is reached through getters and setters with longer names,
 * such as getStartIndex for sI and getWebSafeKey for wSK. getComments and setComments pass the
 * list itself rather than a copy, so a caller that edits the returned list changes the holder.
 */
package com.welderex.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CommentHolder implements Serializable{

    private Long c;
    private ArrayList<CommentTable> comments;
    private Integer eI;
    private Integer inc;
    private Integer sI;
    private String wSK;

    /**
     * Both add methods create the list on first use. getComments returns null only before any add,
     * or after setComments(null).
     */
    public void addComment(CommentTable commentTable) {
        if (comments == null) {
            comments = new ArrayList<>();
        }
        comments.add(commentTable);
    }
    /**
     * A null argument makes addAll throw a NullPointerException, after the empty list has already
     * been created.
     */
    public void addComments(List<CommentTable> commentTableList) {
        if (comments == null) {
            comments = new ArrayList<>();
        }
        comments.addAll(commentTableList);
    }

    public Long getC() {
        return this.c;
    }

    public ArrayList<CommentTable> getComments() {
        return comments;
    }

    public Integer getEndIndex() {
        return this.eI;
    }

    public Integer getInc() {
        return this.inc;
    }

    public Integer getStartIndex() {
        return this.sI;
    }

    public String getWebSafeKey() {
        return this.wSK;
    }

    /**
     * Takes a primitive long, so c can be null only until this is first called.
     */
    public void setC(long c) {
        this.c = c;
    }

    public void setComments(ArrayList<CommentTable> comments) {
        this.comments = comments;
    }

    public void setEndIndex(Integer endIndex) {
        this.eI = endIndex;
    }

    public void setInc(Integer inc) {
        this.inc = inc;
    }

    public void setStartIndex(Integer startIndex) {
        this.sI = startIndex;
    }

    public void setWebSafeKey(String webSafeKey) {
        this.wSK = webSafeKey;
    }
}
