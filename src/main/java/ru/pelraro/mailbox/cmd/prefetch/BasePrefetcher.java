package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * One background prefetch run for a mailbox: a chain of commands that subclasses grow as results
 * come in. The prefetcher stops it when a signal (a folder change, a pull to refresh...) makes
 * the run pointless: the command running then finishes and nothing more is started.
 */
public abstract class BasePrefetcher extends BaseMailboxCommand {

    private volatile boolean stopped;

    protected BasePrefetcher(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
    }

    protected BasePrefetcher(Context context, MailboxContext mailboxContext, boolean flag) {
        super(context, mailboxContext, flag);
    }

    protected BasePrefetcher(CommonDataManager dataManager, MailboxContext mailboxContext) {
        this(dataManager.getApplicationContext(), mailboxContext);
    }

    /**
     * The folder the mailbox context is showing, the one a prefetch run works on.
     */
    protected long getFolderId() {
        return getMailboxContext().getFolderId();
    }

    public void stop() {
        stopped = true;
        removeAllCommands();
    }

    /**
     * Once stopped, commands queued from the results that still arrive are dropped.
     */
    @Override
    public void addCommand(Command<?, ?> command) {
        if (!stopped) {
            super.addCommand(command);
        }
    }
}
