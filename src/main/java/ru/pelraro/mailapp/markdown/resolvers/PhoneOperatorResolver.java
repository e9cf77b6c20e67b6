/*
 * Answers "/profile/verified_phone_operator_code" with the operator code stored for the active
 * account, as a string variable.
 */
package ru.pelraro.mailapp.markdown.resolvers;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;

import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.markdown.variable.StringVariable;
import ru.pelraro.mailapp.markdown.variable.Variable;

public class PhoneOperatorResolver extends BaseResolver {

    PhoneOperatorResolver(Context context) {
        super("/profile/verified_phone_operator_code", context);
    }

    @Nullable
    @Override
    protected Variable resolveMatch(Matcher matcher) {
        return new StringVariable(getOperatorCode());
    }

    private String getOperatorCode() {
        AccountStore accountManager = Authenticator.getAccountStore(getContext());
        Account account = getActiveAccount();
        String operator = null;
        if (account != null) {
            operator = accountManager.getUserData(account, "account_verified_phone_operator");
        }
        // An empty string stands in when there is no account or no stored value. The variable is
        // therefore never null, and CompositeResolver stops at this resolver for matching URLs.
        return operator == null ? "" : operator;
    }
}
