/*
 * Carries one followed entry: an id, a hashtag, a user id, a following flag and two totals, each
 * stored and returned as given. The following flag has two accessor pairs,
 * isFollowing/setFollowing and getIsFollowing/setIsFollowing. All four read or write the same
 * field, so a value set through either name is seen through both.
 */
package com.welderex.model;

import java.io.Serializable;

/**
 * A followed hashtag or user with its totals. Like the holder that lists it, this class
 * implements Serializable.
 */
public class HashtagUserFollowing implements Serializable{

    public static final int IDENTIFIER_HASHTAG = 0;
    public static final int IDENTIFIER_USER = 1;


    private Long id;
    private String hashtag;
    private Long userId;
    /**
     * Primitive, so it is false until one of the two setters is called.
     */
    private boolean following;
    private int totalUsers;
    private int totalContents;

    public String getHashtag() {
        return hashtag;
    }

    public Long getId() {
        return id;
    }

    public boolean getIsFollowing() {
        return this.following;
    }

    public int getTotalContents() {
        return totalContents;
    }

    public int getTotalUsers() {
        return totalUsers;
    }

    public Long getUserId() {
        return this.userId;
    }

    public boolean isFollowing()
    {
        return this.following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsFollowing(boolean following) {
        this.following = following;
    }

    public void setTotalContents(int totalContents) {
        this.totalContents = totalContents;
    }

    public void setTotalUsers(int totalUsers) {
        this.totalUsers = totalUsers;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
