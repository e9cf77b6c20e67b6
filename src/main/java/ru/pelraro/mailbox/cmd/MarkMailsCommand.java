/*
 * Marks changed mails on the server and clears the matching local flags. The constructor queues a
 * query for changed mails. For each chunk, executeChunk first runs the superclass chunk step and
 * then reads operationsByFlag, which createMarkCommand fills while it builds the server mark
 * command. addFlagCommands then queues one database command per non-empty operation, clearing that
 * operation's flag bit on its ids.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.database.SetMessagesFlagCommand;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.cmd.server.MoveMessageBase;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "MarkMailsCmd")
public class MarkMailsCommand extends MoveMessageBase {
    private static final Log log = Log.getLog(MarkMailsCommand.class);
    /**
     * Ids grouped by mark operation from the mark command built most recently; each build replaces
     * it, so it only describes the current chunk.
     */
    private Map<MarkOperation, List<String>> operationsByFlag = null;

    @SuppressWarnings("unchecked")
    @Override
    protected void executeChunk(Object[] ids) {
        // The cast assumes every chunk handed to this command holds MailMessage objects.
        addFlagCommands((MailMessage[])ids);
    }

    @Override
    protected Command createCommand(Object[] chunk) {
        return createMarkCommand((MailMessage[]) chunk);
    }

    @Override
    protected boolean shouldHandleStatus(Command command) {
        // Only results of MarkMessageCommand or its subclasses are passed on to status handling.
        return MarkMessageCommand.class.isAssignableFrom(command.getClass());
    }

    public MarkMailsCommand(Context context, MailboxContext mailboxContext, boolean updateCounters) {
        super(context, mailboxContext, updateCounters);
        SelectChangedMailsCommand.Params params = new SelectChangedMailsCommand.Params(getMailboxContext()
                , 0, 1);
        addCommand(new SelectChangedMailsCommand(getContext(), params));
    }

    protected MarkMessageCommand createMarkCommand(MailMessage... messages){
        log.v("id=" + Arrays.toString(messages));
        MarkMessageCommand.Params.Builder builder = MarkMessageCommand.Params.getBuilder();
        for (MailMessage message : messages){
            builder.add(message);
        }
        // The grouping returned by the builder is kept so that addFlagCommands can clear the same
        // operations locally.
        operationsByFlag = builder.build();
        return new MarkMessageCommand(getContext(), new MarkMessageCommand.Params(getMailboxContext(), operationsByFlag));
    }

    protected void addFlagCommands(MailMessage... messages) {
        super.executeChunk(messages);
        // operationsByFlag is set only by createMarkCommand, so the super call above must have
        // built this chunk's mark command first, or the map is still null.
        for (Map.Entry<MarkOperation, List<String>> entry : operationsByFlag.entrySet()) {
            List<String> v = entry.getValue();
            if (v != null && !v.isEmpty()) {
                String[] array = v.toArray(new String[v.size()]);
                // Each operation's bit index and ids become one clear-flag request; for example,
                // two ids under one operation give one command that clears that bit on both.
                SetMessagesFlagCommand.FlagParams params = SetMessagesFlagCommand.FlagParams.clearFlag(getMailboxContext(), entry.getKey().getBitIndex(), array);
                addCommand(new SetMessagesFlagCommand(getContext(), params));
            }
        }
    }
}
