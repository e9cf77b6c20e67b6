/*
 * Deletes the banner rows whose location column is one of the params' locations. It runs on the
 * single DATABASE executor and returns the number of rows deleted.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;

/**
 * Drops the banners stored for the given places of the app, before new ones are written there.
 * The count is the number of banner sets dropped.
 */
public class ClearBannersContentCommand extends DatabaseCommand<ClearBannersContentCommand.Params, BannersContent, Long> {

    public ClearBannersContentCommand(Context context, Params params) {
        super(context, BannersContent.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<BannersContent, Long> request(Dao<BannersContent, Long> dao) throws SQLException {
        DeleteBuilder<BannersContent, Long> delete = dao.deleteBuilder();
        // Only the listed locations match. Unlike BannerLocationParams, MESSAGE here does not
        // bring in MSG_BODY or MESSAGEBELOW.
        delete.where().in(AdvertisingContent.COL_NAME_LOCATION, getParams().mLocations);
        return new AsyncDbHandler.CommonResponse<BannersContent, Long>(delete.delete());
    }

    public static class Params {
        private final List<Advertising.Location> mLocations;

        public Params(Advertising.Location... locations) {
            // Arrays.asList returns a fixed-size view backed by the varargs array, so later writes
            // to an array passed in directly show through.
            mLocations = Arrays.asList(locations);
        }

        @Override
        public boolean equals(Object o) {
            // Equality follows list order, so Params(A, B) and Params(B, A) are unequal even
            // though they delete the same rows.
            return this == o || o instanceof Params && mLocations.equals(((Params) o).mLocations);
        }

        @Override
        public int hashCode() {
            return mLocations.hashCode();
        }
    }
}
