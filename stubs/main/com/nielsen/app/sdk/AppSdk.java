// Stand-in for the audience measurement SDK's AppSdk (com.nielsen.app.sdk, not served by a public
// registry): it measures nothing, so it has no session and no opt-out page.
package com.nielsen.app.sdk;

import android.content.Context;

import org.json.JSONObject;

public class AppSdk {

    public AppSdk(Context context, JSONObject appInfo, IAppNotifier notifier) {
    }

    /** The page where the user opts out of measurement; null, as nothing is measured. */
    public String userOptOutURLString() {
        return null;
    }
}
