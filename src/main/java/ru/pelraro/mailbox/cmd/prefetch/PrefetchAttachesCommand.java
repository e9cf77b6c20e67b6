/*
 * Runs a source command, lets the subclass extract messages from its result, then prefetches
 * attachments for those messages one at a time. Each finished attachment prefetcher queues the
 * next, so the pending list is drained in order and only one prefetcher is queued at once.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Log;

public abstract class PrefetchAttachesCommand <V extends Command<?, ?>> extends BasePrefetcher {
    private static final Log log = Log.getLog(PrefetchAttachesCommand.class);
    /**
     * Starts empty, so prefetchNext does nothing before the source command has returned a result.
     */
    protected List<MailMessage> pendingMessages;
    private final Command<?, ?> command;
    private final MailboxContext mailboxContext;

    public PrefetchAttachesCommand(CommonDataManager commonDataManager, MailboxContext mailboxContext, V command) {
        super(commonDataManager, mailboxContext);
        pendingMessages = new ArrayList<>();
        this.mailboxContext = mailboxContext;
        this.command = command;
        addCommand(this.command);
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        // Identity check against the wrapped source command; a null result leaves nothing to
        // prefetch.
        if (command == this.command) {
            if (result != null) {
                pendingMessages = Collections.synchronizedList(extractMessages(result));
                log.d(pendingMessages.size() + " headers with attaches to prefetch");
                prefetchNext();
            }
        }
        // Chaining on completion: with three messages, the second prefetcher is queued only after
        // the first finishes, and the chain stops once the list is empty.
        if (command instanceof AttachmentsPrefetcher) {
            prefetchNext();
        }
        return result;
    }

    private void prefetchNext() {
        if (!pendingMessages.isEmpty()) {
            addCommand(new AttachmentsPrefetcher(mContext, mailboxContext, pendingMessages.remove(0).getId()));
        }
    }

    /**
     * Called only with a non-null source result.
     */
    public abstract <T> List<MailMessage> extractMessages(@NonNull T source);

}
