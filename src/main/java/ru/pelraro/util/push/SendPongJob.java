/*
 * A schedulable job that builds a SendPongCmd when it runs. The command uses the current mailbox
 * context and a PingCommand aimed at the callback URL. Equality and hash code depend only on that
 * URL. Two jobs for the same URL therefore compare equal, and each acts as the same key in hashed
 * collections.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.PingCommand;
import ru.pelraro.mailbox.cmd.server.SendPongCmd;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.scheduling.Job;

public class SendPongJob extends Job {

    @NonNull
    private final String mCallbackUrl;

    public SendPongJob(@NonNull String callbackUrl) {
        super("SendPongJob");
        mCallbackUrl = callbackUrl;
    }

    @Override
    protected Command<?, CommandStatus<?>> createCommand(Context context) {
        // The mailbox context is read when the command is created, not when the job is
        // constructed, so it reflects the data manager's state at run time.
        MailboxContext mailboxContext = CommonDataManager.from(context).getMailboxContext();
        SendPongCmd.PongCommandParams params = new SendPongCmd.PongCommandParams(mailboxContext);
        PingCommand pingCommand = new PingCommand(context, Uri.parse(mCallbackUrl).buildUpon());
        return new SendPongCmd(context, params, pingCommand);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SendPongJob that = (SendPongJob) o;
        // The constructor requires a non-null URL, which is why equals can call it directly.
        return mCallbackUrl.equals(that.mCallbackUrl);
    }

    @Override
    public int hashCode() {
        return mCallbackUrl.hashCode();
    }
}
