/*
 * Stores each tracking URL of the params with the DAO and reports how many rows were created.
 * Commands are built only through create, which wraps the URLs and the action type into Params.
 * Params copies the URLs and defines equals and hashCode over the URL list and the action type.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Queues the tracking URLs of an ad action (a click, a show, a close) to be called; they stay
 * stored until the call succeeds. The count is the number of URLs queued.
 */
public class InsertAdvertisingUrlCommand extends DatabaseCommand<InsertAdvertisingUrlCommand.Params, AdvertisingUrl, Integer> {

    private InsertAdvertisingUrlCommand(Context context, Params params) {
        super(context, AdvertisingUrl.class, params);
    }

    /**
     * The URLs must not be null, because Params copies them into a new list. An empty collection
     * stores nothing and gives a count of 0.
     */
    public static InsertAdvertisingUrlCommand create(Context context, Collection<AdvertisingUrl> urls,
                                                     AdsStatistic.ActionType actionType) {
        return new InsertAdvertisingUrlCommand(context, new Params(urls, actionType));
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> dao) throws SQLException {
        int inserted = 0;
        for (AdvertisingUrl url : getParams().mUrls) {
            // Dao.create returns the number of rows it inserted, so three URLs each stored give a
            // count of 3. An SQLException from any one of them ends the loop and leaves the
            // method.
            inserted += dao.create(url);
        }
        return new AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer>(inserted);
    }

    public static class Params {
        private final List<AdvertisingUrl> mUrls;
        private final AdsStatistic.ActionType mActionType;

        Params(Collection<AdvertisingUrl> urls, AdsStatistic.ActionType actionType) {
            mUrls = new ArrayList<>(urls);
            mActionType = actionType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            Params that = (Params) o;
            // The action type is compared with ==. Two params with equal URL lists but different
            // action types are not equal.
            return mUrls.equals(that.mUrls) && mActionType == that.mActionType;
        }

        @Override
        public int hashCode() {
            return 31 * mUrls.hashCode() + (mActionType != null ? mActionType.hashCode() : 0);
        }
    }
}
