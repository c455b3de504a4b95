package com.fsecure.ms.tracking;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Records the app's tracking events with their values; there is no analytics server. */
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
