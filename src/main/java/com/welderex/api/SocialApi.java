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
		Map<String, String> params = ApiRequests.userParams();
		params.put("friendId", friendId);
		if (create) {
			ApiRequests.post(this, CHANNEL_URL + "createchannel?client=Android&friendId=" + friendId + "&uId=" + AppUtils.userPrefix,
					params);
		} else {
			params.put("channelId", channelId);
			ApiRequests.post(this, CHANNEL_URL + "deletechannel?client=Android&channelId=" + channelId + "&friendId=" + friendId
					+ "&uId=" + AppUtils.userPrefix, params);
		}
	}

	/** The channel between the user and a friend: items[0].channelId, or no item. */
	public void getFriendship(String friendId) {
		ApiRequests.get(this, CHANNEL_URL + "getfriendship?client=android&uId=" + AppUtils.userPrefix + "&friendId=" + friendId,
				ThumbnailResponse.class);
	}

	/** Friends and groups of the user. */
	public void getChannels(int loadMode) {
		updatePaging(loadMode);
		ApiRequests.get(this, CHANNEL_URL + "getchannel?client=android&uId=" + AppUtils.userPrefix + ApiRequests.pageQuery(this),
				ThumbnailResponse.class);
	}

	/** Friends of the user, to share with. */
	public void execute(int loadMode) {
		updatePaging(loadMode);
		ApiRequests.get(this, IxnoRixClient.BASE_URL + "userlist?client=Android&uId=" + AppUtils.userPrefix + ApiRequests.pageQuery(this),
				ThumbnailResponse.class);
	}

	/** Groups of the user: msg is a JSON array [{name, img, adm, id}]. */
	public void execute() {
		ApiRequests.get(this, CHANNEL_URL + "getgroups?client=android&uId=" + AppUtils.userPrefix,
				ApiResponse.class);
	}

	/** The query comes already escaped by the caller. */
	public void searchUsers(String query) {
		ApiRequests.get(this, IxnoRixClient.BASE_URL + "searchusers?client=Android&uId=" + AppUtils.userPrefix + "&q=" + query,
				ThumbnailResponse.class);
	}

	/** Users the user follows. */
	public void getFollowingUsers(int loadMode) {
		updatePaging(loadMode);
		ApiRequests.get(this, IxnoRixClient.BASE_URL + "followingusers?client=Android&uId=" + AppUtils.userPrefix + ApiRequests.pageQuery(this),
				ThumbnailResponse.class);
	}

	/** channelIds: comma-separated friend channels to put in the new group. */
	public void createGroup(String userId, String channelIds, String groupName) {
		Map<String, String> params = ApiRequests.userParams();
		// userId: the selected friends' user ids (comma list); uId stays the signed-in user.
		params.put("userIds", userId);
		params.put("channelIds", channelIds);
		params.put("groupName", groupName);
		ApiRequests.post(this, CHANNEL_URL + "creategroup", params);
	}

	public void addGroupUser(String userId, String channelIds, Long groupId) {
		Map<String, String> params = ApiRequests.userParams();
		params.put("userIds", userId);
		params.put("channelIds", channelIds);
		params.put("groupId", String.valueOf(groupId));
		ApiRequests.post(this, CHANNEL_URL + "addgroupuser", params);
	}

	/** msg is the JSON {"dataList": [{dispName, img, guid, pid}]}. */
	public void getGroupUsers(String groupId) {
		ApiRequests.get(this, CHANNEL_URL + "getgroupusers?client=android&uId=" + AppUtils.userPrefix + "&groupId=" + groupId,
				ApiResponse.class);
	}

	/** memberId: the pid of a member row of getGroupUsers. */
	public void deleteGroupUser(String memberId) {
		Map<String, String> params = ApiRequests.userParams();
		params.put("pId", memberId);
		ApiRequests.post(this, CHANNEL_URL + "deletegroupuser", params);
	}

	public void deleteGroup(String groupId) {
		Map<String, String> params = ApiRequests.userParams();
		params.put("groupId", groupId);
		ApiRequests.post(this, CHANNEL_URL + "deletegroup", params);
	}
}
