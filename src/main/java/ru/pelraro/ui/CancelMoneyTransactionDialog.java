/*
 * Builds a yes/no ConfirmDialog that carries the money id and send type in its arguments. When the
 * user confirms, it logs a Money_Cancel_Action analytics event tagged with that send type.
 */
package ru.pelraro.ui;

import android.content.ContextWrapper;
import android.os.Bundle;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.ConfirmDialog;

/**
 * Asks whether the money attached to the message being written is to be dropped; the answer goes
 * to the compose screen as CANCEL_TRANSACTION.
 */
public class CancelMoneyTransactionDialog extends ConfirmDialog {

    public static CancelMoneyTransactionDialog newInstance(String moneyId, String sendMessageType) {
        CancelMoneyTransactionDialog dialog = new CancelMoneyTransactionDialog();
        // createArgs supplies the title, message and button texts; the two extra keys go into the
        // same bundle, so they are kept when the fragment is recreated.
        Bundle args = createArgs(R.string.cancel_money_transaction_title, R.string.cancel_money_transaction_message,
                R.string.yes, R.string.no);
        args.putString("money_id", moneyId);
        args.putString("send_message_type", sendMessageType);
        dialog.setArguments(args);
        return dialog;
    }

    @Analytics
    @Override
    protected void onConfirmed() {
        super.onConfirmed();
        // Once the dialog is detached, getActivity() cannot be used, so an AnalyticsExempt context
        // is picked and the check below skips tracking.
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> params = new LinkedHashMap<>();
        // String.valueOf turns a missing send type into the text "null" instead of putting a null
        // value in the map.
        params.put("SendMessageType", String.valueOf(getArguments().getString("send_message_type")));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("Money_Cancel_Action", params);
        }
    }
}
