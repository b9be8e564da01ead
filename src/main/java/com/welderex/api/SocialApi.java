package com.welderex.api;

import com.welderex.feed2.ThumbnailResponse;
import com.welderex.utils.AppUtils;

import app.api.response.ApiResponse;

import java.util.Map;

/**
 * Client of users, friends and groups. A friend or a group is a channel; user lists arrive as
 * ThumbnailResponse (items: pId, altName, altLabel, pI, isLiked, isT, channelId), changes as
 * ApiResponse.
 */
public abstract class SocialApi extends PagedRequestBase {

	static final String CHANNEL_URL = "https://app.example/api/channelApi/";

	public SocialApi(String requestTag) {
		super(requestTag);
	}

	public SocialApi(String requestTag, int pageSize) {
		super(requestTag);
		this.pageSize = pageSize;
	}

	/** Adds a friend (channelId null) or removes one; on adding, msg is the new channel id. */
	public void createOrDeleteChannel(String friendId, String channelId, boolean create) {
		Map<String, String> params = userParams();
		params.put("friendId", friendId);
		if (create) {
			post(CHANNEL_URL + "createchannel?client=Android&friendId=" + friendId + "&uId=" + AppUtils.userPrefix,
					params);
		} else {
			params.put("channelId", channelId);
			post(CHANNEL_URL + "deletechannel?client=Android&channelId=" + channelId + "&friendId=" + friendId
					+ "&uId=" + AppUtils.userPrefix, params);
		}
	}

	/** The channel between the user and a friend: items[0].channelId, or no item. */
	public void getFriendship(String friendId) {
		get(CHANNEL_URL + "getfriendship?client=android&uId=" + AppUtils.userPrefix + "&friendId=" + friendId,
				ThumbnailResponse.class);
	}

	/** Friends and groups of the user. */
	public void getChannels(int loadMode) {
		updatePaging(loadMode);
		get(CHANNEL_URL + "getchannel?client=android&uId=" + AppUtils.userPrefix + pageQuery(),
				ThumbnailResponse.class);
	}

	/** Friends of the user, to share with. */
	public void execute(int loadMode) {
		updatePaging(loadMode);
		get(IxnoRixClient.BASE_URL + "userlist?client=Android&uId=" + AppUtils.userPrefix + pageQuery(),
				ThumbnailResponse.class);
	}

	/** Groups of the user: msg is a JSON array [{name, img, adm, id}]. */
	public void execute() {
		get(CHANNEL_URL + "getgroups?client=android&uId=" + AppUtils.userPrefix,
				ApiResponse.class);
	}

	/** The query comes already escaped by the caller. */
	public void searchUsers(String query) {
		get(IxnoRixClient.BASE_URL + "searchusers?client=Android&uId=" + AppUtils.userPrefix + "&q=" + query,
				ThumbnailResponse.class);
	}

	/** Users the user follows. */
	public void getFollowingUsers(int loadMode) {
		updatePaging(loadMode);
		get(IxnoRixClient.BASE_URL + "followingusers?client=Android&uId=" + AppUtils.userPrefix + pageQuery(),
				ThumbnailResponse.class);
	}

	/** channelIds: comma-separated friend channels to put in the new group. */
	public void createGroup(String userId, String channelIds, String groupName) {
		Map<String, String> params = userParams();
		params.put("uId", userId);
		params.put("channelIds", channelIds);
		params.put("groupName", groupName);
		post(CHANNEL_URL + "creategroup", params);
	}

	public void addGroupUser(String userId, String channelIds, Long groupId) {
		Map<String, String> params = userParams();
		params.put("uId", userId);
		params.put("channelIds", channelIds);
		params.put("groupId", String.valueOf(groupId));
		post(CHANNEL_URL + "addgroupuser", params);
	}

	/** msg is the JSON {"dataList": [{dispName, img, guid, pid}]}. */
	public void getGroupUsers(String groupId) {
		get(CHANNEL_URL + "getgroupusers?client=android&uId=" + AppUtils.userPrefix + "&groupId=" + groupId,
				ApiResponse.class);
	}

	/** memberId: the pid of a member row of getGroupUsers. */
	public void deleteGroupUser(String memberId) {
		Map<String, String> params = userParams();
		params.put("pId", memberId);
		post(CHANNEL_URL + "deletegroupuser", params);
	}

	public void deleteGroup(String groupId) {
		Map<String, String> params = userParams();
		params.put("groupId", groupId);
		post(CHANNEL_URL + "deletegroup", params);
	}
}
