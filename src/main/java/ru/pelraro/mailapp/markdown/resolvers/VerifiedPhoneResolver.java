/*
 * Answers "/profile/has_verified_phone" with whether the active account has a stored
 * verified-phone flag that reads as true.
 */
package ru.pelraro.mailapp.markdown.resolvers;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.regex.Matcher;

import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.markdown.variable.BooleanVariable;
import ru.pelraro.mailapp.markdown.variable.Variable;

public class VerifiedPhoneResolver extends BaseResolver {

    VerifiedPhoneResolver(Context context) {
        super("/profile/has_verified_phone", context);
    }

    @Nullable
    @Override
    protected Variable resolveMatch(Matcher matcher) {
        return new BooleanVariable(isPhoneVerified());
    }

    private boolean isPhoneVerified() {
        AccountStore accountManager = Authenticator.getAccountStore(getContext());
        Account account = getActiveAccount();
        if (account != null) {
            String verified = accountManager.getUserData(account, "account_has_verified_phone");
            if (!TextUtils.isEmpty(verified)) {
                // parseBoolean is true only for "true" in any letter case. Any other text, like a
                // missing account or empty value, gives false.
                return Boolean.parseBoolean(verified);
            }
        }
        return false;
    }
}
