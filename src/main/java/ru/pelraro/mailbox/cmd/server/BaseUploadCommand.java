package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Runs an upload request of an account, passing the request's progress on to the given observer;
 * the upload's status is the group's result.
 */
public class BaseUploadCommand<T> extends BaseMailboxCommand implements ProgressObserver<T> {

    @Nullable
    private final ProgressObserver<T> mObserver;

    public BaseUploadCommand(Context context, MailboxContext mailboxContext, boolean background, @Nullable ProgressObserver<T> observer) {
        super(context, mailboxContext, background);
        mObserver = observer;
    }

    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?, R> command, CommandContext commandContext) {
        R result = super.onExecuteCommand(command, commandContext);
        setResult(result);
        return result;
    }

    @Override
    public void updateProgress(T progress) {
        if (mObserver != null) {
            mObserver.updateProgress(progress);
        }
    }
}
