/*
 * Loads the stored money transfers whose state column equals the state given at construction, on
 * the executor named "DATABASE".
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachMoney;

/**
 * Loads the stored money transfers in one of the app's states (those to cancel, say).
 */
public class SelectAttachMoneyByState extends DatabaseCommand<AttachMoney.State, AttachMoney, Integer> {

    public SelectAttachMoneyByState(Context context, AttachMoney.State state) {
        super(context, AttachMoney.class, state);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<AttachMoney, Integer> request(Dao<AttachMoney, Integer> dao) throws SQLException {
        // Each call matches one state only, so collecting transfers in two states takes two runs
        // of the command; an empty list comes back when no transfer is in the state.
        return new AsyncDbHandler.CommonResponse<AttachMoney, Integer>(dao.queryForEq(AttachMoney.COL_NAME_STATE, getParams()));
    }
}
