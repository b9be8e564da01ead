/*
 * Handles the guest public event list. It saves the list through WelderexHelper.saveEventsData,
 * then requests each listed event's data by name. Each request goes through a new EventItemTask
 * that carries the event's index and shares one Gson instance with the others.
 */
package com.welderex.utils.service;

import android.content.Context;

import com.welderex.api.EventApi;
import com.welderex.model.EventsDTO;
import com.welderex.model.EventsDataDTO;
import com.welderex.utils.WelderexHelper;

import com.google.gson.Gson;

import java.util.List;

class EventsTask extends EventApi {

    /**
     * EventItemTask reads this context to save event JSON and to load images.
     */
    final Context context;

    EventsTask(DownloadAssetsService service, String requestTag, Context context) {
        super(requestTag);
        this.context = context;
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
        WelderexHelper.saveEventsData(dto, context);
        EventItemTask task;
        EventsDataDTO item;
        List<EventsDataDTO> events = dto.getEventsList();
        if (events == null || events.size() <= 0) {
            return;
        }
        Gson serializer = new Gson();
        for (int itr = 0; itr < events.size(); itr++) {
            item = events.get(itr);
            task = new EventItemTask(EventsTask.this, EventsTask.this.requestTag, serializer);
            // EventItemTask reads this index to decide whether to preload images, which it does
            // only for indexes 0 and 1.
            task.setExtras(new Object[]{itr});
            task.getGuestEventDataByKey(item.getEventName());
        }
    }
}
