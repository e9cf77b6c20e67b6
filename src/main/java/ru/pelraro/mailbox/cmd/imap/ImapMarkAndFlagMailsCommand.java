/*
 * Runs as an IMAP command group in three stages. A database selection is queued first in the
 * constructor, one mark command per changed mail is queued once the store is ready, and a
 * flag-clearing database update comes last. onExecuteCommand inspects each finished child and
 * steers the queue. It ends early with an error, or with an OK result when the selection finds
 * nothing to do. The markedIds list is the state carried from the mark stage to the flag stage.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.database.SetMessagesFlagCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Selects locally changed mails, sends one mark command per mail over IMAP, then clears the local
 * change flags in the database of every mail the server marked.
 */
public class ImapMarkAndFlagMailsCommand extends ImapCommandGroup {

    private final Context context;
    private final MailboxContext mailboxContext;
    /**
     * Both lists are set only from a successful selection result; changedIds serves just to detect
     * the empty case, while changedMails drives the mark commands.
     */
    private List<String> changedIds;
    private List<MailMessage> changedMails;
    /**
     * Ids of the mark commands that succeeded. The flag update uses these ids.
     */
    private List<String> markedIds;

    public ImapMarkAndFlagMailsCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        this.context = context;
        this.mailboxContext = mailboxContext;
        markedIds = new ArrayList<>();
        // Added at the front of the queue so the changed mails are known before any mark command
        // is built.
        SelectChangedMailsCommand.Params params = new SelectChangedMailsCommand.Params(
                mailboxContext, 0, 1);
        addCommandAtFront(new SelectChangedMailsCommand(context, params));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        if (command instanceof SelectChangedMailsCommand) {
            AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
            // A null response, or a successful one carrying no object, ends the group with a bare
            // error; a failed response ends it with that response's error.
            if (response == null || (!response.isFailed() && response.getObj() == null)) {
                finishWithStatus(new CommandStatus.ERROR<>());
            } else if (response.isFailed()) {
                finishWithStatus(new CommandStatus.ERROR<>(response.getError()));
            } else {
                SelectChangedMailsCommand.ChangedMailsResult obj =
                        (SelectChangedMailsCommand.ChangedMailsResult) response.getObj();
                changedIds = obj.getIds();
                changedMails = obj.getMails();
                if (changedIds == null || changedMails == null) {
                    finishWithStatus(new CommandStatus.ERROR<>());
                } else {
                    // Nothing changed locally, so the queued commands are dropped and the group
                    // reports OK without any mark being sent.
                    if (changedIds.isEmpty() || changedMails.isEmpty()) {
                        removeAllCommands();
                        setResult(new CommandStatus.OK<Object>());
                    }
                }
            }
        } else if (command instanceof ImapMarkMailsCommand) {
            ImapMarkMailsCommand markCommand = (ImapMarkMailsCommand) command;
            if ((Object) markCommand.getResult() instanceof CommandStatus.OK) {
                // Only a mark the server took gets the flag update; a failed one keeps its local
                // changes for the next sync.
                markedIds.add(markCommand.getParams().getId());
                // The flag update is queued only once the last queued mark has reported; e.g. with
                // mails A, B and C all marked OK, markedIds grows to A, B, C and the update is
                // added after C.
                if (!hasMoreCommands()) {
                    addSetFlagsCommand();
                }
            } else if (!SyncMailItemsCommand.isStatusTerminal(command)) {
                removeAllCommands();
                addSetFlagsCommand();
            }
        } else if (command instanceof SetMessagesFlagCommand) {
            // The flag update's response becomes the group's final result.
            AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
            if (response == null) {
                setResult(new CommandStatus.ERROR<>());
            } else if (response.isFailed()) {
                setResult(new CommandStatus.ERROR<>(response.getError()));
            } else {
                setResult(new CommandStatus.OK<>());
            }
        }
        return result;
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        super.onStoreReady(store);
        // changedMails is only assigned in the selection branch, so this loop relies on that
        // result having been processed.
        for (MailMessage mailMessage : changedMails) {
            addCommand(new ImapMarkMailsCommand(mailMessage, store));
        }
    }

    private void addSetFlagsCommand() {
        // The same two values are given to the selection parameters in the constructor.
        int[] flags = {0, 1};

        // Every recorded id is passed: the ids of the marks that succeeded.
        SetMessagesFlagCommand.FlagParams toUpdate = SetMessagesFlagCommand.
                FlagParams.clearFlags(mailboxContext, flags,
                        markedIds.toArray(new String[markedIds.size()]));
        addCommand(new SetMessagesFlagCommand(context, toUpdate));

    }
}
