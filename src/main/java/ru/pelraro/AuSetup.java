package ru.pelraro;

import android.content.pm.PackageManager;

import com.my.mail.R;
import com.nielsen.app.sdk.AppSdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the audience measurement session ({@link SessionHolder}); the measurement SDK starts
 * when the session is first asked for, with the app's measurement id, name and version.
 */
class AuSetup extends LazyServiceSetup<SessionHolder> {

    AuSetup() {
        super(SessionHolder.class);
    }

    @Override
    public SessionHolder create(MailApplication application) {
        try {
            JSONObject appInfo = new JSONObject()
                    .put("appid", application.getString(R.string.audience_measurement_app_id))
                    .put("appname", application.getString(R.string.app_name))
                    .put("appversion", application.getPackageManager()
                            .getPackageInfo(application.getPackageName(), 0).versionName);
            return new SessionHolder(new AppSdk(application, appInfo, null));
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Cannot describe the app to the measurement", e);
        }
    }
}
