/*
 * Preference row that opens another activity when tapped, such as a SwitchActivity subclass, whose
 * class name comes from a custom XML attribute. The click passes the preference key, title and
 * default value as extras, so the opened screen edits the same stored value.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

import ru.pelraro.mailapp.AppResourceIds;

public class SwitchScreenPreference extends Preference {

    /**
     * Filled by onGetDefaultValue when the XML declares a default; otherwise it stays false.
     */
    private boolean defaultValue;
    private String activityClassName;

    public SwitchScreenPreference(Context context) {
        super(context);
        init(context, null);
    }

    public SwitchScreenPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SwitchScreenPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Instances created in code pass null attributes and so get no class name.
        if (attrs != null) {
            readAttributes(context, attrs);
        }
        setOnPreferenceClickListener(clickListener);
    }

    protected void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = null;
        try {
            // The styled attributes are recycled in finally, so the array is returned even if
            // reading fails.
            typedArray = context.obtainStyledAttributes(attributeSet, AppResourceIds.Styleable.SWITCH_SCREEN_PREFERENCE, 0, 0);
            // First attribute holds the class name of the activity to open
            activityClassName = typedArray.getString(0);
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }

    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The framework calls this only when a default value is declared; the value is kept for
        // the click extra as well as returned for storage.
        defaultValue = a.getBoolean(index, false);
        return defaultValue;
    }

    private Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            boolean result;
            try {
                // The class name is resolved by reflection on each click and must be a fully
                // qualified activity name. An unknown name is logged, and the click reports false,
                // meaning it was not handled.
                Intent settingsActivity = new Intent(getContext(), Class.forName(activityClassName));
                settingsActivity.putExtra("extra_key", getKey());
                settingsActivity.putExtra("extra_title", getTitle());
                settingsActivity.putExtra("extra_default_value", defaultValue);
                getContext().startActivity(settingsActivity);
                result = true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }
    };
}
