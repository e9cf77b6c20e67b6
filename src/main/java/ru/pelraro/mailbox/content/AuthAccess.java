/*
 * Checks, before an action runs, that the current mailbox profile still has a live session. On
 * failure it throws AuthAccessException carrying the profile, so the handler can offer sign-in
 * again.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.content.Context;

import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;

/**
 * Passes when the context's account is signed in: it is in the AccountManager and not marked
 * unauthorized.
 */
public class AuthAccess extends ContextualAccess {

    private final Context mContext;
    private final MailboxContext mMailboxContext;

    public AuthAccess(Context context, MailboxContext mailboxContext) {
        super(null);
        mContext = context;
        mMailboxContext = mailboxContext;
    }

    @Override
    public void checkAccess() throws AuthAccessException {
        MailboxProfile profile = mMailboxContext.getProfile();
        AccountStore store = Authenticator.getAccountStore(mContext);
        // The null check comes first so getLogin is never called on a null profile; an account
        // missing from the store fails even when the profile reports itself valid.
        if (profile == null || !profile.isValid(store)
                || !store.hasAccount(new Account(profile.getLogin(), Authenticator.ACCOUNT_TYPE))) {
            throw new AuthAccessException(profile);
        }
    }

    public static class AuthAccessException extends AccessibilityException {

        private static final long serialVersionUID = 3141668240957232911L;

        private final MailboxProfile mProfile;

        public AuthAccessException(MailboxProfile profile) {
            // The message shows the login, or null when there was no profile.
            super("Not signed in: " + (profile == null ? null : profile.getLogin()));
            mProfile = profile;
        }

        public MailboxProfile getProfile() {
            return mProfile;
        }
    }
}
