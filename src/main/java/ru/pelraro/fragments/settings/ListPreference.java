package ru.pelraro.fragments.settings;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A list preference of the app's settings screens whose summary shows the entry chosen.
 */
public class ListPreference extends android.preference.ListPreference {

    public ListPreference(Context context) {
        super(context);
    }

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        setSummary(getEntry());
    }
}
