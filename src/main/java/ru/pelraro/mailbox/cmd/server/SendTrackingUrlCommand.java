/*
 * Runs as a composite: the constructor queues only the network call to the tracking link. When
 * that call finishes, onExecuteCommand queues one database follow-up chosen by its result. An OK
 * or redirect status deletes the stored AdvertisingUrl. Any other outcome raises its attempt count
 * and saves it through UpdateTrackingUrlCommand.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.UpdateTrackingUrlCommand;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Sends a stored ad tracking link (an impression or click the server must hear of): once the link
 * was opened it is forgotten, otherwise its attempt count goes up for the next sync.
 */
public class SendTrackingUrlCommand extends CompositeCommand {

    private final Context mContext;
    private final AdvertisingUrl mUrl;

    public SendTrackingUrlCommand(Context context, AdvertisingUrl url) {
        mContext = context;
        mUrl = url;
        addCommand(new TrackAdvertisingUrlCommand<>(context, new TrackAdvertisingUrlCommand.Params(null, url.getUrl())));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        // The base call runs the command; everything after it only reacts to the result, and it
        // acts only on the tracking request.
        T result = super.onExecuteCommand(command, commandContext);
        if (command instanceof TrackAdvertisingUrlCommand) {
            // The tracking outcome is made the composite's result, so callers see whether the link
            // went through rather than what the database step returned.
            setResult(result);
            // A redirect is handled exactly like OK, and either one removes the stored link.
            if (NetworkCommand.statusOK(result) || NetworkCommand.statusRedirect(result)) {
                addCommand(new DeleteSentUrl(mContext, mUrl));
            } else {
                // The in-memory object is changed before the update command is built, so the row
                // that gets saved carries the new count.
                mUrl.incrementAttemptCount();
                addCommand(new UpdateTrackingUrlCommand(mContext, mUrl));
            }
        }
        return result;
    }

    /**
     * Forgets a tracking link that was sent.
     */
    private static class DeleteSentUrl extends DatabaseCommand<AdvertisingUrl, AdvertisingUrl, Integer> {

        DeleteSentUrl(Context context, AdvertisingUrl url) {
            super(context, AdvertisingUrl.class, url);
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
            // Deletion runs on the single-command executor registered as "DATABASE".
            return commandContext.getSingleCommandExecutor("DATABASE");
        }

        @Override
        public AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> dao) throws SQLException {
            // The Dao returns the number of rows it deleted, and that count becomes this command's
            // result.
            return new AsyncDbHandler.CommonResponse<>(dao.delete(getParams()));
        }
    }
}
