/*
 * Wraps the PostContent list so Gson writes it as one JSON object with the array under key pc, and
 * PostManager saves it whole.
 */
package com.welderex.utils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PostList implements Serializable {
    @SerializedName("pc")
    ArrayList<PostContent> posts=null;

    public ArrayList<PostContent> getPosts() {
        return posts;
    }

    public void setPosts(ArrayList<PostContent> posts) {
        this.posts = posts;
    }
}
