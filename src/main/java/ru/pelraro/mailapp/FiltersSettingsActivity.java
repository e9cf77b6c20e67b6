/*
 * Hosts the mail filters screen of one account. On creation it adds a FiltersFragment for the
 * login in the "account_login" extra to the activity's content view. It shows the fragment's
 * snackbar requests over that same content view.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import ru.pelraro.fragments.mailbox.FiltersFragment;
import ru.pelraro.fragments.mailbox.SnackbarDispatcher;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.ui.BaseMailActivity;

/**
 * The mail filters of one account (the "account_login" extra the account chooser puts).
 */
public class FiltersSettingsActivity extends BaseMailActivity implements SnackbarHost {

    private static final String FRAGMENT_TAG = "filters_settings_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment under its tag,
        // so a new one is added only when none is found; otherwise two filter lists would be
        // stacked.
        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, FiltersFragment.newInstance(getIntent().getStringExtra("account_login")), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public boolean showSnackbar(SnackbarMessage message) {
        SnackbarDispatcher.from(findViewById(android.R.id.content)).showSnackbar(message);
        // Always reports the message as shown.
        return true;
    }
}
