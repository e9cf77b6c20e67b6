/*
 * A mailbox context that holds one profile and a current folder id that can be changed. Transports
 * and feature checks are worked out from the profile on each call. The folder logins live in a
 * static map shared by every context with the same login. Two contexts are equal when both the
 * profile and the folder id match.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.FolderLoginCommand2;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Transport;

/**
 * A mailbox context over one profile. The folder logins are kept per account for the whole
 * process, so every context of an account sees the folders unlocked in any of them.
 */
public class BaseMailboxContext implements MailboxContext {

    /**
     * The outer map is keyed by profile login and the inner map by folder id. Both are concurrent,
     * so contexts on any thread read and write the same entries.
     */
    private static final Map<String, Map<Long, FolderLoginCommand2>> FOLDER_LOGINS = new ConcurrentHashMap<>();

    private final MailboxProfile mProfile;
    /**
     * Starts at 0 until setFolder is called. It takes part in equals and hashCode, so setFolder
     * changes how the context compares.
     */
    private long mFolderId;

    public BaseMailboxContext(MailboxProfile profile) {
        mProfile = profile;
    }

    /**
     * A context for an account of the AccountManager, with the sign-in kind and transport stored
     * in its user data.
     */
    public static BaseMailboxContext from(Account account, Context context) {
        AccountStore store = Authenticator.getAccountStore(context);
        // Empty user data falls back to the default sign-in kind. Any other value goes through
        // Enum.valueOf, which throws IllegalArgumentException for a name the enum lacks.
        String type = store.getUserData(account, "type");
        String transport = store.getUserData(account, MailboxProfile.COL_NAME_TRANSPORT_TYPE);
        MailboxProfile profile = new MailboxProfile(account.name)
                .setType(TextUtils.isEmpty(type) ? Authenticator.Type.getDefaultType() : Authenticator.Type.valueOf(type));
        // The transport is switched only when one is stored; otherwise the new profile keeps its
        // own.
        if (!TextUtils.isEmpty(transport)) {
            profile = profile.switchTransport(MailboxProfile.TransportType.valueOf(transport));
        }
        return new BaseMailboxContext(profile);
    }

    @Override
    public MailboxProfile getProfile() {
        return mProfile;
    }

    @Override
    public long getFolderId() {
        return mFolderId;
    }

    public void setFolder(long folderId) {
        mFolderId = folderId;
    }

    @Override
    public Transport getTransport() {
        // Builds a new transport on each call from the profile's transport type.
        return mProfile.getTransportType().createTransport();
    }

    @Override
    @SafeVarargs
    public final <P> boolean isFeatureSupported(MailFeature<P> feature, P... params) {
        // A feature with no requirements is supported. The loop stops at the first unmet
        // requirement, so later ones are not checked.
        for (MailFeature.FeatureRequirement<P> requirement : feature.getRequirements()) {
            if (!requirement.isSatisfied(this, params)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public FolderLoginCommand2 getFolderLogin(long folderId) {
        // Null when no context of this account has unlocked the folder.
        return getFolderLogins().get(folderId);
    }

    /**
     * Remembers the login a folder was unlocked with.
     */
    public void putFolderLogin(long folderId, FolderLoginCommand2 login) {
        getFolderLogins().put(folderId, login);
    }

    @Override
    public void clearFolderLogin(long folderId) {
        getFolderLogins().remove(folderId);
    }

    @Override
    public void clearFolderLogins() {
        getFolderLogins().clear();
    }

    private Map<Long, FolderLoginCommand2> getFolderLogins() {
        Map<Long, FolderLoginCommand2> logins = FOLDER_LOGINS.get(mProfile.getLogin());
        if (logins == null) {
            // putIfAbsent and then a re-read make two threads that race here end up with the same
            // inner map, whichever insert won.
            FOLDER_LOGINS.putIfAbsent(mProfile.getLogin(), new ConcurrentHashMap<Long, FolderLoginCommand2>());
            logins = FOLDER_LOGINS.get(mProfile.getLogin());
        }
        return logins;
    }

    /**
     * Contexts are equal when they are for the same profile and folder.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BaseMailboxContext)) {
            return false;
        }
        BaseMailboxContext that = (BaseMailboxContext) o;
        return mFolderId == that.mFolderId && (mProfile == null ? that.mProfile == null : mProfile.equals(that.mProfile));
    }

    @Override
    public int hashCode() {
        // Folds the long folder id into an int by xoring its halves. For folder 0 the hash is just
        // 31 times the profile's hash.
        return 31 * (mProfile == null ? 0 : mProfile.hashCode()) + (int) (mFolderId ^ (mFolderId >>> 32));
    }
}
