/*
 * Settings screen for one group of push filters, chosen by a filter type passed in the intent
 * along with a parcelable FilterAccessor. The group's own state drives the master switch inherited
 * from SwitchActivity. The group's child filters fill a PushFilterAdapter that is shown only while
 * the group is on; otherwise the empty text for that filter type appears. The switch is refused
 * without network or push registration; otherwise the change goes through PushFilterEditor, and
 * each filter load passed to onFiltersLoaded re-reads the group and its children.
 */
package ru.pelraro.fragments.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import java.util.ArrayList;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterChangedObserver;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEditor;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.utils.NetworkUtils;

public class SocialPushFilterActivity extends PushBaseSettingsActivity {
	
	/**
	 * Set at the end of onCreate; onCheckedChanged relies on it to mark the group.
	 */
	protected PushFilterEditor pushFilterEditor;
	/**
	 * The group filter whose state is the switch state; each load replaces it with the accessor's
	 * current object for the same type.
	 */
	protected PushFilter pushFilter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.fragments.settings.SocialPushFilterActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_switch_preference_activity);
        addListHeader();
        setupAdapter();
        // pushFilter is first set here, so anything reading it, such as getEmptyTitle and
        // bindSwitch through isSwitchOn, must run after this call.
        loadFiltersFromIntent();
        TextView emptyView = (TextView) findViewById(android.R.id.empty);
        emptyView.setText(getEmptyTitle());
        bindSwitch(findSwitch());
        pushFilterEditor = new PushFilterEditor(this, getDataManager());
    }

	@Override
	protected PushFilterChangedObserver createFilterObserver() {
        // The observer is built from the push controller; PushFilterChangedObserver decides what
        // it watches and when it reports.
        return PushFilterChangedObserver.createFiltersChangeObserver(getPushController());
	}

	@Override
	public void onFiltersLoaded(FilterAccessor filterAccessor) {
		// The type is read from the previous pushFilter, so pushFilter must already be set. The
		// group object is swapped before its children go into the adapter, and visibility is then
		// recomputed from the new group's state.
		pushFilter = filterAccessor.getGroupFilter(pushFilter.getFilterType());
		getFilterAdapter().setFilters(filterAccessor.get(pushFilter.getFilterType()));
		updateVisibility();
	}

	@Override
	public void onFiltersLoadingFailed() {
        // A failed load only shows an error snackbar; the current filters and switch stay as they
        // are.
        SnackbarFactory.from(getApplicationContext()).error().message(R.string.error_loading_push_filters).show();
	}

	protected SwitchCompat findSwitch(){
		return (SwitchCompat) findViewById(R.id.switch_widget);
	}
	
	private void addListHeader() {
        ListView lv = getListView();
        // Inflated with a null parent, so the header's XML layout params are not resolved against
        // the list at inflate time.
        View v = getLayoutInflater().inflate(R.layout.push_filter_header, null);
        // Setting any click listener, even null, marks the view clickable, so taps on the header
        // are consumed by the header instead of reaching the list as item clicks.
        v.setOnClickListener(null);
        lv.addHeaderView(v);
    }
	
	private String getEmptyTitle() {
		// Each filter type supplies its own empty-text resource, so the message matches the group
		// shown.
		return getResources().getString(pushFilter.getFilterType().getEmptyTitleId());
	}

	private void loadFiltersFromIntent() {
		Intent intent = getIntent();
        // Both extras are required: the accessor supplies the filters, and the type key is
        // converted with PushFilter.Type.fromKey before the group lookup.
        FilterAccessor filterAccessor = intent.getParcelableExtra("filters");
        String filterType = intent.getStringExtra("extra_filter_type_key");
        pushFilter = filterAccessor.getGroupFilter(PushFilter.Type.fromKey(filterType));
        // Fills the adapter and sets visibility right away from the intent data, without waiting
        // for a later load.
        onFiltersLoaded(filterAccessor);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the normal back handling, reports the stored "push" preference, which counts as
		// true when it was never set.
		onNotificationsStateChanged(PreferenceManager.getDefaultSharedPreferences(this).
                getBoolean("push", true));
	}

	protected void setupAdapter() {
		// The adapter starts empty and is filled in onFiltersLoaded. getFilterAdapter casts the
		// list adapter back, so any override must still install a PushFilterAdapter.
		setListAdapter(new PushFilterAdapter(this, new ArrayList<PushFilter>()));
	}
	
	private PushFilterAdapter getFilterAdapter() {
		return (PushFilterAdapter) getListAdapter();
	}

    @Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Without network or push registration the switch is reverted
		if (!NetworkUtils.hasNetworkConnection(this)) {
			// Setting the opposite value puts the switch back where it was; super is skipped, so
			// nothing is saved.
			getSwitch().setChecked(!isChecked);
            showNoNetworkMessage(this);
		} else if (!isPushRegistered()) {
			getSwitch().setChecked(!isChecked);
            showPushNotRegisteredMessage(this);
		} else {
			// The group is marked before updating visibility so isSwitchOn already reflects the
			// new state, and super then saves it to preferences and updates the label.
			pushFilterEditor.markGroup(pushFilter, isChecked);
			updateVisibility();
			super.onCheckedChanged(buttonView, isChecked);
		}
	}
	
	protected void updateVisibility() {
		ListView listView = getListView();
		View emptyView = findViewById(android.R.id.empty);
		// The list and the empty text are complementary: exactly one of them is visible, chosen by
		// the group state.
		listView.setVisibility(isSwitchOn() ? View.VISIBLE : View.GONE);
		emptyView.setVisibility(isSwitchOn() ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean isSwitchOn() {
		// Replaces SwitchActivity's preference-based state: the switch follows the group filter,
		// so the key and default extras do not decide it here.
		return pushFilter.getState();
	}
	
	protected   CommonDataManager getDataManager(){
		// Assumes the application object is a MailApplication; otherwise the cast fails.
		return ((MailApplication) getApplicationContext()).getDataManager();
	}

    @Override
    protected void onResume() {
        // The app-start trace calls record lifecycle timing under this class's name before the
        // superclass runs.
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.fragments.settings.SocialPushFilterActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.fragments.settings.SocialPushFilterActivity");
        super.onStart();
    }
}
