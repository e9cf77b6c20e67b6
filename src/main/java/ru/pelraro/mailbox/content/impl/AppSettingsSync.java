/*
 * Starts settings sync for one or more mail accounts. For each profile it builds a mailbox context
 * and posts three syncs in order: meta-thread options, helpers and user data. The two
 * command-based syncs run only when the account supports the matching feature, and they run
 * through the request arbiter resolved at construction. The static from() returns the instance
 * registered with the service locator.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.helpers.HelpersApi;
import ru.pelraro.helpers.HelpersRepository;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.UserDataCmd;
import ru.pelraro.mailbox.cmd.metathreads.SyncMetaThreadOptionsCommand;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SettingsSync;
import ru.pelraro.utils.Locator;

public class AppSettingsSync implements SettingsSync {

    private final Context mContext;
    private final CommandContext mExecutorSelector;
    private final HelpersApi mHelpersRepository;

    public static AppSettingsSync from(@NonNull Context context) {
        // Returns the locator's registered instance instead of building a new one.
        return Locator.from(context).locate(AppSettingsSync.class);
    }

    public AppSettingsSync(@NonNull Context context) {
        mContext = context;
        // Resolved once, so every sync started by this instance shares the same executor selector
        // and helpers repository.
        mExecutorSelector = RequestArbiter.from(mContext);
        mHelpersRepository = HelpersRepository.from(mContext);
    }

    @Override
    public void syncSettingsForAccounts(@NonNull List<MailboxProfile> profiles) {
        // Profiles are handled one after another; an exception thrown for one profile ends the
        // loop before the rest.
        for (MailboxProfile profile : profiles) {
            syncSettingsForAccount(profile);
        }
    }

    @Override
    public void syncSettingsForAccount(@NonNull MailboxProfile profile) {
        // One mailbox context per profile is shared by all three syncs for that account.
        BaseMailboxContext context = new BaseMailboxContext(profile);
        postMetaThreadOptionSync(context);
        postHelpersSync(context);
        postMailCheckSync(context);
    }

    private void postMailCheckSync(MailboxContext mailboxContext) {
        if (mailboxContext.isFeatureSupported(MailFeature.USER_DATA)) {
            new UserDataCmd(mContext, mailboxContext).execute(mExecutorSelector);
        }
    }

    private void postHelpersSync(@NonNull MailboxContext mailboxContext) {
        // Runs for every account, with no feature check, unlike the other two syncs.
        mHelpersRepository.loadAll(mailboxContext);
    }

    private void postMetaThreadOptionSync(@NonNull MailboxContext mailboxContext) {
        if (mailboxContext.isFeatureSupported(MailFeature.META_THREADS)) {
            new SyncMetaThreadOptionsCommand(mContext, mailboxContext).execute(mExecutorSelector);
        }
    }
}
