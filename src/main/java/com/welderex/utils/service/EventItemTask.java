/*
 * Handles the response for one event's data, requested by EventsTask with the event's list index
 * as its only extra. Each response is serialized with the shared Gson instance and stored through
 * EventListFragment.saveEventJson under the event name. For the events at index 0 and 1 it also
 * preloads the image at every item's path.
 */
package com.welderex.utils.service;

import android.net.Uri;

import com.welderex.api.EventApi;
import com.welderex.model.EventsDTO;
import com.welderex.model.EventsDataDTO;
import com.welderex.ui.EventListFragment;
import com.welderex.utils.MediaUtils;

import com.google.gson.Gson;

class EventItemTask extends EventApi {

    final EventsTask eventsTask;
    final Gson serializer;

    EventItemTask(EventsTask eventsTask, String requestTag, Gson serializer) {
        super(requestTag);
        this.eventsTask = eventsTask;
        this.serializer = serializer;
    }

    @Override
    protected void showLoading() {

    }

    @Override
    protected void hideLoading() {

    }

    @Override
    public void onError() {

    }

    @Override
    public void onDataLoaded(Object data) {
        if (data == null) {
            return;
        }
        EventsDTO dto = (EventsDTO) data;
        String eventName = dto.getEventName();
        String eventData = serializer.toJson(dto);
        EventListFragment.saveEventJson(eventData, eventName, eventsTask.context);

        Object[] extras = getExtras();

        // The JSON has already been saved at this point, so an event with no items is still
        // stored.
        if (dto.getEventsList() == null || dto.getEventsList().size() <= 0) {
            return;
        }
        // The extra is the Integer index set in EventsTask and is unboxed by the cast; e.g. index
        // 2 skips the image preload.
        int itemValue = (int) extras[0];
        if (itemValue <= 1) {
            EventsDataDTO item;
            String path;
            for (int itr = 0; itr < dto.getEventsList().size(); itr++) {
                item = dto.getEventsList().get(itr);
                path = item.getPath();
                MediaUtils mediaUtils = new MediaUtils() {
                    @Override
                    public void onImageLoaded(boolean success, Uri uri, int loadedType) {

                    }
                };
                mediaUtils.loadImage(path, eventsTask.context);
            }
        }
    }
}
