package ru.pelraro;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Tells the application whether this start is the first after an update: the version code
 * stored (as a long) under {@link MailApplication#KEY_PREF_APP_VERSION} differs from the
 * installed one. A fresh install is no upgrade. The installed version is then stored; it is the
 * version {@link ru.pelraro.util.AppVersionCheck} reads.
 */
@LogConfig(logLevel = Level.D, logTag = "UpgradeSetup")
class UpgradeSetup implements MailApplication.SetUpStep {

    private static final Log LOG = Log.getLog(UpgradeSetup.class);

    @Override
    public void setUp(MailApplication application) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        long current;
        try {
            current = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e("Cannot read the app version", e);
            return;
        }
        long stored = prefs.getLong(MailApplication.KEY_PREF_APP_VERSION, 0);
        application.setAppUpgraded(stored != 0 && stored != current);
        if (stored != current) {
            prefs.edit().putLong(MailApplication.KEY_PREF_APP_VERSION, current).apply();
        }
    }
}
