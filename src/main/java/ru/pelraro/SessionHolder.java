package ru.pelraro;

import com.nielsen.app.sdk.AppSdk;

/**
 * The app's audience measurement session, started by {@link AuSetup}: the About screen links to
 * the page where the user opts out of it.
 */
public class SessionHolder {

    private final AppSdk mAppSdk;

    SessionHolder(AppSdk appSdk) {
        mAppSdk = appSdk;
    }

    /** Null or empty while the measurement has no session. */
    public String getOptOutUrl() {
        return mAppSdk.userOptOutURLString();
    }
}
