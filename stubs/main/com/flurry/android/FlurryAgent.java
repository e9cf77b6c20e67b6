// Stand-in for FlurryAgent (com.flurry.android:analytics; init(Context, String) and
// setLocation(float, float) are gone from the served 12.x). Nothing is recorded or sent.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void setLocation(float latitude, float longitude) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }
}
