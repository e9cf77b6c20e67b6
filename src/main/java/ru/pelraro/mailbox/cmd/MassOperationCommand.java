/*
 * Base for mail operations that may touch many items. executeChunked splits the items into chunks
 * of at most 100 and queues one command per chunk, built by createCommand through executeChunk,
 * which subclasses may override to add work around each chunk. The status handler it creates
 * removes all commands of the given mailbox command on failures other than auth, session and 400
 * errors.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "MassOperationCmd")
public abstract class MassOperationCommand<CHUNK_ITEM, T extends Command<?, ? extends CommandStatus<?>>> extends StatusCheckingCommand {
    private static final Log log = Log.getLog(MassOperationCommand.class);

    protected MassOperationCommand(Context context, MailboxContext mailboxContext, boolean updateCounters) {
        super(context, mailboxContext, updateCounters);
        log.d("mails count = " + 0);
    }

    protected void executeChunked(CHUNK_ITEM[] items) {
        // Only more than 100 items are split; 100 or fewer run as a single chunk, and an empty
        // array queues nothing.
        if (isLargeBatch(items)) {
            final List<CHUNK_ITEM[]> chunks = splitIntoChunks(items);
            log.d(chunks.size() + " commands '" + this + "' will be executed sequentially");
            for (CHUNK_ITEM[] chunk : chunks) {
                executeChunk(chunk);
            }
        } else if(items.length > 0){
            executeChunk(items);
        }
    }

    /**
     * The default chunk step queues exactly one command per chunk.
     */
    protected void executeChunk(CHUNK_ITEM... chunk) {
        addCommand(createCommand(chunk));
    }

    private boolean isLargeBatch(CHUNK_ITEM[] items) {
        return items.length > 100;
    }

    private List<CHUNK_ITEM[]> splitIntoChunks(CHUNK_ITEM[] items) {
        // The count is length / 100 rounded up: 250 items give 2 + 1 = 3 chunks, while 300 give
        // exactly 3.
        int count = items.length / 100 + (items.length % 100 == 0 ? 0 : 1);
        List<CHUNK_ITEM[]> chunks = new ArrayList<>(count);
        int i = 0;
        // Every chunk but the last is a full 100-item slice, so 250 items give [0,100) and
        // [100,200).
        while (i < count - 1) {
            chunks.add(copyRange(items, i * 100, (i + 1) * 100));
            i++;
        }
        // The last chunk runs from i * 100 to the end, so 250 items end with [200,250) and 300 end
        // with [200,300).
        chunks.add(copyRange(items, i * 100, items.length));
        return chunks;
    }

    @SuppressWarnings("unchecked")
    private CHUNK_ITEM[] copyRange(CHUNK_ITEM[] items, int from, int to) {
        return Arrays.copyOfRange(items, from, to);
    }

    @SuppressWarnings("unchecked")
    @Override
    public StatusHandler createStatusHandler() {
        return new StatusHandler() {
            @Override
            public void handle(CommandStatus<?> status, BaseMailboxCommand mailboxCommand) {
                // The queue is cleared only for a failure that is neither an auth or session
                // problem nor a 400 status; those cases leave the queued commands in place.
                if (isNotOk(status) && !isNoAuth(status) && !isOperationError(status)) {
                    log.d("mainCommand Fail. " + "noAuth:" + isNoAuth(status) + " " + "mainOpfail:" + isNotOk(status) +" operError:" + isOperationError(status));
                    mailboxCommand.removeAllCommands();
                }
            }

            private boolean isNotOk(CommandStatus<?> status) {
                return !CommandStatusUtils.statusOK(status);
            }

            private boolean isOperationError(CommandStatus<?> status) {
                // A status code of 400 counts as an operation error, which is excluded from the
                // clearing above.
                return status instanceof CommandStatus.ERROR_WITH_STATUS_CODE && ((CommandStatus.ERROR_WITH_STATUS_CODE) status).getData() == 400;
            }

            private boolean isNoAuth(CommandStatus<?> status) {
                // Both NO_AUTH and BAD_SESSION count as auth failures.
                return status instanceof CommandStatus.NO_AUTH || status instanceof CommandStatus.BAD_SESSION;
            }
        };
    }

    /**
     * Builds the single command that processes one chunk; executeChunk calls it once for each
     * chunk.
     */
    protected abstract T createCommand(CHUNK_ITEM... chunk);
}
