/*
 * Answers "/profile/days_registered" with the number of days between the active account's stored
 * registration time and now, as an int variable.
 */
package ru.pelraro.mailapp.markdown.resolvers;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.regex.Matcher;

import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.markdown.variable.IntVariable;
import ru.pelraro.mailapp.markdown.variable.Variable;
import ru.pelraro.utils.TimeUtils;

public class DaysRegisteredResolver extends BaseResolver {

    DaysRegisteredResolver(Context context) {
        super("/profile/days_registered", context);
    }

    @Nullable
    @Override
    protected Variable resolveMatch(Matcher matcher) {
        // When no registration time is stored, the start value passed to getDaysBetween is 0.
        return new IntVariable((int) TimeUtils.getDaysBetween(getDaysRegistered(), System.currentTimeMillis()));
    }

    // Registration date in milliseconds, or 0 when unknown
    private long getDaysRegistered() {
        AccountStore accountManager = Authenticator.getAccountStore(getContext());
        Account account = getActiveAccount();
        if (account != null) {
            String regDate = accountManager.getUserData(account, "account_reg_date");
            if (!TextUtils.isEmpty(regDate)) {
                // The stored value is read as seconds and scaled to milliseconds, so "1500"
                // becomes 1500000. Text that is not numeric makes Long.parseLong throw
                // NumberFormatException.
                return Long.parseLong(regDate) * 1000L;
            }
        }
        return 0L;
    }
}
