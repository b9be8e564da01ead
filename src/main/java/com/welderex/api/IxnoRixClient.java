package com.welderex.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welderex.database.WelderexDatabaseHelper;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;
import com.welderex.model.HashtagUserFollowingHolder;
import com.welderex.utils.AppUtils;

import app.api.response.ApiResponse;
import app.profile.state.ProfileState;

import java.util.Map;

/**
 * Client of the content API: posts ("threads"), feeds, hashtags, likes, shares and the batch
 * posting configuration. Each call reports through the PagedRequestBase callbacks; Volley delivers
 * the parsed reply on the main thread. Paged calls send sId (first item) and inc (page size).
 */
public abstract class IxnoRixClient extends PagedRequestBase {

	static final String BASE_URL = "https://app.example/api/ixnorix/";
	static final String SINGLE_POST_URL = "https://service.example/api/ixnorix/singlepost";

	/** The request tag, under the names subclasses use. */
	protected final String tag;
	protected final String TAG;

	public IxnoRixClient(String requestTag) {
		super(requestTag);
		this.tag = requestTag;
		this.TAG = requestTag;
	}

	public IxnoRixClient(String requestTag, int pageSize) {
		super(requestTag);
		this.tag = requestTag;
		this.TAG = requestTag;
		this.pageSize = pageSize;
	}

	// ---- single posts -> ThumbnailItem

	public void loadSinglePost(String exId) {
		ApiRequests.get(this, SINGLE_POST_URL + "?client=Android&exId=" + exId + "&uId=" + AppUtils.userPrefix, ThumbnailItem.class);
	}

	public void loadSinglePostEvent(String threadId) {
		loadSinglePost(threadId);
	}

	public void loadContent(String exId) {
		loadSinglePost(exId);
	}

	public void loadContentById(String exId) {
		loadSinglePost(exId);
	}

