/*
 * Stores advertising content of type T on the DATABASE executor, inserting a new row or updating
 * the one already kept for the same location. request chooses between the two paths. createNew and
 * updateExisting both copy the params into their target through mapFrom and then call the
 * overridable insert or update hook. Subclasses supply only newContent, the fresh instance a new
 * row starts from.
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
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "UpdatePubNativeResultCommand", logLevel = Level.D)
public abstract class UpdatePubNativeResultCommand<T extends AdvertisingContent<T>> extends DatabaseCommand<T, T, Long> {

    private final static Log log = Log.getLog(UpdatePubNativeResultCommand.class);
    /**
     * No lookup is made for these locations, so each such result is inserted as a new row instead
     * of replacing an earlier one.
     */
    private final static List<Advertising.Location> messageLocations = Arrays.asList(Advertising.Location.MESSAGE, Advertising.Location.MESSAGEBELOW, Advertising.Location.MSG_BODY);

    public UpdatePubNativeResultCommand(Context context, @NonNull T params) {
        // The DAO's data class is taken from the runtime class of params, which requires the raw
        // cast.
        super(context, (Class) params.getClass(), params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<T, Long> request(Dao<T, Long> dao) throws SQLException {
        // For other locations, the first row with the same location is reused. queryForFirst gives
        // null when no row matches, which leads to an insert.
        T existingAdvertising = messageLocations.contains(getParams().getLocation()) ? null : dao.queryBuilder().where().eq("location", getParams().getLocation()).queryForFirst();
        return existingAdvertising != null ? updateExisting(dao, existingAdvertising) : createNew(dao);
    }

    @NonNull
    protected AsyncDbHandler.CommonResponse<T, Long> createNew(Dao<T, Long> dao) throws SQLException {
        T item = newContent();
        item.mapFrom(getParams(), item);
        insertContent(dao, item);
        // The response carries the stored item and a count of 1.
        return new AsyncDbHandler.CommonResponse<T, Long>(item, 1);
    }

    @NonNull
    protected AsyncDbHandler.CommonResponse<T, Long> updateExisting(Dao<T, Long> dao, T existingAdvertising) throws SQLException {
        // The params are mapped onto the existing row, so its identity is kept while its content
        // is replaced.
        existingAdvertising.mapFrom(getParams(), existingAdvertising);
        updateContent(dao, existingAdvertising, getParams());
        return new AsyncDbHandler.CommonResponse<T, Long>(existingAdvertising, 1);
    }

    protected void insertContent(Dao<T, Long> dao, T content) throws SQLException {
        dao.create(content);
    }

    protected void updateContent(Dao<T, Long> dao, T existingContent, T params) throws SQLException {
        // The default hook writes the mapped row; overrides also get the params alongside it.
        dao.update(existingContent);
    }

    protected abstract T newContent();
}
