package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import com.my.mail.R;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.database.pushfilters.LoadFiltersDbCommand;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.pushfilters.OnFiltersLoadedListener;
import ru.pelraro.mailbox.content.pushfilters.PushFilterChangedObserver;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.util.push.SettingsUtil;

/**
 * Base of the notification screens: the master switch of a push setting, the push filters
 * (loaded from the database again whenever they change while the screen is shown) and the
 * messages shown when a change cannot reach the server.
 */
public abstract class PushBaseSettingsActivity extends SwitchActivity implements OnFiltersLoadedListener.Subscriber {

    private final PushFilterChangedObserver.PushController pushController = new FiltersController();
    private PushFilterChangedObserver filterObserver;
    private OnFiltersLoadedListener filtersListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filterObserver = createFilterObserver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getDataManager().registerObserver(filterObserver);
    }

    @Override
    protected void onPause() {
        getDataManager().unregisterObserver(filterObserver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (filtersListener != null) {
            filtersListener.unsubscribe();
        }
        super.onDestroy();
    }

    protected abstract PushFilterChangedObserver createFilterObserver();

    protected PushFilterChangedObserver.PushController getPushController() {
        return pushController;
    }

    private CommonDataManager getDataManager() {
        return CommonDataManager.from(getApplicationContext());
    }

    /**
     * Whether the push service gave this device a token, without which the server cannot be told
     * the new settings.
     */
    protected boolean isPushRegistered() {
        return ((MailApplication) getApplicationContext()).getPushTransport().getToken() != null;
    }

    /**
     * Sends the notification settings of every account to the server after the switch changed.
     */
    protected void onNotificationsStateChanged(boolean isEnabled) {
        SettingsUtil.sendSettingsAllAccounts(getApplicationContext());
    }

    /**
     * The "push" entry shows the switch state only where it is an entry of a list, not the
     * switch itself.
     */
    protected boolean shouldUpdatePushPreference() {
        return findPreference("push") != null;
    }

    protected void updatePushPreference(Preference preference) {
        preference.setSummary(getPushSummary(isSwitchOn(), this));
    }

    protected void showNoNetworkError(Activity activity) {
        showNoNetworkMessage(activity);
    }

    protected void showNoNetworkMessage(Activity activity) {
        SnackbarFactory.from(activity.getApplicationContext()).error().message(R.string.no_network_connection).show();
    }

    protected void showPushNotRegisteredError(Context context) {
        SnackbarFactory.from(context.getApplicationContext()).error().message(R.string.push_not_registered).show();
    }

    protected void showPushNotRegisteredMessage(Activity activity) {
        showPushNotRegisteredError(activity);
    }

    /**
     * "On" when no group or sender is switched off, else "selected only".
     */
    protected String getFilterSummary(boolean isFiltered, Context context) {
        return context.getString(isFiltered ? R.string.push_filter_summary_selected : R.string.push_filter_summary_all);
    }

    /**
     * The quiet hours ("from - to") while do-not-disturb is on, else "off".
     */
    protected String getDontDisturbSummary(SharedPreferences preferences, Context context) {
        if (!preferences.getBoolean("push_dont_disturb", false)) {
            return context.getString(R.string.push_dont_disturb_off);
        }
        return context.getString(R.string.push_dont_disturb_summary,
                preferences.getString("push_border_from", context.getString(R.string.push_border_from_default)),
                preferences.getString("push_border_to", context.getString(R.string.push_border_to_default)));
    }

    private class FiltersController implements PushFilterChangedObserver.PushController {
        @Override
        public void loadFilters() {
            if (filtersListener != null) {
                filtersListener.unsubscribe();
            }
            filtersListener = new OnFiltersLoadedListener(PushBaseSettingsActivity.this);
            getDataManager().submitRequest(new LoadFiltersDbCommand(getApplicationContext()), filtersListener);
        }
    }
}
