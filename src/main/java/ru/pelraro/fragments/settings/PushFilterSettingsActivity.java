/*
 * Shows one preference for each PushFilter.Type, with its group filter's on/off summary, and each
 * opens SocialPushFilterActivity for that group. The screen is first filled from the filters
 * passed in the intent, or from an empty FilterAccessor. It is rebuilt from the database each time
 * the activity resumes, and onPause unsubscribes the listener of that load.
 */
package ru.pelraro.fragments.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.database.pushfilters.LoadFiltersDbCommand;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.OnFiltersLoadedListener;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.util.SnackbarFactory;

/**
 * "Notify about": one entry per push filter group, on or off, each opening the screen of that
 * group's senders. Starts from the filters in the "filters" extra and reloads them on resume.
 */
public class PushFilterSettingsActivity extends BaseSettingsActivity implements OnFiltersLoadedListener.Subscriber {

    /**
     * Listener of the latest database load; a new one is made on every resume.
     */
    private OnFiltersLoadedListener filtersListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.push_filter_settings_title);
        // The screen is created empty in code, and onFiltersLoaded fills it.
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
        FilterAccessor filters = getIntent().getParcelableExtra("filters");
        // Without the extra, the screen starts from an empty accessor until the database load
        // answers.
        onFiltersLoaded(filters != null ? filters : new FilterAccessor());
    }

    @Override
    protected void onResume() {
        super.onResume();
        filtersListener = new OnFiltersLoadedListener(this);
        CommonDataManager.from(getApplicationContext())
                .submitRequest(new LoadFiltersDbCommand(getApplicationContext()), filtersListener);
    }

    @Override
    protected void onPause() {
        if (filtersListener != null) {
            filtersListener.unsubscribe();
        }
        super.onPause();
    }

    @Override
    public void onFiltersLoaded(FilterAccessor filterAccessor) {
        PreferenceScreen screen = getPreferenceScreen();
        // Each load replaces every entry, so repeated loads do not duplicate rows.
        screen.removeAll();
        for (PushFilter.Type type : PushFilter.Type.values()) {
            PushFilter groupFilter = filterAccessor.getGroupFilter(type);
            Preference preference = new Preference(this);
            // The key is push_filter_ followed by the type key, and it is sent as extra_key too,
            // so both screens use the same key.
            preference.setKey("push_filter_" + type.getKey());
            preference.setTitle(getGroupTitle(type));
            preference.setSummary(groupFilter.getState() ? R.string.settings_push_on : R.string.settings_push_off);
            // The whole accessor goes with the intent, just as this screen received it, along with
            // the group's key, its title and a default of true.
            Intent intent = new Intent(this, SocialPushFilterActivity.class)
                    .putExtra("filters", filterAccessor)
                    .putExtra("extra_filter_type_key", type.getKey())
                    .putExtra("extra_key", "push_filter_" + type.getKey())
                    .putExtra("extra_title", getString(getGroupTitle(type)))
                    .putExtra("extra_default_value", true);
            preference.setIntent(intent);
            screen.addPreference(preference);
        }
    }

    @Override
    public void onFiltersLoadingFailed() {
        SnackbarFactory.from(getApplicationContext()).error().message(R.string.error_loading_push_filters).show();
    }

    private static int getGroupTitle(PushFilter.Type type) {
        switch (type) {
            case SOCIALS:
                return R.string.push_filter_group_socials;
            case MAILINGS:
                return R.string.push_filter_group_mailings;
            default:
                // Every type other than SOCIALS and MAILINGS gets the discounts title.
                return R.string.push_filter_group_discounts;
        }
    }
}
