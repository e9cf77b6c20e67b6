package ru.pelraro;

import com.facebook.appevents.AppEventsLogger;

import ru.pelraro.mailapp.BuildFlags;
import ru.pelraro.util.FacebookTracker;

/**
 * Lets Facebook app events, which {@link FacebookTracker} logs to, count the app's launches and
 * sessions, when the build registers the third-party trackers.
 */
class AppEventSetup implements MailApplication.SetUpStep {

    @Override
    public void setUp(MailApplication application) {
        if (BuildFlags.analyticsEnabled) {
            AppEventsLogger.activateApp(application);
        }
    }
}
