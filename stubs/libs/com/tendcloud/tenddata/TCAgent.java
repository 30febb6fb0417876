// Stand-in for TalkingData's analytics agent (com.tendcloud.tenddata.TCAgent), which is not
// served on Maven Central. Nothing is sent anywhere: page visits and events are counted in memory,
// so a test can see that an event was counted.
package com.tendcloud.tenddata;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TCAgent {
    private static final Map<String, Integer> sEventCounts = new HashMap<>();
    private static final Map<String, Integer> sPageStarts = new HashMap<>();
    private static final Set<String> sOpenPages = new HashSet<>();

    private TCAgent() {
    }

    public static synchronized void onPageStart(Context context, String pageName) {
        increment(sPageStarts, pageName);
        sOpenPages.add(pageName);
    }

    public static synchronized void onPageEnd(Context context, String pageName) {
        sOpenPages.remove(pageName);
    }

    public static synchronized void onEvent(Context context, String eventId) {
        increment(sEventCounts, eventId);
    }

    public static synchronized void onEvent(Context context, String eventId, String eventLabel) {
        increment(sEventCounts, eventId);
        increment(sEventCounts, eventId + "\u0000" + eventLabel);
    }

    /** How often the event was counted, with any label. */
    public static synchronized int getEventCount(String eventId) {
        Integer n = sEventCounts.get(eventId);
        return n == null ? 0 : n;
    }

    /** How often the event was counted with this label. */
    public static synchronized int getEventCount(String eventId, String eventLabel) {
        Integer n = sEventCounts.get(eventId + "\u0000" + eventLabel);
        return n == null ? 0 : n;
    }

    /** How often the page was started. */
    public static synchronized int getPageStartCount(String pageName) {
        Integer n = sPageStarts.get(pageName);
        return n == null ? 0 : n;
    }

    /** Whether the page was started and not ended since. */
    public static synchronized boolean isPageOpen(String pageName) {
        return sOpenPages.contains(pageName);
    }

    /** Forgets all counts. */
    public static synchronized void reset() {
        sEventCounts.clear();
        sPageStarts.clear();
        sOpenPages.clear();
    }

    private static void increment(Map<String, Integer> map, String key) {
        Integer n = map.get(key);
        map.put(key, n == null ? 1 : n + 1);
    }
}
