/*
 * Builds an UnsubscribePushSettings that pairs the push transport's expired token with the account
 * profiles. The profiles come from the Params shared with PrepareMultiAccountSettingsCommand, and
 * the work runs on the DATABASE executor.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.util.push.UnsubscribePushSettings;

/**
 * Puts together what to unsubscribe when the device's push token has changed: the expired token,
 * for the accounts. Its result is that unsubscription.
 */
public class PrepareUnsubscribeSettingsCommand extends Command<PrepareMultiAccountSettingsCommand.Params, UnsubscribePushSettings> {

    /**
     * Kept so the expired token can be read when the command runs rather than when it is built.
     */
    private final Context mContext;

    public PrepareUnsubscribeSettingsCommand(Context context, PrepareMultiAccountSettingsCommand.Params params) {
        super(params);
        mContext = context;
    }

    @Override
    protected UnsubscribePushSettings onExecute(CommandContext commandContext) {
        // Reached through the application context, which must be a MailApplication for the cast to
        // succeed. The token reflects the transport's state at execution time.
        String expiredToken = ((MailApplication) mContext.getApplicationContext()).getPushTransport().getExpiredToken();
        return new UnsubscribePushSettings(expiredToken, getParams().getProfiles());
    }

    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("DATABASE");
    }
}
