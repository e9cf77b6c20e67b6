/*
 * Confirmation dialog that marks every message in one folder as read and records analytics for
 * both confirm and cancel. Its arguments hold the folder id and the title and message resources
 * from the RepeatableDialog builder, plus a plate id and an unread count. Confirming dismisses the
 * dialog and runs MarkAllMessageCommand through the RequestArbiter. MarkAllReadCallback observes
 * the result on the main thread: success requests a forced offline sync, and any other status,
 * cancellation or error shows a notice. Cancelling marks the plate command executed before
 * analytics is recorded.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.adapter.PlateClearCommand;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MarkAllMessageCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;
import ru.pelraro.util.ErrorNotifier;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.NetworkUtils;

@LogConfig(logLevel = Level.D, logTag = "MarkAllAsReadDialog")
public class MarkAllAsReadDialog extends RepeatableDialog {

    private static final Log LOG = Log.getLog(MarkAllAsReadDialog.class);

    public static MarkAllAsReadDialog newInstance(long folderId, String plateId, int unreadCount) {
        MarkAllAsReadDialog dialog = new MarkAllAsReadDialog();
        // Back press and outside taps cannot close it, so the dialog closes only through its
        // buttons.
        dialog.setCancelable(false);
        Bundle args = builder()
                .setFolderId(folderId)
                .setTitle(R.string.notification_action_mark_all_read)
                .setMessage(R.string.mark_all_as_read_confirm).build();
        // A plate id is needed: getPanelName calls toLowerCase on it, so a null id throws on
        // cancel or confirm.
        args.putString("plate_id", plateId);
        args.putInt("unread_count", unreadCount);
        dialog.setArguments(args);
        return dialog;
    }

    private CommonDataManager dataManager;

    @Override
    protected String getMessage() {
        // The message resource is formatted with the unread count; for example, 12 fills the
        // format argument with 12.
        return getString(getArguments().getInt("message"),
                getUnreadCount());
    }

    private long getFolderId() {
        return getArguments().getLong("folder_id");
    }

    private String getPlateId() {
        return getArguments().getString("plate_id");
    }

    private int getUnreadCount() {
        return getArguments().getInt("unread_count");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        dataManager = CommonDataManager.from(activity);
    }

    @Override
    public boolean shouldShowCheckBox() {
        return false;
    }

    @Override
    protected void performAction() {
        // Dismissal comes first; the command and its callback use the application context, which
        // outlives the dismissed dialog.
        dismissAllowingStateLoss();
        markAllRead();
    }

    @Analytics
    @Override
    protected void onCancel() {
        new PlateClearCommand(getContext(), getPlateId()).markExecuted();
        super.onCancel();

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsExempt();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("panelName", String.valueOf(getPanelName()));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("MessageListPanel_action1_Action", params);
        }
    }

    @Analytics
    private void markAllRead() {
        MailboxContext mailboxContext = dataManager.getMailboxContext();
        Application context = dataManager.getApplicationContext();
        new MarkAllMessageCommand(context,
                MarkAllMessageCommand.Params.markRead(mailboxContext, getFolderId()))
                .execute(RequestArbiter.from(context))
                .observe(MainThreadProvider.getInstance(), new MarkAllReadCallback(context));

        ContextWrapper analyticsContext;
        if (isAdded()) {
            analyticsContext = getActivity();
        } else {
            analyticsContext = new AnalyticsExempt();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("panelName", String.valueOf(getPanelName()));
        if (!(analyticsContext instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(analyticsContext).trackEvent("MessageListPanel_action2_Action", params);
        }
    }

    private String getPanelName() {
        // Example: a plate id "Promo" becomes "promo_confirm".
        return getPlateId().toLowerCase() + "_confirm";
    }

    private static class MarkAllReadCallback implements CommandFuture.CommandCallback {

        private final Context context;

        private MarkAllReadCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onDone(Object result) {
            // The cast assumes the command always completes with a CommandStatus.
            handleStatus((CommandStatus) result);
        }

        public void handleStatus(CommandStatus<?> status) {
            // Only CommandStatus.OK leads to a sync; every other status shows an error.
            if (status instanceof CommandStatus.OK) {
                requestSync();
            } else {
                showError();
            }
        }

        private void requestSync() {
            DefaultDataManagerImpl dataManager = (DefaultDataManagerImpl) CommonDataManager.from(context);
            Bundle args = new Bundle();
            // The force flag goes with a sync request for the currently active login.
            args.putBoolean("sync_force_extra", true);
            dataManager.requestSyncOfflineData(dataManager.getActiveLogin(), args);
        }

        @Override
        public void onCancelled() {
            showError();
        }

        @Override
        public void onError(Exception e) {
            showError();
        }

        public void showError() {
            // Network state picks the notice: with a connection it is a failure error, without one
            // it is a connection warning.
            final boolean hasNetwork = NetworkUtils.isNetworkAvailable(context);
            ErrorNotifier.ReporterBuilder builder = ErrorNotifier.from(context).newReporter();
            if (hasNetwork) {
                builder.withMessage(context.getString(R.string.operation_unsuccess)).asError();
            } else {
                ((ErrorNotifier.ReporterBuilder) builder.withMessage(context.getString((R.string.mapp_restore_inet)))).asConnectionWarning();
            }
            builder.show();
        }
    }
}
