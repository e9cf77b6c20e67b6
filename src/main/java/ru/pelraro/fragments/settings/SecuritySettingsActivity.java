package ru.pelraro.fragments.settings;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.ui.BaseMailActivity;

/**
 * The security screen: ending the other sessions of an account (settings entry "security"). The screen is its fragment's; the activity gives it the account access it runs on.
 */
public class SecuritySettingsActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_fragment_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new SecuritySettingsFragment())
                    .commit();
        }
    }
}
