/*
 * Names the analytics events a mail view can report and sends one to the tracker of a context,
 * with an empty attribute map each time.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import java.util.LinkedHashMap;

import ru.pelraro.analytics.AnalyticsTracker;

/**
 * Events that a mail view reports at most once per shown message.
 */
public enum AnalyticEvent {
    MESSAGE_VIEW_SCROLL("MessageViewScroll_Action"),
    MESSAGE_VIEW_SMART_REPLY_SHOWN("SmartReplyShown_View");

    private final String name;

    AnalyticEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Nothing here stops a repeat: every call tracks the event anew.
     */
    public void sendEvent(Context context) {
        AnalyticsTracker.from(context).trackEvent(name, new LinkedHashMap<String, String>());
    }
}
