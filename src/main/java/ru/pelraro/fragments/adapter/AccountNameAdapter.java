/*
 * Abstract list-adapter base that keeps one AccountManager and builds a person's display name from
 * the first and last name stored as user data on their account. Subclasses supply the rows
 * themselves.
 */
package ru.pelraro.fragments.adapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AccountNameAdapter extends BaseAdapter {

    private final AccountManager accountManager;

    /**
     * The manager is obtained from the application context, so the adapter does not hold the
     * caller's context through it.
     */
    public AccountNameAdapter(Context context) {
        context = context.getApplicationContext();
        accountManager = AccountManager.get(context);
    }

    protected AccountManager getAccountManager() {
        return accountManager;
    }

    /**
     * Joins the non-empty name parts with one space. For example, first "Anna" with no last name
     * gives "Anna", and with both parts missing the result is an empty string.
     */
    protected String getUserFullName(String login) {
        final Account account = new Account(login, "com.my.mail");
        String firstName = accountManager.getUserData(account, "account_key_first_name");
        String lastName = accountManager.getUserData(account, "account_key_last_name");
        final List<String> userName = new ArrayList<String>();
        if (!TextUtils.isEmpty(firstName)) {
            userName.add(firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            userName.add(lastName);
        }
        return TextUtils.join(" ", userName);
    }
}
