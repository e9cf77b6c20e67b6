package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;

/**
 * Records that the user switched a push filter on or off, as a change waiting to be sent; the
 * response's item is the change, whose id is its action id.
 */
public abstract class MarkPushFilterDbCommand extends DatabaseCommand<MarkPushFilterDbCommand.Params, PushFilterActionEntity, Long> {

    protected MarkPushFilterDbCommand(Context context, Params params) {
        super(context, PushFilterActionEntity.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<PushFilterActionEntity, Long> request(Dao<PushFilterActionEntity, Long> dao) throws SQLException {
        PushFilterActionEntity action = new PushFilterActionEntity(getParams().mFilter.getId(), isGroup(), getParams().mAccept);
        return new AsyncDbHandler.CommonResponse<PushFilterActionEntity, Long>(action, dao.create(action));
    }

    /**
     * @return whether the filter is that of a whole group rather than of one sender
     */
    protected abstract boolean isGroup();

    public static class Params {
        private final PushFilter mFilter;
        private final boolean mAccept;

        public Params(PushFilter filter, boolean accept) {
            mFilter = filter;
            mAccept = accept;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            Params that = (Params) o;
            return mAccept == that.mAccept && mFilter.getId() == that.mFilter.getId()
                    && mFilter.getFilterType() == that.mFilter.getFilterType();
        }

        @Override
        public int hashCode() {
            return 31 * (int) (mFilter.getId() ^ (mFilter.getId() >>> 32)) + (mAccept ? 1 : 0);
        }
    }
}