	/**
	 * Saves a post into the local feed tables (Threads for a thread, ThreadsContent for a
	 * reaction) and hands it back through onDataLoaded on the main thread.
	 */
	public void cacheThread(Context context, final ThumbnailItem post, String eid, String parId) {
		showLoading();
		if (post != null) {
			new WelderexDatabaseHelper(context).saveThread(post,
					(eid != null && eid.equals(parId)) ? "Threads" : "ThreadsContent");
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onDataLoaded(post);
			}
		});
		hideLoading();
	}

	/** Reply: ApiResponse whose msg is the JSON the post upload would have returned. */
	public void checkPostStatus(String uniqueKey) {
		ApiRequests.get(this, BASE_URL + "poststatus?client=Android&uId=" + AppUtils.userPrefix + "&uniqueId=" + ApiRequests.encode(uniqueKey),
				ApiResponse.class);
	}

	/** Reply: ApiResponse whose msg is the JSON {title, description, keywords, imageUrl} of the page. */
	public void fetchUrlData(String url) {
		ApiRequests.get(this, BASE_URL + "urldata?client=Android&uId=" + AppUtils.userPrefix + "&url=" + ApiRequests.encode(url), ApiResponse.class);
	}

	// ---- feeds -> ThumbnailResponse

	/** Home feed of the user. */
	public void loadUserThreads(int loadMode) {
		updatePaging(loadMode);
		ApiRequests.get(this, BASE_URL + "userthreads?client=Android&uId=" + AppUtils.userPrefix + ApiRequests.pageQuery(this), ThumbnailResponse.class);
	}

	public void loadThreads(int loadMode) {
		loadUserThreads(loadMode);
	}

	/** Posts of a hashtag; "#trending" is the public feed. */
	public void loadHashtagContent(int loadMode, String hashtag) {
		updatePaging(loadMode);
		ApiRequests.get(this, BASE_URL + "hashtagthreads?client=Android&uId=" + AppUtils.userPrefix + "&hashtag=" + ApiRequests.encode(hashtag)
				+ ApiRequests.pageQuery(this), ThumbnailResponse.class);
	}

	public void loadTaggedThreads(int loadMode, String hashtag) {
		loadHashtagContent(loadMode, hashtag);
	}

	/** Posts of a Discover hashtag tab. */
	public void loadFeeds(int loadMode, String hashtag) {
		loadHashtagContent(loadMode, hashtag);
	}

	/** Posts created by a user; null means the current user. */
	public void loadUserContent(int loadMode, String userId) {
		updatePaging(loadMode);
		ApiRequests.get(this, BASE_URL + "usercontent?client=Android&uId=" + AppUtils.userPrefix + "&pId="
				+ (userId != null ? userId : AppUtils.userPrefix) + ApiRequests.pageQuery(this), ThumbnailResponse.class);
	}

	/** Posts a user liked; null means the current user. */
	public void loadLikedContent(int loadMode, String userId) {
		updatePaging(loadMode);
		ApiRequests.get(this, BASE_URL + "likedcontent?client=Android&uId=" + AppUtils.userPrefix + "&pId="
				+ (userId != null ? userId : AppUtils.userPrefix) + ApiRequests.pageQuery(this), ThumbnailResponse.class);
	}

	/** All clips and reactions of a thread. */
	public void loadUserThreadContent(int loadMode, String parentId) {
		updatePaging(loadMode);
		ApiRequests.get(this, BASE_URL + "threadcontent?client=Android&uId=" + AppUtils.userPrefix + "&parentId=" + parentId
				+ ApiRequests.pageQuery(this), ThumbnailResponse.class);
	}

	/** Posts made with a template. */
	public void loadEventThreads(int loadMode, String eventDataId) {
		updatePaging(loadMode);
		ApiRequests.get(this, BASE_URL + "eventthreads?client=Android&uId=" + AppUtils.userPrefix + "&eventDataId=" + eventDataId
				+ ApiRequests.pageQuery(this), ThumbnailResponse.class);
	}

	/** Users taking part in a thread. */
	public void loadThreadUsers(int parentId, int sId, int eId, int inc) {
		ApiRequests.get(this, "https://app.example/api/channelApi/getthreadusers?client=android&eId=" + eId + "&inc=" + inc
				+ "&parentId=" + parentId + "&sId=" + sId + "&uId=" + AppUtils.userPrefix, ThumbnailResponse.class);
	}

	/** Text search over posts. */
	public void search(int loadMode, String query) {
		updatePaging(loadMode);
		ApiRequests.get(this, BASE_URL + "search?client=Android&uId=" + AppUtils.userPrefix + "&q=" + ApiRequests.encode(query) + ApiRequests.pageQuery(this),
				ThumbnailResponse.class);
	}

	// ---- hashtags -> HashtagUserFollowingHolder

	public void searchHashtags(int loadMode, String query) {
		updatePaging(loadMode);
		ApiRequests.get(this, BASE_URL + "searchhashtags?client=Android&uId=" + AppUtils.userPrefix + "&q=" + ApiRequests.encode(query)
				+ ApiRequests.pageQuery(this), HashtagUserFollowingHolder.class);
	}

	/** Hashtags the current user follows. */
	public void loadFollowingHashtags(int loadMode) {
		loadUserFollowingHashtags(loadMode, AppUtils.userPrefix);
	}

	public void loadFollowedHashtags(int loadMode) {
		loadFollowingHashtags(loadMode);
	}

	/** Hashtags a user follows. */
	public void loadUserFollowingHashtags(int loadMode, String userId) {
		updatePaging(loadMode);
		ApiRequests.get(this, BASE_URL + "followinghashtags?client=Android&uId=" + AppUtils.userPrefix + "&pId=" + userId
				+ ApiRequests.pageQuery(this), HashtagUserFollowingHolder.class);
	}

	/** Totals of a hashtag: thC[0] has totalContents and following. */
	public void loadHashtagInfo(int loadMode, String hashtag) {
		updatePaging(loadMode);
		ApiRequests.get(this, BASE_URL + "hashtaginfo?client=Android&uId=" + AppUtils.userPrefix + "&hashtag=" + ApiRequests.encode(hashtag)
				+ ApiRequests.pageQuery(this), HashtagUserFollowingHolder.class);
	}

	// ---- actions -> ApiResponse

	/** Follows the hashtag, or unfollows it when already followed. */
	public void toggleHashtagFollow(String hashtag) {
		Map<String, String> params = ApiRequests.userParams();
		params.put("hashtag", hashtag);
		ApiRequests.post(this, BASE_URL + "togglehashtagfollow", params);
	}

	/** Replaces the hashtags of a post with a comma-separated list. */
	public void updateHashtags(String exId, String hashtags) {
		Map<String, String> params = ApiRequests.userParams();
		params.put("exId", exId);
		params.put("hashtags", hashtags);
		ApiRequests.post(this, BASE_URL + "updatehashtags", params);
	}

	/** Shares a post with friends, given as a comma-separated list of channel ids. */
	public void shareContent(String channelIds, String exId) {
		Map<String, String> params = ApiRequests.userParams();
		params.put("channelIds", channelIds);
		params.put("exId", exId);
		ApiRequests.post(this, BASE_URL + "sharecontent", params);
	}

	public void sendLike(String exId, boolean like) {
		Map<String, String> params = ApiRequests.userParams();
		params.put("exId", exId);
		params.put("like", String.valueOf(like));
		ApiRequests.post(this, BASE_URL + "like", params);
	}

	public void incrementShareCount(String exId) {
		Map<String, String> params = ApiRequests.userParams();
		params.put("exId", exId);
		ApiRequests.post(this, BASE_URL + "sharecount", params);
	}

	// ---- batch posting

	/** Reply: ApiResponse whose msg is the JSON batch posting configuration. */
	public void loadFeedBatch() {
		ApiRequests.get(this, BASE_URL + "feedbatch?client=Android&uId=" + AppUtils.userPrefix, ApiResponse.class);
	}

	/** Reply: ApiResponse whose msg is the news feed access token. */
	public void fetchFeedlyToken() {
		ApiRequests.get(this, BASE_URL + "feedlytoken?client=Android&uId=" + AppUtils.userPrefix, ApiResponse.class);
	}

	public void refreshFeedlyToken() {
		ApiRequests.get(this, BASE_URL + "feedlytoken?client=Android&uId=" + AppUtils.userPrefix + "&refresh=true", ApiResponse.class);
	}

	/** Reply: JSON array of topic names, handed on as a List of String. */
	public void loadFeedlyLabels(String token) {
		ApiRequests.get(this, BASE_URL + "feedlylabels?client=Android&uId=" + AppUtils.userPrefix + "&token=" + ApiRequests.encode(token),
				String[].class);
	}

	/** Reply: JSON array of stream ids, handed on as a List of String. */
	public void loadFeedlyCollectionIds(String token, String topic) {
		ApiRequests.get(this, BASE_URL + "feedlycollections?client=Android&uId=" + AppUtils.userPrefix + "&token=" + ApiRequests.encode(token)
				+ "&topic=" + ApiRequests.encode(topic), String[].class);
	}

	/**
	 * Reply: JSON array of articles {name: source, email: title, lastUpdated}, handed on as a List
	 * of ProfileState. lookbackMs is how far back the articles may go.
	 */
	public void loadFeedlyStream(String streamId, String token, long lookbackMs) {
		ApiRequests.get(this, BASE_URL + "feedlystream?client=Android&uId=" + AppUtils.userPrefix + "&streamId=" + ApiRequests.encode(streamId)
				+ "&token=" + ApiRequests.encode(token) + "&lookbackMs=" + lookbackMs, ProfileState[].class);
	}
}
