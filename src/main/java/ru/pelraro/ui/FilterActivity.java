package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import ru.pelraro.fragments.mailbox.FilterEditFragment;
import ru.pelraro.fragments.mailbox.SnackbarDispatcher;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;

/**
 * Edits one mail filter of an account (extras "filter_id" and "account_name"; also reached by the
 * {@code com.my.mail.action.EDIT_FILTER} action).
 */
public class FilterActivity extends BaseMailActivity implements SnackbarHost {

    private static final String FRAGMENT_TAG = "filter_edit_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, FilterEditFragment.newInstance(getIntent().getStringExtra("filter_id"),
                            getIntent().getStringExtra("account_name")), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public boolean showSnackbar(SnackbarMessage message) {
        SnackbarDispatcher.from(findViewById(android.R.id.content)).showSnackbar(message);
        return true;
    }
}
