package com.welderex.api;

import com.welderex.model.CommentHolder;
import com.welderex.utils.AppUtils;

import java.util.Map;

/**
 * Client of the comments of a post: list (CommentHolder), add and delete (ApiResponse).
 */
public abstract class CommentApi extends PagedRequestBase {

	static final String BASE_URL = IxnoRixClient.BASE_URL;

	public CommentApi(String requestTag) {
		super(requestTag);
	}

	public void loadComments(int loadMode, String exId) {
		updatePaging(loadMode);
		ApiRequests.get(this, BASE_URL + "comments?client=Android&uId=" + AppUtils.userPrefix + "&exId=" + exId + ApiRequests.pageQuery(this),
				CommentHolder.class);
	}

	/** The comment text is sent as the caller escaped it. */
	public void addComment(String exId, String parentId, String comment) {
		Map<String, String> params = ApiRequests.userParams();
		params.put("exId", exId);
		params.put("parentId", parentId);
		params.put("comment", comment);
		ApiRequests.post(this, BASE_URL + "addcomment", params);
	}

	public void deleteComment(String commentId) {
		Map<String, String> params = ApiRequests.userParams();
		params.put("commentId", commentId);
		ApiRequests.post(this, BASE_URL + "deletecomment", params);
	}
}
