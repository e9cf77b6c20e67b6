package ru.pelraro.fragments.mailbox;

import java.io.Serializable;
import java.util.Map;

/**
 * Receives the analytics events of a mail view (scrolled, smart reply shown) and decides which
 * to send; it is kept across recreation, so it is Serializable.
 */
public interface AnalyticsEventListener extends Serializable {

    void onAnalyticsEvent(AnalyticEvent event, Map<String, String> attributes);

    /**
     * Lets the event be sent again once another message is shown.
     */
    void resetAnalyticsEventState(AnalyticEvent event, Map<String, String> attributes);

    /**
     * The last message id sent for each event name.
     */
    Map<String, String> getHandledAnalyticsEvents();
}
