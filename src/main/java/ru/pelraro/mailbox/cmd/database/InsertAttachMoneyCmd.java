/*
 * Inserts the given money attachment with the DAO and returns it as the response's item, together
 * with the row count that Dao.create reports.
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
 * Stores a money transfer attached to a message being written.
 */
public class InsertAttachMoneyCmd extends DatabaseCommand<AttachMoney, AttachMoney, Integer> {

    public InsertAttachMoneyCmd(Context context, AttachMoney attachMoney) {
        super(context, AttachMoney.class, attachMoney);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<AttachMoney, Integer> request(Dao<AttachMoney, Integer> dao) throws SQLException {
        // The object passed in is both what is stored and what is returned. Any field the DAO sets
        // on it during create is therefore visible to the caller through the response.
        return new AsyncDbHandler.CommonResponse<AttachMoney, Integer>(getParams(), dao.create(getParams()));
    }
}
