// Stand-in for AppsFlyerLib (com.appsflyer:af-android-sdk; the served 6.x has no trackEvent and no
// members by these obfuscated names). Nothing is recorded or sent.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public final class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void startTracking(Application application, String devKey) {
    }

    /** The SDK's obfuscated setter of a boolean option (collect IMEI or Android ID). */
    public void a(boolean enabled) {
    }

    /** The SDK's obfuscated setter of a boolean option (collect IMEI or Android ID). */
    public void b(boolean enabled) {
    }

    /** The SDK's obfuscated {@code setCustomerUserId(String)}. */
    public void b(String customerUserId) {
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
    }
}
