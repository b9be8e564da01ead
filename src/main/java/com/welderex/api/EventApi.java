package com.welderex.api;

import com.welderex.model.EventsDTO;
import com.welderex.model.EventsDataDTO;
import com.welderex.utils.AppUtils;

import org.json.JSONObject;

import java.util.Map;

/**
 * Client of the templates ("events"): an event holds a list of templates (EventsDataDTO). Lists
 * arrive as EventsDTO, single templates as EventsDataDTO, changes as ApiResponse.
 */
public abstract class EventApi extends PagedRequestBase {

	static final String BASE_URL = "https://api.example/api/eventApi/";

	public EventApi(String requestTag) {
		super(requestTag);
	}

	/** Templates of an event, by its key ("#name", "#Url", "#WelderexTrending"...) -> EventsDTO. */
	public void getEventDataByKey(String key) {
		ApiRequests.get(this, BASE_URL + "geteventsdata?client=android&sKey=" + ApiRequests.encode(key) + "&uId=" + AppUtils.userPrefix,
				EventsDTO.class);
	}

	/** Same as getEventDataByKey, without a user. */
	public void getGuestEventDataByKey(String key) {
		ApiRequests.get(this, BASE_URL + "geteventsdata?client=android&sKey=" + ApiRequests.encode(key), EventsDTO.class);
	}

	/** One template -> EventsDataDTO. */
	public void getEventData(long eventDataId) {
		ApiRequests.get(this, BASE_URL + "geteventdata?client=android&eventDataId=" + eventDataId + "&uId=" + AppUtils.userPrefix,
				EventsDataDTO.class);
	}

	/** The template for sharing a link as a video -> EventsDataDTO. */
	public void getShareTemplate() {
		ApiRequests.get(this, BASE_URL + "sharetemplate?client=android&uId=" + AppUtils.userPrefix, EventsDataDTO.class);
	}

	/** Public templates, optionally matching tags (null for all) -> EventsDTO. */
	public void getPublicEvents(String tags) {
		ApiRequests.get(this, BASE_URL + "publicevents?client=android&uId=" + AppUtils.userPrefix + "&tags=" + ApiRequests.encode(tags),
				EventsDTO.class);
	}

	/** Same as getPublicEvents, without a user. */
	public void getGuestPublicEvents(String tags) {
		ApiRequests.get(this, BASE_URL + "publicevents?client=android&tags=" + ApiRequests.encode(tags), EventsDTO.class);
	}

	/** Public templates owned by a user -> EventsDTO. */
	public void getUserPublicEvents(String tags, String userId) {
		ApiRequests.get(this, BASE_URL + "publicevents?client=android&uId=" + AppUtils.userPrefix + "&pId=" + userId + "&tags="
				+ ApiRequests.encode(tags), EventsDTO.class);
	}

	public void deleteEvent(long eventDataId) {
		Map<String, String> params = ApiRequests.userParams();
		params.put("eventDataId", String.valueOf(eventDataId));
		ApiRequests.post(this, BASE_URL + "deleteEvent", params);
	}

	public void deleteEventData(Long eventDataId) {
		deleteEvent(eventDataId);
	}

	/** Creates an event named eventName ("#name") with a thumbnail. */
	public void createEvent(String eventName, String thumbnailUrl) {
		Map<String, String> params = ApiRequests.userParams();
		params.put("eventName", eventName);
		if (thumbnailUrl != null) {
			params.put("thumbnail", thumbnailUrl);
		}
		ApiRequests.post(this, BASE_URL + "createevent", params);
	}

	/** Creates an event from {"eventName", "templateJSON": [...]} under a parent event. */
	public void createDynamicEvent(JSONObject event, long parentEventId) {
		Map<String, String> params = ApiRequests.userParams();
		params.put("eventJSON", event.toString());
		params.put("parentEventId", String.valueOf(parentEventId));
		ApiRequests.post(this, BASE_URL + "createdynamicevent", params);
	}
}
