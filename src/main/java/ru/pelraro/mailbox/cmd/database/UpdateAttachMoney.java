/*
 * Writes one value into one column of the stored money transfers that carry a given transaction
 * id, on the executor named "DATABASE". The subclass picks the column through getColumnName, and
 * Params supplies the transaction id and the value, typed by V. request runs a single UPDATE and
 * returns the number of rows changed.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachMoney;

/**
 * Sets one state column of the stored money transfers with a transaction id; the subclass names
 * the column. The count is the number of transfers changed.
 */
public abstract class UpdateAttachMoney<V> extends DatabaseCommand<UpdateAttachMoney.Params<V>, AttachMoney, Integer> {

    protected UpdateAttachMoney(Context context, Params<V> params) {
        super(context, AttachMoney.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<AttachMoney, Integer> request(Dao<AttachMoney, Integer> dao) throws SQLException {
        UpdateBuilder<AttachMoney, Integer> update = dao.updateBuilder();
        // Every transfer with that transaction id is updated; when none matches, the count is 0.
        update.where().eq(AttachMoney.COL_NAME_TRANSACTION_ID, getParams().mTransactionId);
        // V has to suit the column the subclass names, since the value is written to it as it is.
        update.updateColumnValue(getColumnName(), getParams().mValue);
        return new AsyncDbHandler.CommonResponse<AttachMoney, Integer>(update.update());
    }

    protected abstract String getColumnName();

    public static class Params<V> {
        private final String mTransactionId;
        private final V mValue;

        public Params(String transactionId, V value) {
            mTransactionId = transactionId;
            mValue = value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            Params<?> that = (Params<?>) o;
            // The value takes part in equality, so commands setting different values for the same
            // transaction count as different params.
            return (mTransactionId != null ? mTransactionId.equals(that.mTransactionId) : that.mTransactionId == null)
                    && (mValue != null ? mValue.equals(that.mValue) : that.mValue == null);
        }

        @Override
        public int hashCode() {
            return 31 * (mTransactionId != null ? mTransactionId.hashCode() : 0) + (mValue != null ? mValue.hashCode() : 0);
        }
    }
}
