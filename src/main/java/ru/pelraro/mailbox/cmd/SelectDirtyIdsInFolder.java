/*
 * Finds which messages of one account folder still carry a pending local change of one kind.
 * request turns the chosen DirtyType's bit into a mask with ChangesBitmask. It then selects only
 * the id column of the account's messages in the folder whose changes column shares a bit with
 * that mask, and returns their ids as a String array. Params compares by login, folder and type,
 * not by the context object.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Collects the server ids of an account's messages in a folder that carry a local change of the
 * given kind the server has not got yet. The response's object is the array of ids.
 */
public class SelectDirtyIdsInFolder<C extends MailboxContext> extends DatabaseCommand<SelectDirtyIdsInFolder.Params<C>, MailMessage, Integer> {

    /**
     * The kinds of local change, by their bit in the messages' change mask.
     */
    public enum DirtyType {
        MARK_READ(0),
        MARK_FLAG(1),
        MOVE(4);

        private final int mBit;

        DirtyType(int bit) {
            mBit = bit;
        }
    }

    public SelectDirtyIdsInFolder(Context context, Params<C> params) {
        super(context, MailMessage.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        int mask = new ChangesBitmask.Builder().setBit(getParams().mType.mBit, true).build().getValue();
        // The raw condition is a bitwise AND on the changes column. With a mask of 2 it reads
        // (changes & 2) != 0, which is true for stored values 2, 3 or 6 and false for 1, 4 or 5.
        List<MailMessage> dirty = dao.queryBuilder().selectColumns(MailMessage._ID).where()
                .eq(MailMessage.COL_NAME_ACCOUNT, getParams().mMailboxContext.getProfile().getLogin())
                .and().eq(MailMessage.COL_NAME_FOLDER, getParams().mFolderId)
                .and().raw("(`" + MailMessage.COL_NAME_CHANGES + "` & " + mask + ") != 0")
                .query();
        // The cast to Object picks the response constructor that carries a single object, so
        // callers receive the array rather than a list.
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(
                (Object) MailMessage.extractIds(dirty).toArray(new String[0]));
    }

    public static class Params<C extends MailboxContext> {
        private final C mMailboxContext;
        private final long mFolderId;
        private final DirtyType mType;

        public Params(C mailboxContext, long folderId, DirtyType type) {
            mMailboxContext = mailboxContext;
            mFolderId = folderId;
            mType = type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            Params<?> that = (Params<?>) o;
            // Two Params holding different context objects for the same login are equal; equals
            // and hashCode both go by login, folder id and type.
            return mFolderId == that.mFolderId && mType == that.mType
                    && mMailboxContext.getProfile().getLogin().equals(that.mMailboxContext.getProfile().getLogin());
        }

        @Override
        public int hashCode() {
            int result = mMailboxContext.getProfile().getLogin().hashCode();
            // The long folder id is folded to an int by XORing its high and low halves, as
            // Long.hashCode does; folder id 5 adds 5.
            result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
            return 31 * result + mType.hashCode();
        }
    }
}
