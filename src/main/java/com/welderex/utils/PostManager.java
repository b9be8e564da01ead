/*
 * Keeps two lists in SharedPreferences, each stored as one Gson JSON string: PostContent objects
 * inside a PostList under postHolderKey, and VidProcessDTO objects inside a VidProcessHolderDTO
 * under vidProcessHolderKey. Each lookup, save and removal of a post or process first loads and
 * parses the whole string through loadPostHolder or loadVidHolder, then changes the in-memory
 * list, then serializes the whole holder back and commits it. Those static methods are
 * synchronized on the class, so within one process one read-modify-write cannot interleave with
 * another. Posts are matched by postId and video processes by uniqueContentId.
 */
package com.welderex.utils;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welderex.model.VidProcessDTO;
import com.welderex.model.VidProcessHolderDTO;

import java.util.ArrayList;

public class PostManager {
    /**
     * Shared by every method in the class; it is built once in the static block, and
     * ensureSerializer rebuilds it with the same setting if it is ever null.
     */
    private static Gson serializer;
    public static String postContentKey="POSTCONTENT";
    public static String postManagerKey="post_manager";
    /**
     * The only key the post methods read and write; savePost clears the rest of the preferences
     * file when it writes here.
     */
    public static String postHolderKey="post_manager_hol";
    /**
     * Key for the video process list; savePost's clear() also removes it when both lists live in
     * the same preferences file.
     */
    public static String vidProcessHolderKey="vid_process_hol";
    public static String vidManagerKey="VIDMANAGER";
    public static String loadedPostManagerKey="loaded_post_manager";
    public static String postedPostManagerKey="posted_post_manager";
    static {
        GsonBuilder builder = new GsonBuilder();

        // only static fields are skipped, transient fields are serialized too
        builder.excludeFieldsWithModifiers(java.lang.reflect.Modifier.STATIC);
        serializer = builder.create();

    }
    /**
     * Parses the whole stored list on each call and returns the first post whose postId equals the
     * argument. Posts with a null postId are skipped, and a missing or empty stored string gives
     * null. The returned object is newly parsed, so changes to it persist only once it is passed
     * to savePost.
     */
    static synchronized public PostContent findPost(SharedPreferences prefs,String postId) {

        PostList allPosts = PostManager.loadPostHolder(prefs);
        if ( allPosts != null ) {
            ArrayList<PostContent> posts = allPosts.getPosts();
            int size = posts.size();
            for ( int i = 0; i < size; ++i ) {
                PostContent tempPost = posts.get(i);
                if(tempPost.getPostId()!=null&&tempPost.getPostId().equals(postId)){
                    return tempPost;
                }
            }

        }
        return null;
    }

    static synchronized public ArrayList<PostContent> getPosts(SharedPreferences prefs) {
        return loadPosts( prefs);
    }

