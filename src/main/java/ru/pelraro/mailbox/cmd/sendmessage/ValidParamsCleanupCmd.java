/*
 * Cleans up remote attachment files once no valid send-message parameters remain. It first runs a
 * count query, and only when that succeeds with a count of zero does it append a command that
 * clears the remote attachments folder of every account login. The clearing runs on the
 * single-command executor named FILE_IO.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.GetValidSendMessageParamsCountCmd;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class ValidParamsCleanupCmd extends CompositeCommand {

    /**
     * Kept for the cleanup step, which is built only after the count query returns.
     */
    private final Context context;

    public ValidParamsCleanupCmd(Context context) {
        this.context = context;
        addCommand(new GetValidSendMessageParamsCountCmd(context));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T onExecuteCommand(Command<?, T> cmd, CommandContext cc) {
        final T cmdResult = super.onExecuteCommand(cmd, cc);
        // A failed count query appends nothing, so no folder is cleared.
        if(cmd instanceof GetValidSendMessageParamsCountCmd && DatabaseCommand.statusOK(cmdResult)) {
            int count = ((AsyncDbHandler.CommonResponse) cmdResult).getCount();
            // A non-zero count leaves the folders untouched; logins are read when the zero count
            // arrives, not at construction.
            if (count == 0) {
                addCommand(new ClearRemoteAttachmentsCmd(context, getAccountLogins()));
            }
        }
        return cmdResult;
    }

    /**
     * Collects each account's login from CommonDataManager at call time; with no accounts the list
     * is empty and the cleanup loop does nothing.
     */
    private List<String> getAccountLogins() {
        List<String> logins = new ArrayList<String>();
        for (MailboxProfile profile : CommonDataManager.from(context).getAccounts()) {
            logins.add(profile.getLogin());
        }
        return logins;
    }

    /**
     * Carries the login list as its command params and deletes files for each login.
     */
    private static class ClearRemoteAttachmentsCmd extends Command {
        private final Context context;

        ClearRemoteAttachmentsCmd(Context context, List<String> logins) {
            super(logins);
            this.context = context;
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext cc) {
            // Runs on the single-command executor named FILE_IO.
            return cc.getSingleCommandExecutor("FILE_IO");
        }

        @Override
        protected Object onExecute(CommandContext context) {
            return clearAttachments(context);
        }

        @SuppressWarnings("unchecked")
        protected Void clearAttachments(CommandContext context) {
            // Logins arrive as the raw command params, hence the unchecked cast; each login's
            // remote attachments folder is cleared in turn.
            for(String login : (List<String>) getParams()) {
                AttachmentHelper.clearRemoteAttachmentsFolder(ValidParamsCleanupCmd.ClearRemoteAttachmentsCmd.this.context, login);
            }
            // No result value; the command's effect is only the cleared folders.
            return null;
        }
    }
}
