package ru.pelraro.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Sends events to Firebase Analytics. Firebase accepts names of at most 40 letters, digits and
 * underscores and values of at most 100 characters, so names and values are fitted to that.
 */
public class FirebaseTracker extends AnalyticsTracker {

    private static final int MAX_NAME_LENGTH = 40;
    private static final int MAX_VALUE_LENGTH = 100;

    private final FirebaseAnalytics analytics;

    public FirebaseTracker(FirebaseAnalytics analytics) {
        this.analytics = analytics;
    }

    @Override
    public void trackEvent(String name, Map<String, String> params) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> param : params.entrySet()) {
            String value = param.getValue();
            if (value != null && value.length() > MAX_VALUE_LENGTH) {
                value = value.substring(0, MAX_VALUE_LENGTH);
            }
            bundle.putString(toFirebaseName(param.getKey()), value);
        }
        analytics.logEvent(toFirebaseName(name), bundle);
    }

    /**
     * "Request_cgi-bin_sentmsg_Event" becomes "Request_cgi_bin_sentmsg_Event".
     */
    static String toFirebaseName(String name) {
        String result = name.replaceAll("[^A-Za-z0-9_]", "_");
        return result.length() > MAX_NAME_LENGTH ? result.substring(0, MAX_NAME_LENGTH) : result;
    }

    @Override
    public void onStart(Context context) {
    }

    @Override
    public void onStop(Context context) {
    }
}
