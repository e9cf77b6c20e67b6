/*
 * Keeps the app's distributor name in default shared preferences and can fill it in once from a
 * system property. The constructor reads package info and preferences a single time, so both flags
 * stay fixed for the store's lifetime. performGetProp submits a GetSystemPropCmd through
 * CommonDataManager, and its listener passes a successful result to setDistributor, which writes
 * both memory and preferences. getDistributor prefers the in-memory value and otherwise falls back
 * to preferences, or to a built-in default when no name was ever stored.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import javax.annotation.Nullable;

import ru.pelraro.Distributors;
import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.GetSystemPropCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ServerStatusChecker;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.safeutils.SafeUtils;

@LogConfig(logLevel = Level.D, logTag = "DistributorStore")
public class DistributorStore {

    private static final Log LOG = Log.getLog(DistributorStore.class);

    private static final String PACKAGE_NAME = "com.my.mail";
    private static final String PREF_FIRST_LAUNCH_DISTRIBUTOR = "first_app_distributor";

    private final SharedPreferences mPrefsDefault;
    private final MailApplication mApp;
    /**
     * True only when package info was found and its first install time differs from its last
     * update time; a missing package counts as not updated.
     */
    private final boolean mIsMultipleAppUpdates;
    @Nullable
    private String mDistributor;
    /**
     * Taken once at construction. An empty stored string counts as absent because
     * TextUtils.isEmpty is used, and a later setDistributor does not change this flag.
     */
    private final boolean mIsDistributorExist;

    public DistributorStore(MailApplication app) {
        mPrefsDefault = PreferenceManager.getDefaultSharedPreferences(app);
        mApp = app;
        PackageInfo info = SafeUtils.from(app).getPackageInfo(PACKAGE_NAME, 0).withDefault(null).get();
        // Example: install and update times of 1000 and 1000 give false (never updated); 1000 and
        // 5000 give true.
        mIsMultipleAppUpdates = info != null && info.firstInstallTime != info.lastUpdateTime;
        mIsDistributorExist = !TextUtils.isEmpty(getDistributorFromPrefsOrNull(mApp));
        if (info != null) {
            LOG.d("info.firstInstallTime = " + info.firstInstallTime + " info.lastUpdateTime = " + info.lastUpdateTime + "; mIsOrganicInstall = " + mIsMultipleAppUpdates);
        }
    }

    private boolean isMultipleAppUpdates() {
        return mIsMultipleAppUpdates;
    }

    // Queries the distributor system property only when none is stored yet and the app has been updated
    public void performGetProp() {
        // Both flags are fixed at construction, so every call on the same store submits a new
        // query while no distributor was stored when the store was built.
        if (!mIsDistributorExist && isMultipleAppUpdates()) {
            GetSystemPropCmd cmd = new GetSystemPropCmd(mApp);
            GetSystemPropCmdCompleteListener listener = new GetSystemPropCmdCompleteListener(this);
            CommonDataManager.from(mApp).submitRequest(cmd, listener);
        }
    }

    public String getDistributor() {
        // An empty or unset field falls through to preferences, where a missing key yields the
        // built-in default. An empty string stored earlier by setDistributor is returned as is.
        return TextUtils.isEmpty(mDistributor) ? getDistributorFromPrefsDirectly(mPrefsDefault) : mDistributor;
    }

    @NonNull
    private static String getDistributorFromPrefsDirectly(SharedPreferences prefs) {
        return prefs.getString(PREF_FIRST_LAUNCH_DISTRIBUTOR, "google");
    }

    /*
    Note that returns "google" when prefs has no such a key
     */
    @NonNull
    public static Distributors.Distributor getDistributorFromPrefsDirectly(Context context) {
        return Distributors.Distributor.fromName(getDistributorFromPrefsDirectly(PreferenceManager.getDefaultSharedPreferences(context)));
    }

    /*
    Note that returns null when prefs has no such a key
    */
    @Nullable
    public static String getDistributorFromPrefsOrNull(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_FIRST_LAUNCH_DISTRIBUTOR, null);
    }

    public void setDistributor(String distributor) {
        if (distributor == null) {
            throw new IllegalArgumentException("distributor is null");
        }
        // The field is set before the asynchronous apply, so getDistributor on this instance sees
        // the new value at once, before the write reaches disk.
        mDistributor = distributor;
        mPrefsDefault.edit().putString(PREF_FIRST_LAUNCH_DISTRIBUTOR, mDistributor).apply();
    }

    private static class GetSystemPropCmdCompleteListener implements CommandCompleteListener {
        private final DistributorStore mStore;

        public GetSystemPropCmdCompleteListener(DistributorStore store) {
            mStore = store;
        }

        @Override
        public void onCommandComplete(Command cmd) {
            if (cmd instanceof GetSystemPropCmd) {
                // Only a GetSystemPropCmd whose result passes ServerStatusChecker is used; other
                // commands and failed results leave the stored state unchanged.
                if (ServerStatusChecker.statusOK(cmd.getResult())) {
                    CommandStatus<String> status = (CommandStatus<String>) cmd.getResult();
                    // The payload is passed on without a check; a null payload makes
                    // setDistributor throw IllegalArgumentException.
                    mStore.setDistributor(status.getData());
                }
            }
        }
    }
}
