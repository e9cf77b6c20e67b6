package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Clears the given local changes of stored threads and the move history kept with them.
 */
public class ClearThreadsMarksAndPayloadDbCmd extends ClearThreadsMarksDbCmd {

    public ClearThreadsMarksAndPayloadDbCmd(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected void prepareUpdate(UpdateBuilder<MailThreadRepresentation, Integer> update) throws SQLException {
        update.updateColumnValue(MailThreadRepresentation.COL_NAME_PAYLOAD, null);
    }
}
