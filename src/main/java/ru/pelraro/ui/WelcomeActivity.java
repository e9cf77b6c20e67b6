package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import ru.pelraro.fragments.mailbox.WelcomeFragment;

/**
 * Greets the account just added (the "account_key" extra, its login) and asks whether to go on or
 * to add another account; the answer is the activity's result (RESULT_OK, or 2 for another
 * account).
 */
public class WelcomeActivity extends BaseMailActivity {

    private static final String FRAGMENT_TAG = "welcome_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            fragmentManager.beginTransaction().add(android.R.id.content, new WelcomeFragment(), FRAGMENT_TAG).commit();
        }
    }

    public String getAccountKey() {
        return getIntent().getStringExtra("account_key");
    }
}
