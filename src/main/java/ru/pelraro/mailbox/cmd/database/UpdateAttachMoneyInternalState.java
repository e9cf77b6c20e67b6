package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.content.AttachMoney;

/**
 * Sets the app's own state of a money transfer (active, to be cancelled, cancelled).
 */
public class UpdateAttachMoneyInternalState extends UpdateAttachMoney<AttachMoney.State> {

    public UpdateAttachMoneyInternalState(Context context, Params<AttachMoney.State> params) {
        super(context, params);
    }

    @Override
    protected String getColumnName() {
        return AttachMoney.COL_NAME_STATE;
    }
}
