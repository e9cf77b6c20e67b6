package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.AttachMoneyViewModel;

/**
 * Sets the state of a money transfer as the payment service last reported it.
 */
public class UpdateAttachMoneyTransactionState extends UpdateAttachMoney<AttachMoneyViewModel.TransactionState> {

    public UpdateAttachMoneyTransactionState(Context context, Params<AttachMoneyViewModel.TransactionState> params) {
        super(context, params);
    }

    @Override
    protected String getColumnName() {
        return AttachMoney.COL_NAME_TRANSACTION_STATE;
    }
}