    private static void ensureSerializer() {
        if ( serializer == null ) {
            GsonBuilder builder = new GsonBuilder();
            builder.excludeFieldsWithModifiers(java.lang.reflect.Modifier.STATIC);

            serializer = builder.create();
        }
    }
    /**
     * Inserts or updates by uniqueContentId: an entry with the same id is replaced at its
     * position, and otherwise the new one is appended. When nothing is stored yet, a new holder
     * and list are created, so the first save writes a one-item list.
     */
    static synchronized public void saveVidProcess(VidProcessDTO vidProcessDTO,SharedPreferences prefs) {

            VidProcessHolderDTO holder = PostManager.loadVidHolder(prefs);
            ArrayList<VidProcessDTO> items=null;

            if(holder!=null)
                items = holder.getProcessDTOs();
            else {
                holder=new VidProcessHolderDTO();
                items = new ArrayList<VidProcessDTO>();
            }
            if ( items == null ) {
                items = new ArrayList<VidProcessDTO>();
            }
            boolean wasFound=false;
            int size = items.size();
            for ( int i = 0; i < size; ++i ) {
                VidProcessDTO currPost = items.get(i);
                if(currPost.getUniqueContentId().equals(vidProcessDTO.getUniqueContentId())){
                    // Removing and then adding at the same index keeps the list order; the loop
                    // breaks at once, so the size read before the change is not used again.
                    items.remove(i);
                    items.add(i, vidProcessDTO);
                    wasFound = true;
                    break;
                }

            }
            if(!wasFound){
                items.add(vidProcessDTO);
            }
        holder.setProcessDTOs(items);
        SharedPreferences.Editor prefEditor = prefs.edit();
            ensureSerializer();
            String holderStr = serializer.toJson(holder);
            prefEditor.putString(vidProcessHolderKey, holderStr);
            // commit() writes synchronously, so a load right after this call sees the new list.
            prefEditor.commit();




    }
    /**
     * Works like saveVidProcess but is keyed on postId. Stored posts with a null postId never
     * match, and a post whose own postId is null never equals any stored id, so saving it always
     * appends another entry.
     */
    public static synchronized void savePost(PostContent post,SharedPreferences prefs) {

        PostList holder = PostManager.loadPostHolder(prefs);
        ArrayList<PostContent> items=null;

        if(holder!=null)
            items = holder.getPosts();
        else {
            holder=new PostList();
            items = new ArrayList<PostContent>();
        }
        if ( items == null ) {
            items = new ArrayList<PostContent>();
        }
        boolean wasFound=false;
        int size = items.size();
        for ( int i = 0; i < size; ++i ) {
            PostContent currPost = items.get(i);
            if(currPost.getPostId()!=null&&currPost.getPostId().equals(post.getPostId())){
                items.remove(i);
                items.add(i, post);
                AppLog.verbose("UPLOADBUG","REPLACED");
                wasFound = true;
                break;
            }

        }
        if(!wasFound){
            AppLog.verbose("UPLOADBUG","ADDED");
            items.add(post);
        }
        holder.setPosts(items);
        ensureSerializer();
        String holderStr = serializer.toJson(holder);
        SharedPreferences.Editor prefEditor = prefs.edit();
        // clear() removes every key in this preferences file, and SharedPreferences applies it
        // before the put whatever the call order, so after the commit the file holds only
        // postHolderKey.
        prefEditor.clear();
        prefEditor.putString(postHolderKey, holderStr);
        prefEditor.commit();
        AppLog.verbose("UPLOADBUG","SAVED "+post.getPostId());
        AppLog.verbose("UPLOADBUG","SAVED "+holderStr);



    }
    /**
     * Removes one key of any name; passing postHolderKey drops the whole post list, after which
     * loadPostHolder returns null.
     */
    static public void removeKey(String key,SharedPreferences prefs) {
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.remove(key);
        prefEditor.commit();
    }
    /**
     * Returns true only when a post with that postId was found. With keepPostSaved the post is
     * taken out and appended, so for posts A, B, C, removing B leaves A, C, B and still returns
     * true. The list is written back even when nothing matched, and unlike savePost this write
     * does not clear other keys.
     */
    static synchronized public boolean removePost(String postId, SharedPreferences prefs,boolean keepPostSaved) {

        PostList fullList = PostManager.loadPostHolder(prefs);
        boolean didRemove=false;
        if ( fullList != null ) {
            ArrayList<PostContent> posts = fullList.getPosts();
            int size = posts.size();
            for ( int i = 0; i < size; ++i ) {
                PostContent tempPost = posts.get(i);
                if(tempPost.getPostId()!=null&&tempPost.getPostId().equals(postId)){
                    AppLog.verbose("UPLOADBUG","REMOIVED "+postId);
                    posts.remove(i);
                    didRemove=true;
                    // re-append the post at the end of the list
                    if(keepPostSaved)
                        posts.add(tempPost);
                    // Breaking right after the change means the loop bound, read before the
                    // removal, is never compared against the shorter list.
                    break;
                }
            }
            fullList.setPosts(posts);
            SharedPreferences.Editor prefEditor = prefs.edit();

            ensureSerializer();
            String holderStr = serializer.toJson(fullList);
            prefEditor.putString(postHolderKey, holderStr);
            prefEditor.commit();
            return didRemove;

        }
        return false;




    }

