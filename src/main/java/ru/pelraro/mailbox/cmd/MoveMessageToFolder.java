/*
 * Change request that moves mails into targetFolder. The constructor queues a select command for
 * mails carrying change flag 4 whose mFolder equals the target folder's id. createServerCommand
 * builds the transport's move command with that folder. addFlagCommand queues clearing flag 4 on
 * the given ids. equals and hashCode extend the base request's with the target folder, so moves to
 * different folders are never equal.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.database.SetMessagesFlagCommand;
import ru.pelraro.mailbox.cmd.server.ChangeMailsRequest;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class MoveMessageToFolder extends ChangeMailsRequest<Command<?, ? extends CommandStatus<?>>> {

    /**
     * Used both for the local folder filter and for the server move command.
     */
    private final MailBoxFolder targetFolder;

    public MoveMessageToFolder(Context context, MailboxContext mailboxContext,
                               MailBoxFolder targetFolder, boolean byUser) {
        super(context, mailboxContext, byUser);
        this.targetFolder = targetFolder;

        SelectMoveMailsCommand.Params selectMailsParams =
                new SelectMoveMailsCommand.Params(getMailboxContext(), 4, this.targetFolder.getId());
        addCommand(new SelectMoveMailsCommand(getContext(), selectMailsParams));
    }

    @Override
    protected void addFlagCommand(String[] ids) {
        // Flag 4 matches the flag used to select mails in the constructor.
        SetMessagesFlagCommand.FlagParams params = SetMessagesFlagCommand.FlagParams.clearFlag(getMailboxContext(),4,ids);
        addCommand(new SetMessagesFlagCommand(getContext(), params));
    }

    @Override
    protected Command<?, ? extends CommandStatus<?>> createServerCommand(String... ids) {
        return getMailboxContext().getTransport().createMoveCommand(getContext(), getMailboxContext(), targetFolder, ids);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Base equality is checked first; the folder comparison only distinguishes otherwise equal
        // requests.
        if (!super.equals(o)) return false;

        MoveMessageToFolder that = (MoveMessageToFolder) o;

        return targetFolder.equals(that.targetFolder);

    }

    @Override
    public int hashCode() {
        // Combines the base hash with the folder hash using the same 31-multiplier scheme as the
        // other params classes.
        return 31 * super.hashCode() + targetFolder.hashCode();
    }

    static class SelectMoveMailsCommand extends SelectChangedMailsCommand {

        public SelectMoveMailsCommand(Context context, Params params) {
            super(context, params);
        }

        public static class Params extends SelectChangedMailsCommand.Params {
            /**
             * Folder id the select filter compares mFolder against.
             */
            private final long mFolder;

            public Params(MailboxContext context, int flag, long folder) {
                super(context, flag);
                mFolder = folder;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                // Uses instanceof rather than a class check, so a subclass instance can compare
                // equal when its fields match.
                if (!(o instanceof Params)) return false;

                if (!super.equals(o)) return false;

                Params params = (Params) o;

                return mFolder == params.mFolder;

            }

            @Override
            public int hashCode() {
                // Example: folder id 5 adds (int) (5 ^ 0) = 5 to 31 times the base hash; the XOR
                // with the high half matters only for ids above 32 bits.
                return 31 * super.hashCode() + (int) (mFolder ^ (mFolder >>> 32));
            }
        }

        @Override
        protected void addExtraFilter(Where<MailMessage, Integer> where) throws SQLException {
            where.and().eq("mFolder", ((Params) getParams()).mFolder);
        }

    }

}
