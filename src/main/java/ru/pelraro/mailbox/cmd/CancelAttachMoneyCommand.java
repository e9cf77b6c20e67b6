/*
 * Cancels money attachments stored in the TO_CANCEL state. The first step selects those records;
 * each record, ordered by transaction id, then gets a server CancelTransactionCommand when its
 * account matches a stored profile, or is marked CANCELED locally at once when no profile matches.
 * A server cancel that finishes OK or BAD_REQUEST also leads to a local CANCELED update, while any
 * other outcome clears allSucceeded. The final status is OK only if no server cancel failed.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ru.pelraro.mailbox.cmd.database.SelectAttachMoneyByState;
import ru.pelraro.mailbox.cmd.database.UpdateAttachMoney;
import ru.pelraro.mailbox.cmd.database.UpdateAttachMoneyInternalState;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class CancelAttachMoneyCommand extends CompositeCommand {

    private final Context appContext;
    /**
     * Starts true and is only ever cleared, so one failed server cancel makes the whole command
     * report ERROR.
     */
    private boolean allSucceeded = true;

    public CancelAttachMoneyCommand(Context context) {
        // The application context is kept so the queued commands do not hold the caller's context.
        appContext = context.getApplicationContext();
        addCommand(new SelectAttachMoneyByState(appContext, AttachMoney.State.TO_CANCEL));
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    protected <R> R onExecuteCommand(Command<?, R> command, CommandContext context) {
        R result = super.onExecuteCommand(command, context);
        if (command instanceof SelectAttachMoneyByState) {
            List<AttachMoney> transactions = ((SelectAttachMoneyByState) command).getResult().getList();
            if (transactions != null && !transactions.isEmpty()) {
                // The TreeSet keeps one record per transaction id: two records with ids "a" and
                // "a" yield a single cancel, and ids "b", "a" run as "a", "b".
                for (AttachMoney money : sortByTransactionId(transactions)) {
                    cancelAttachMoney(money);
                }
            }
        } else if (command instanceof CancelTransactionCommand) {
            CancelTransactionCommand cmd = (CancelTransactionCommand) command;
            String transactionId = cmd.getTransactionId();
            CommandStatus<?> status = (CommandStatus<?>) cmd.getResult();
            // BAD_REQUEST is treated like success, so the local record is still marked CANCELED.
            if (CommandStatusUtils.statusOK(status) || isBadRequest(status)) {
                // AND with true leaves the flag unchanged; only the else branch can clear it.
                allSucceeded &= true;
                cancelTransaction(transactionId);
            } else {
                allSucceeded = false;
            }
        }
        return result;
    }

    @NonNull
    private Iterable<AttachMoney> sortByTransactionId(List<AttachMoney> transactions) {
        Set<AttachMoney> sorted = new TreeSet<>(new Comparator<AttachMoney>() {
            @Override
            public int compare(AttachMoney lhs, AttachMoney rhs) {
                return compareByTransactionId(lhs, rhs);
            }

            public int compareByTransactionId(AttachMoney lhs, AttachMoney rhs) {
                return lhs.getTransactionId().compareTo(rhs.getTransactionId());
            }
        });
        sorted.addAll(transactions);
        return sorted;
    }

    private void cancelTransaction(String transactionId) {
        UpdateAttachMoney.Params<AttachMoney.State> params =
                new UpdateAttachMoney.Params<AttachMoney.State>(transactionId, AttachMoney.State.CANCELED);
        addCommand(new UpdateAttachMoneyInternalState(appContext, params));
    }

    @Override
    protected void onExecutionComplete() {
        // Replaces the result without calling super; with no TO_CANCEL records the flag is still
        // true and the status is OK.
        setResult(allSucceeded ? new CommandStatus.OK() : new CommandStatus.ERROR());
    }

    private boolean isBadRequest(CommandStatus<?> result) {
        return result instanceof CommandStatus.BAD_REQUEST;
    }

    private void cancelAttachMoney(AttachMoney money) {
        MailboxContext mailboxContext = findMailboxContext(money.getAccount());
        // With no matching account the server call is skipped and the record is only marked
        // CANCELED in the database.
        if (mailboxContext != null) {
            addCommand(new CancelTransactionCommand(appContext, mailboxContext, money.getTransactionId()));
        } else {
            cancelTransaction(money.getTransactionId());
        }
    }

    @Nullable
    private MailboxContext findMailboxContext(@Nullable String login) {
        if (login != null) {
            List<MailboxProfile> profiles = CommonDataManager.from(appContext).getAccountsFromDB();
            for (MailboxProfile profile : profiles) {
                if (TextUtils.equals(login, profile.getLogin())) {
                    return BaseMailboxContext.from(new Account(login, "com.my.mail"), appContext);
                }
            }
        }
        return null;
    }

}
