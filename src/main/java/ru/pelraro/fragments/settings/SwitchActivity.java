/*
 * Base for settings screens built around one on/off switch whose value lives in the default shared
 * preferences. The preference key, default and title come from intent extras. A subclass either
 * calls setupSwitchPreference to insert a switch header above its list, or calls bindSwitch with a
 * switch from its own layout. After that, taps on the switch row toggle it, update its label and
 * store the value, and subclasses may override isSwitchOn and onCheckedChanged.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.mail.R;

public abstract class SwitchActivity extends BaseSettingsActivity implements CompoundButton.OnCheckedChangeListener {

    private SwitchCompat switchWidget;
    private TextView labelView;
    private boolean defaultValue;
    private String key;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These three extras use the same keys that SwitchScreenPreference sets. Without them the
        // default is false and the key is null.
        defaultValue = getIntent().getBooleanExtra("extra_default_value", false);
        key = getIntent().getStringExtra("extra_key");
        getActionBar().setTitle(getIntent().getStringExtra("extra_title"));
    }

    protected void setupSwitchPreference() {
        // Assumes the list's parent is a LinearLayout. The header goes in at index 0 so it sits
        // above the list, and the top padding is cleared so the header starts at the container's
        // top edge.
        final ViewGroup listContainer = (LinearLayout) findViewById(android.R.id.list).getParent();
        listContainer.setPadding(listContainer.getPaddingLeft(), 0, listContainer.getPaddingRight(), listContainer.getPaddingBottom());
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the container so its layout params fit it, but attached by hand at the
        // chosen index.
        View header = inflater.inflate(R.layout.switch_preference, listContainer, false);
        listContainer.addView(header, 0);
        bindSwitch((SwitchCompat) header.findViewById(R.id.switch_widget));
    }

    /**
     * Must run after the content view holds switch_label and switch_layout. The label and checked
     * state are first synced from isSwitchOn, then the whole row becomes the click target.
     */
    protected void bindSwitch(SwitchCompat theSwitch) {
        this.switchWidget = theSwitch;
        labelView = (TextView) findViewById(R.id.switch_label);
        updateLabel(isSwitchOn());
        View rootView = findViewById(R.id.switch_layout);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchWidget.toggle();
                // The handler is called directly with a null button, since no change listener is
                // registered on the switch here; overrides must not rely on buttonView.
                SwitchActivity.this.onCheckedChanged(null, switchWidget.isChecked());
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateLabel(isChecked);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, isChecked);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // isSwitchOn sees the new value immediately.
        editor.apply();
    }

    protected void updateLabel(boolean isEnabled) {
        // Also sets the switch itself, so calling this keeps the widget and the label in step.
        setSwitchChecked(isEnabled);
        if (isEnabled) {
            labelView.setText(R.string.switch_compat_label_on);
        } else {
            labelView.setText(R.string.switch_compat_label_off);
        }
    }

    public SwitchCompat getSwitch() {
        return switchWidget;
    }

    public boolean isSwitchOn() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, defaultValue);
    }

    public void setSwitchChecked(boolean state) {
        switchWidget.setChecked(state);
    }
}
