package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import ru.pelraro.fragments.mailbox.FilterEditFragment;
import ru.pelraro.fragments.mailbox.NewFilterFragment;
import ru.pelraro.fragments.mailbox.SnackbarDispatcher;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;

/**
 * Edits one mail filter of an account (extras "filter_id" and "account_name"; also reached by the
 * {@code com.my.mail.action.EDIT_FILTER} action), or makes a new one when no filter is given
 * ({@code com.my.mail.action.ADD_FILTER}, optionally with the senders in "from_emails").
 */
public class FilterActivity extends BaseMailActivity implements SnackbarHost {

    private static final String FRAGMENT_TAG = "filter_edit_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            String filterId = getIntent().getStringExtra("filter_id");
            String accountName = getIntent().getStringExtra("account_name");
            // without a filter (the filters' "new filter", com.my.mail.action.ADD_FILTER) a new one is made
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, filterId == null
                            ? NewFilterFragment.newInstance(accountName, getIntent().getStringArrayExtra("from_emails"))
                            : FilterEditFragment.newInstance(filterId, accountName), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public boolean showSnackbar(SnackbarMessage message) {
        SnackbarDispatcher.from(findViewById(android.R.id.content)).showSnackbar(message);
        return true;
    }
}
