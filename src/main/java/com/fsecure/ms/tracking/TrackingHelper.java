package com.fsecure.ms.tracking;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the analytics service that the app reports to: keeps the events, with their values, in memory. */
public final class TrackingHelper {
    private static final TrackingHelper instance = new TrackingHelper();
    public final List<Object[]> events = new ArrayList<>();

    public static TrackingHelper getInstance() {
        return instance;
    }

    public synchronized void trackEvent(int event, String value) {
        events.add(new Object[] {event, value});
    }

    public synchronized void trackEvent(int event, String value, String extra) {
        events.add(new Object[] {event, value, extra});
    }

    public synchronized void trackEvent(int event, JSONObject values) {
        events.add(new Object[] {event, values});
    }
}
