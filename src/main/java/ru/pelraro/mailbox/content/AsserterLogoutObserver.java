package ru.pelraro.mailbox.content;

import android.app.Activity;
import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Reports a screen that is still open on an account whose session ended, so such cases show up in
 * the logs.
 */
@LogConfig(logLevel = Level.D, logTag = "AsserterLogoutObserver")
public class AsserterLogoutObserver implements AuthAccessProcessor.LogoutObserver {

    private static final Log LOG = Log.getLog(AsserterLogoutObserver.class);

    private final Activity mActivity;

    public AsserterLogoutObserver(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onLogout(Context context, MailboxProfile profile) {
        if (!mActivity.isFinishing()) {
            LOG.e("Session of " + profile.getLogin() + " ended while " + mActivity + " is open");
        }
    }
}
