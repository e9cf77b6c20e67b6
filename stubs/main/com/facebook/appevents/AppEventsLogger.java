// Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.android:facebook-core). Nothing is
// recorded or sent.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Application application) {
    }

    public void logEvent(String eventName, Bundle parameters) {
    }
}
