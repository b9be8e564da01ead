/*
 * Groups EventsDataDTO entries under an event id and name. The list is kept by reference and stays
 * null until setEventsList is called, so callers must handle a null getEventsList.
 */
package com.welderex.model;

import java.io.Serializable;
import java.util.ArrayList;

public class EventsDTO implements Serializable {

    private Long eventId;
    private String eventName;
    private ArrayList<EventsDataDTO> eventsList;

    public Long getEventId() {
        return this.eventId;
    }

    public String getEventName() {
        return this.eventName;
    }

    public ArrayList<EventsDataDTO> getEventsList() {
        return this.eventsList;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setEventsList(ArrayList<EventsDataDTO> eventsList) {
        this.eventsList = eventsList;
    }
}
