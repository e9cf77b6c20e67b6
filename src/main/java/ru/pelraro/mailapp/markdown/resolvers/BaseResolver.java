/*
 * Base for pattern resolvers that need a Context, and it adds a lookup of the active account. The
 * account is rebuilt on each call from the stored active login.
 */
package ru.pelraro.mailapp.markdown.resolvers;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.content.impl.CommonDataManager;

public abstract class BaseResolver extends PatternResolver {

    private final Context context;

    public BaseResolver(String pattern, Context context) {
        super(pattern);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Nullable
    protected Account getActiveAccount() {
        String login = CommonDataManager.from(getContext()).getActiveLogin();
        // The Account is built from the login with a fixed account type. It is null when no login
        // is active, and every subclass that reads account data checks for that.
        return login != null ? new Account(login, "com.my.mail") : null;
    }
}
