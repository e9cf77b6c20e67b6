package ru.pelraro.fragments.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.my.mail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A switch screen shows the stored value of its key (or the default it was opened with), and a
 * tap on the switch row flips it, stores it and relabels the row.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchActivityTest {

    private static Intent intent(boolean defaultValue) {
        return new Intent(RuntimeEnvironment.getApplication(), PrivacySwitchActivity.class)
                .putExtra("extra_key", "push_privacy_sender")
                .putExtra("extra_title", "Sender")
                .putExtra("extra_default_value", defaultValue);
    }

    @Test
    public void tapOnTheRowFlipsAndStoresTheSetting() {
        PrivacySwitchActivity activity = Robolectric.buildActivity(PrivacySwitchActivity.class, intent(true)).setup().get();
        TextView label = (TextView) activity.findViewById(R.id.switch_label);
        assertTrue(activity.getSwitch().isChecked());
        assertEquals(activity.getString(R.string.switch_compat_label_on), label.getText().toString());

        activity.findViewById(R.id.switch_layout).performClick();

        assertFalse(activity.getSwitch().isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("push_privacy_sender", true));
        assertEquals(activity.getString(R.string.switch_compat_label_off), label.getText().toString());
    }

    @Test
    public void aStoredValueWinsOverTheDefault() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("push_privacy_sender", false).commit();

        PrivacySwitchActivity activity = Robolectric.buildActivity(PrivacySwitchActivity.class, intent(true)).setup().get();

        assertFalse(activity.getSwitch().isChecked());
    }

    public static class PrivacySwitchActivity extends SwitchActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            setTheme(android.R.style.Theme_DeviceDefault_Light);
            super.onCreate(savedInstanceState);
            setupSwitchPreference();
        }
    }
}
