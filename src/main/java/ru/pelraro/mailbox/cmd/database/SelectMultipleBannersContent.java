/*
 * Loads all stored banner sets that match a banner location, sorted by ascending row id, on the
 * executor named "DATABASE".
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;

/**
 * Loads every set of banners stored for a place of the app, in the order stored.
 */
public class SelectMultipleBannersContent extends DatabaseCommand<BannerLocationParams, BannersContent, Integer> {

    public SelectMultipleBannersContent(Context context, BannerLocationParams params) {
        super(context, BannersContent.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<BannersContent, Integer> request(Dao<BannersContent, Integer> dao) throws SQLException {
        QueryBuilder<BannersContent, Integer> query = dao.queryBuilder().orderBy(AdvertisingContent.COL_NAME_ID, true);
        // The location params are given this query's where clause to add their conditions to, and
        // the query runs only after that, so its rows reflect them.
        getParams().applyTo(null, query.where());
        // Every matching row comes back as a list, with no limit and no choice of a single item.
        return new AsyncDbHandler.CommonResponse<BannersContent, Integer>(query.query());
    }
}
