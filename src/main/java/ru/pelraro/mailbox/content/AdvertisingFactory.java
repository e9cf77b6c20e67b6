/*
 * Two helpers for tracking: one filters stored statistics by action type, the other wraps URLs as
 * new rows waiting to be sent.
 */
package ru.pelraro.mailbox.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Picks the tracking URLs of one action type and turns URLs into {@link AdvertisingUrl}s to
 * store.
 */
public class AdvertisingFactory {

    public List<String> getTrackingUrlsByType(Collection<AdsStatistic> statistics, AdsStatistic.ActionType actionType) {
        List<String> urls = new ArrayList<>();
        for (AdsStatistic statistic : statistics) {
            // Keeps the input order and any duplicates; a null actionType matches statistics that
            // have no action type set.
            if (statistic.getActionType() == actionType) {
                urls.add(statistic.getUrl());
            }
        }
        return urls;
    }

    public Collection<AdvertisingUrl> createCollection(String... urls) {
        List<AdvertisingUrl> result = new ArrayList<>();
        for (String url : urls) {
            // Each new row has no id and zero attempts until it is stored.
            result.add(new AdvertisingUrl(url));
        }
        return result;
    }
}
