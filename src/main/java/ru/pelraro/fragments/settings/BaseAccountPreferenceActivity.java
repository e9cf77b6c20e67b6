package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.preference.PreferenceScreen;

import java.util.List;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * A settings screen with the same preferences once for every account of the app: the
 * subclass adds the preferences of each account.
 */
public abstract class BaseAccountPreferenceActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getTitleText());
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        List<MailboxProfile> accounts = getDataManager().getAccounts();
        for (int i = 0; i < accounts.size(); i++) {
            addAccountPreferences(screen, accounts.get(i), i);
        }
        setPreferenceScreen(screen);
    }

    protected CommonDataManager getDataManager() {
        return CommonDataManager.from(this);
    }

    protected abstract String getTitleText();

    /**
     * Adds the preferences of the account; index is its place among the accounts.
     */
    protected abstract void addAccountPreferences(PreferenceScreen screen, MailboxProfile profile, int index);
}
