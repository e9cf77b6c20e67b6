/*
 * Abstract base for builders of mailbox sync commands, holding a Context and a RequestInitiator
 * that are final. The shared builder comes from the Locator through fromContext, and withInitiator
 * yields a builder for another initiator. Subclasses supply the message-load and push-context
 * commands and validateParams. The folder, search and message-id commands here call validateParams
 * first, then pass the initiator on.
 */
package ru.pelraro;

import android.content.Context;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SyncMessagesCommand;
import ru.pelraro.mailbox.cmd.SyncMessagesOnPushCommand;
import ru.pelraro.mailbox.cmd.SyncSearchCommand;
import ru.pelraro.mailbox.cmd.SyncThreadMessagesCommand;
import ru.pelraro.mailbox.cmd.SyncThreadsCommand;
import ru.pelraro.mailbox.cmd.SyncThreadsOnPushCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "SyncCommandBuilder")
public abstract class SyncCommandBuilder {
    /**
     * Protected and static, so subclasses write their debug lines through this same logger.
     */
    protected static final Log log = Log.getLog(SyncCommandBuilder.class);
    private final RequestInitiator initiator;
    private final Context context;

    public static SyncCommandBuilder fromContext(final Context context) {
        return Locator.from(context).locate(SyncCommandBuilder.class);
    }

    public SyncCommandBuilder(final Context context, final RequestInitiator requestInitiator) {
        initiator = requestInitiator;
        this.context = context;
    }

    public RequestInitiator getInitiator() {
        return initiator;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Because the initiator field is final, the implementations shown return a new builder rather
     * than changing this one.
     */
    public abstract SyncCommandBuilder withInitiator(final RequestInitiator initiator);

    public abstract SyncMessagesCommand createLoadCommand(final LoadMailsParams<Long> params);

    public abstract SyncMessagesOnPushCommand createContextCommand(final MailboxContext pushContext);

    public SyncThreadMessagesCommand createFolderCommand(final LoadMailsParams<String> params) {
        validateParams(params);
        return new SyncThreadMessagesCommand(getContext(), params, getInitiator());
    }

    public SyncSearchCommand createSearchCommand(final LoadMailsParams<MailboxSearch> params) {
        validateParams(params);
        return new SyncSearchCommand(getContext(), params, getInitiator());
    }

    public SyncThreadsCommand createMessageIdCommand(final LoadMailsParams<Long> params) {
        validateParams(params);
        return new SyncThreadsCommand(getContext(), params, getInitiator());
    }

    /**
     * Unlike the other shared commands, this one skips validateParams and does not pass the
     * initiator.
     */
    public SyncThreadsOnPushCommand createSyncCommand(final MailboxContext pushContext) {
        return new SyncThreadsOnPushCommand(getContext(), pushContext);
    }

    public abstract void validateParams(final LoadMailsParams params );
}
