package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Makes a profile the current account. When the account is not signed in, the user is asked to
 * sign in again, to disconnect the account, or to cancel; the buttons land here.
 */
public class SetAccountEvent<A extends FragmentActivity> extends BaseAccessEvent<A> {

    private static final long serialVersionUID = 8250214046826549512L;

    private final MailboxProfile mProfile;

    public SetAccountEvent(A activity, MailboxProfile profile) {
        super(activity);
        mProfile = profile;
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        getDataManagerOrThrow().setAccountOrThrow(mProfile);
        onEventComplete();
    }

    public A getActivity() {
        return getFragment();
    }

    public String getLogin() {
        return mProfile.getLogin();
    }

    protected MailboxProfile getProfile() {
        return mProfile;
    }

    /**
     * Starts the sign-in for the account again.
     */
    public void onSignInButtonClick() {
        A activity = getActivity();
        if (activity != null) {
            AccountStore store = Authenticator.getAccountStore(activity);
            store.updateCredentials(new Account(getLogin(), Authenticator.ACCOUNT_TYPE), AccountStore.DEFAULT_TOKEN_TYPE,
                    null, activity, null, null);
        }
    }

    /**
     * Removes the account from the app.
     */
    public void onDisconnectButtonClick() {
        CommonDataManager dataManager = getDataManager();
        if (dataManager != null) {
            dataManager.deleteProfile(mProfile, null);
        }
    }

    public void onCancelButtonClick() {
    }

    @Override
    protected Context getHostContext(A activity) {
        return activity;
    }

    @Override
    protected AccessibilityErrorDelegate getErrorDelegate() {
        A activity = getActivity();
        return activity instanceof AccessibilityErrorDelegate ? (AccessibilityErrorDelegate) activity : null;
    }

    /**
     * The activity holds the event itself, so there is nothing to release.
     */
    @Override
    protected void onEventComplete() {
    }
}
