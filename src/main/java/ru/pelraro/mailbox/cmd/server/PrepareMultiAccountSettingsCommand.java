/*
 * Builds a MultiAccountSettings purely from values already held in its Params, with no network
 * call. onExecute passes the push token, mute flag, profile list and filters straight into the
 * constructor. The work runs on the executor named DATABASE. PrepareUnsubscribeSettingsCommand
 * reuses this same Params type and reads the profiles through getProfiles.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.util.push.MultiAccountSettings;

/**
 * Puts together the push settings to send for the accounts: the device's push token, "mute all"
 * and the notification filters. Its result is the settings themselves.
 */
public class PrepareMultiAccountSettingsCommand extends Command<PrepareMultiAccountSettingsCommand.Params, MultiAccountSettings> {

    public PrepareMultiAccountSettingsCommand(Context context, Params params) {
        super(params);
    }

    @Override
    protected MultiAccountSettings onExecute(CommandContext commandContext) {
        Params params = getParams();
        return new MultiAccountSettings(params.mPushToken, params.mMuteAll, params.mProfiles, params.mFilters);
    }

    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        // Picks the executor named DATABASE rather than a network one, since nothing here touches
        // the network.
        return commandContext.getSingleCommandExecutor("DATABASE");
    }

    public static class Params extends BaseParams {

        private final boolean mMuteAll;
        private final String mPushToken;
        private final List<MailboxProfile> mProfiles;
        private final FilterAccessor mFilters;

        public Params(MailboxContext mailboxContext, boolean muteAll, String pushToken, List<MailboxProfile> profiles,
                      FilterAccessor filters) {
            super(mailboxContext);
            mMuteAll = muteAll;
            mPushToken = pushToken;
            // Copies the caller's list, so later changes to that list don't alter these params. A
            // null list throws NullPointerException here.
            mProfiles = new ArrayList<>(profiles);
            mFilters = filters;
        }

        /**
         * Package-private so PrepareUnsubscribeSettingsCommand can read the profiles. It returns
         * the internal copy itself, so a caller that edits it changes these params.
         */
        List<MailboxProfile> getProfiles() {
            return mProfiles;
        }
    }
}
