// Stand-in for MyTracker (com.my.tracker:mytracker-sdk, not on any reachable registry). Nothing is
// recorded or sent.
package com.my.tracker;

import android.app.Application;

import java.util.Map;

public final class MyTracker {

    private MyTracker() {
    }

    public static void initTracker(String sdkKey, Application application) {
    }

    public static void trackRegistrationEvent() {
    }

    public static void trackEvent(String name, Map<String, String> params) {
    }
}
