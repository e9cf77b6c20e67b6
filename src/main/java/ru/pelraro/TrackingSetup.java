package ru.pelraro;

import com.my.mail.R;
import com.my.tracker.MyTracker;

import ru.pelraro.mailapp.BuildFlags;
import ru.pelraro.util.MyTrackerTracker;

/**
 * Starts the MyTracker SDK that {@link MyTrackerTracker} sends its events to (the tracker itself
 * only forwards events), when the build registers the third-party trackers.
 */
class TrackingSetup implements MailApplication.SetUpStep {

    @Override
    public void setUp(MailApplication application) {
        if (BuildFlags.analyticsEnabled) {
            MyTracker.initTracker(application.getString(R.string.mytracker_id), application);
        }
    }
}