    /**
     * Uses the same linear search as findPost over the video process list, matching
     * uniqueContentId and skipping entries whose id is null.
     */
    public static synchronized VidProcessDTO findVidProcess(SharedPreferences prefs,String uniqueContentId) {

        VidProcessHolderDTO allPosts = PostManager.loadVidHolder(prefs);
        if ( allPosts != null ) {
            ArrayList<VidProcessDTO> posts = allPosts.getProcessDTOs();
            int size = posts.size();
            for ( int i = 0; i < size; ++i ) {
                VidProcessDTO tempPost = posts.get(i);
                if(tempPost.getUniqueContentId()!=null&&tempPost.getUniqueContentId().equals(uniqueContentId)){
                    return tempPost;
                }
            }

        }
        return null;
    }

    /**
     * Returns the raw list from the stored holder, or null when nothing is stored; the list itself
     * is null when the stored JSON has no pc key.
     */
    static synchronized public ArrayList loadPosts(SharedPreferences prefs) {

        PostList allPosts = loadPostHolder(prefs);
        if(allPosts!=null)
        return allPosts.getPosts();
        return null;
    }
    /**
     * Deletes the first entry with a matching uniqueContentId and writes the holder back even when
     * none matched. When no holder is stored, it returns false without writing.
     */
    public static synchronized boolean removeVidProcess(String uniqueContentId, SharedPreferences prefs) {

            VidProcessHolderDTO holder = loadVidHolder(prefs);
            if(holder!=null) {
                ArrayList<VidProcessDTO> items = holder.getProcessDTOs();
                int size=items.size();
                boolean wasFound=false;
                for(int i=0;i<size;i++){
                    VidProcessDTO tempPost = items.get(i);
                    if(tempPost.getUniqueContentId()!=null&&tempPost.getUniqueContentId().equals(uniqueContentId)){
                        items.remove(i);
                        wasFound=true;
                        break;
                    }
                }
                holder.setProcessDTOs(items);
                SharedPreferences.Editor prefEditor = prefs.edit();

                ensureSerializer();
                String holderStr = serializer.toJson(holder);
                prefEditor.putString(vidProcessHolderKey, holderStr);
                prefEditor.commit();
                return wasFound;
            }
            else
                return false;

    }

    /**
     * A missing key and an empty string both mean that no list exists and give null, so the parser
     * is never handed an empty document. Otherwise the whole JSON is parsed into a new PostList on
     * each call.
     */
    static synchronized public PostList loadPostHolder(SharedPreferences prefs) {
        String holder = prefs.getString(postHolderKey, null);
        if ( holder == null || holder.equals("") ) {
            return null;
        }

        ensureSerializer();
        return serializer.fromJson(holder, PostList.class);
    }
    /**
     * Applies the same null and empty-string rule as loadPostHolder to the video process key.
     */
    public static synchronized VidProcessHolderDTO loadVidHolder(SharedPreferences prefs) {
        String holder = prefs.getString(vidProcessHolderKey, null);
        if ( holder == null || holder.equals("") ) {
            return null;
        }

        ensureSerializer();
        return serializer.fromJson(holder, VidProcessHolderDTO.class);
    }

    /**
     * Returns the newly parsed list, so edits to it persist only once the entries are written back
     * through saveVidProcess.
     */
    public static synchronized ArrayList<VidProcessDTO> getVidProcesses(SharedPreferences prefs) {
        VidProcessHolderDTO vidProcessHolderDTO=loadVidHolder(prefs);
        if(vidProcessHolderDTO!=null){
            return vidProcessHolderDTO.getProcessDTOs();
        }
        return null;
    }
}
