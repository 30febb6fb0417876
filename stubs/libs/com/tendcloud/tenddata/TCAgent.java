// Stand-in for TalkingData's analytics agent (com.tendcloud.tenddata.TCAgent), which is not
// served on Maven Central. Nothing is sent anywhere: events are counted in memory, so a test can
// see that an event was counted.
package com.tendcloud.tenddata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class TCAgent {
    private static final Map<String, Integer> sEventCounts = new HashMap<>();

    private TCAgent() {
    }

    public static void onPageStart(Context context, String pageName) {
    }

    public static void onPageEnd(Context context, String pageName) {
    }

    public static synchronized void onEvent(Context context, String eventId) {
        increment(eventId);
    }

    public static synchronized void onEvent(Context context, String eventId, String eventLabel) {
        increment(eventId);
        increment(eventId + "\u0000" + eventLabel);
    }

    /** How often the event was counted, with any label. */
    public static synchronized int getEventCount(String eventId) {
        Integer n = sEventCounts.get(eventId);
        return n == null ? 0 : n;
    }

    /** How often the event was counted with this label. */
    public static synchronized int getEventCount(String eventId, String eventLabel) {
        return getEventCount(eventId + "\u0000" + eventLabel);
    }

    private static void increment(String key) {
        Integer n = sEventCounts.get(key);
        sEventCounts.put(key, n == null ? 1 : n + 1);
    }
}
