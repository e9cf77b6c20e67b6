/*
 * Pairs each new-mail push of one account with the folder it points at. request reads the
 * account's folders once into a map keyed by folder id, then walks the pushes in order and looks
 * each one up. Params holds its own copy of the pushes together with the account, and its equals
 * and hashCode compare both.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.push.Entity;
import ru.pelraro.util.push.NewMailPush;

/**
 * Matches the pushes of an account with the stored folders they name. The response's object is
 * the list of pairs, in the order of the pushes, the folder null where it is not stored; the list
 * may be changed by the caller.
 */
public class GroupPushAndFoldersCommand extends DatabaseCommand<GroupPushAndFoldersCommand.Params, MailBoxFolder, Long> {

    public GroupPushAndFoldersCommand(Context context, Params params) {
        super(context, MailBoxFolder.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        // Runs on the executor that the command context returns for "DATABASE", which is the one
        // every command shown here selects.
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Long> request(Dao<MailBoxFolder, Long> dao) throws SQLException {
        // Keying by folder id means each push costs one map lookup. A push whose folder id is not
        // among the account's folders gets null. Two pushes for the same folder share one folder
        // object.
        Map<Long, MailBoxFolder> folders = new HashMap<>();
        for (MailBoxFolder folder : dao.queryForEq(MailBoxFolder.COL_NAME_ACCOUNT, getParams().mProfile)) {
            folders.put(folder.getId(), folder);
        }
        List<Entity.FolderAndPush> result = new ArrayList<>();
        for (NewMailPush push : getParams().mPushes) {
            result.add(new Entity.FolderAndPush(folders.get(push.getFolderId()), push));
        }
        // The cast to Object picks the constructor that keeps the list as the response's object
        // rather than as its items.
        return new AsyncDbHandler.CommonResponse<MailBoxFolder, Long>((Object) result);
    }

    public static class Params {
        private final List<NewMailPush> mPushes;
        private final String mProfile;

        public Params(List<NewMailPush> pushes, String profile) {
            // The copy keeps later changes to the caller's list out of the command. A null list of
            // pushes becomes an empty list, which gives an empty result.
            mPushes = pushes == null ? new ArrayList<NewMailPush>() : new ArrayList<>(pushes);
            mProfile = profile;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            Params that = (Params) o;
            return mPushes.equals(that.mPushes)
                    && (mProfile != null ? mProfile.equals(that.mProfile) : that.mProfile == null);
        }

        @Override
        public int hashCode() {
            return 31 * mPushes.hashCode() + (mProfile != null ? mProfile.hashCode() : 0);
        }
    }
}
