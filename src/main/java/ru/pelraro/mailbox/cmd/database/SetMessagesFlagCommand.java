/*
 * Sets or clears bits in the local changes bitmask of the current account's messages whose server
 * ids are listed, saves each message and returns how many rows were updated. FlagParams is built
 * only through its factory methods, which pair a bitmask with a set or clear operation. request
 * loads the matching messages, applies that operation to each stored bitmask with the mask value,
 * and writes every message back with its own update call.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SetMessagesFlagCommand")
public class SetMessagesFlagCommand extends DatabaseCommand<SetMessagesFlagCommand.FlagParams, MailMessage, Integer> {

    public SetMessagesFlagCommand(Context context, FlagParams params) {
        super(context, MailMessage.class, params);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        final String upperAccount = getParams().getMailboxContext().getProfile().getLogin();
        // The cast passes the id array as the varargs array itself, so each id becomes one value
        // of the IN list; messages of other accounts are left out even when their ids match.
        final List<MailMessage> messages = dao.queryBuilder().where()
                .in("_id", (Object[]) getParams().getMessageIds())
                .and().eq("account", upperAccount)
                .query();
        int updated = 0;
        final FlagOperation operation = getParams().getOperation();
        final int bitmaskValue = getParams().getBitmask().getValue();
        for (MailMessage message : messages) {
            // For example, with a stored value of 5 and a mask value of 2, setting gives 5 | 2 =
            // 7, while clearing a mask value of 4 gives 5 & ~4 = 1.
            message.setLocalChangesBitmask(operation.apply(message.getLocalChangesBitmask(), bitmaskValue));
            // Sums the row count each update reports, so the response counts updated rows, not
            // requested ids; ids with no matching message add nothing.
            updated += dao.update(message);
        }
        return new AsyncDbHandler.CommonResponse<>(updated);
    }

    /**
     * Equality depends only on the concrete class, so two separately created set operations are
     * equal, which lets FlagParams built by separate calls compare equal; hashCode follows the
     * same rule.
     */
    private static abstract class FlagOperation {

        abstract int apply(int currentValue, int flags);

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return getClass().hashCode();
        }
    }

    private static class SetFlagOperation extends FlagOperation {

        @Override
        int apply(int currentValue, int flags) {
            return currentValue | flags;
        }
    }

    private static class ClearFlagOperation extends FlagOperation {

        @Override
        int apply(int currentValue, int flags) {
            return currentValue & ~flags;
        }
    }

    public static class FlagParams {

        private final MailboxContext mailboxContext;
        private final String[] messageIds;
        private final ChangesBitmask bitmask;
        private final FlagOperation operation;

        private FlagParams(MailboxContext mailboxContext, ChangesBitmask bitmask, FlagOperation operation, String[] messageIds) {
            this.mailboxContext = mailboxContext;
            // The ids are copied in here and copied out by getMessageIds, so neither the caller's
            // array nor a returned array can change the stored ids.
            this.messageIds = Arrays.copyOf(messageIds, messageIds.length);
            this.bitmask = bitmask;
            this.operation = operation;
        }

        public static FlagParams setFlag(MailboxContext mailboxContext, int flag, String[] messageIds) {
            final ChangesBitmask changesBitmask = new ChangesBitmask.Builder().setBit(flag, true).build();
            return new FlagParams(mailboxContext, changesBitmask, new SetFlagOperation(), messageIds);
        }

        public static FlagParams clearFlag(MailboxContext mailboxContext, int flag, String[] messageIds) {
            // The mask names the bit to remove; the clear operation turns it into a zero through &
            // ~mask and leaves all other bits as they were.
            final ChangesBitmask changesBitmask = new ChangesBitmask.Builder().setBit(flag, true).build();
            return new FlagParams(mailboxContext, changesBitmask, new ClearFlagOperation(), messageIds);
        }

        /**
         * Like clearFlag, but builds one mask from several values, so all of them are cleared in a
         * single update per message.
         */
        public static FlagParams clearFlags(MailboxContext mailboxContext, int[] flags, String[] messageIds) {
            final ChangesBitmask changesBitmask = new ChangesBitmask.Builder().setBits(flags, true).build();
            return new FlagParams(mailboxContext, changesBitmask, new ClearFlagOperation(), messageIds);
        }

        public ChangesBitmask getBitmask() {
            return bitmask;
        }

        public MailboxContext getMailboxContext() {
            return mailboxContext;
        }

        public String[] getMessageIds() {
            return Arrays.copyOf(messageIds, messageIds.length);
        }

        public FlagOperation getOperation() {
            return operation;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FlagParams flags = (FlagParams) o;

            // Id order matters, since Arrays.equals compares the arrays element by element.
            if (!Arrays.equals(messageIds, flags.messageIds)) return false;
            if (!bitmask.equals(flags.bitmask)) return false;
            if (!operation.equals(flags.operation)) return false;
            return mailboxContext.equals(flags.mailboxContext);

        }

        @Override
        public int hashCode() {
            int result = Arrays.hashCode(messageIds);
            result = 31 * result + bitmask.hashCode();
            result = 31 * result + mailboxContext.hashCode();
            result = 31 * result + operation.hashCode();
            return result;
        }
    }
}
