/*
 * Finds the folders that carry a move flag and runs one MoveMessageToFolder command for each, all
 * using the same moveEnabled setting. The constructor queues the folder select and starts with an
 * OK result. onExecuteCommand then fans out the move commands from the select result and folds
 * their outcomes into one result, keeping the first failure.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.SelectFoldersWithMoveFlagCommand;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

/**
 * Root command for "move message to another folder" marks processing
 *
 */
public class MoveFlagFoldersCommand extends BaseMailboxCommand {

    private final static Log log = Log.getLog(MoveFlagFoldersCommand.class);

    private final Context context;

    private final MailboxContext mailboxContext;

    private final boolean moveEnabled;

    public MoveFlagFoldersCommand(Context context, MailboxContext mailboxContext, boolean moveEnabled) {
        super(context, mailboxContext);
        this.context = context;
        this.mailboxContext = mailboxContext;
        this.moveEnabled = moveEnabled;
        addCommand(new SelectFoldersWithMoveFlagCommand(context, mailboxContext.getProfile().getLogin()));
        // OK is the starting result, and only a move command's outcome can replace it later.
        setResult(new CommandStatus.OK());
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        final T result = super.onExecuteCommand(command, commandContext);
        // Folder moves are queued only when the select reported OK and returned a non-empty list.
        if (command instanceof SelectFoldersWithMoveFlagCommand && DatabaseCommand.statusOK(result)) {
            final List<MailBoxFolder> list = ((AsyncDbHandler.CommonResponse<MailBoxFolder, Object>) result).getList();
            log.d("Get folders with move flag, " + list);
            if (list != null && !list.isEmpty()) {
                for (MailBoxFolder folder : list) {
                    addCommand(new MoveMessageToFolder(context, mailboxContext, folder, moveEnabled));
                }
            }
        } else if (command instanceof MoveMessageToFolder && (getResult() == null
                || getResult() instanceof CommandStatus.NOT_EXECUTED || (CommandStatusUtils.statusOK(getResult()) && !CommandStatusUtils.statusOK(result)))) {
            // The first failing move result replaces the stored one and stays. Results OK, ERROR,
            // NO_AUTH end as ERROR, because once the stored result is not OK only a null or
            // NOT_EXECUTED one may still be overwritten.
            setResult(result);
        }
        return result;
    }
}
