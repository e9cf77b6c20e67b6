/*
 * Turns message-sending status updates into one snackbar shown through SnackbarUpdater.
 * updateSnackBarView stores the latest status and builds a message for its NotificationType.
 * updateOrShow changes the snackbar tracked in mCurrentParams if there is one and shows a new one
 * otherwise, and hideSnackBar forgets it. The sign-in, retry and edit listeners read
 * mCurrentStatus to open the splash screen or start services. Editing, dismissing the "sent"
 * snackbar, and detaching after a sent status clear the relay's last progress.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.SendMessageProgressRelay;
import ru.pelraro.fragments.mailbox.PerformanceMonitor;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailapp.service.sendmessage.NotificationType;
import ru.pelraro.utils.Locator;

public class SendingMessageSnackBarUpdater {

    /**
     * Both delays are milliseconds and are only defaults, since preference keys can override each
     * one.
     */
    private static final int CLOSE_SNACK_BAR_DELAY = 3000;
    private static final int INACTIVE_SNACK_BAR_DELAY = 3000;

    private SnackbarUpdater mUpdater;
    /**
     * The snackbar now on screen; null means none, so the next updateOrShow shows a new snackbar
     * instead of updating one.
     */
    private SnackbarMessage mCurrentParams;
    /**
     * The last status that was not a logout; all three listeners do nothing while it is null.
     */
    private SendMessageProgressDetachableStatus mCurrentStatus;
    private View.OnClickListener mSignInButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCurrentStatus != null) {
                getContext().startActivity(SplashScreenActivity.createIntent(getContext())
                        .setAction("check_access")
                        .putExtra("account_login", mCurrentStatus.getMessageAccount())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setPackage(getContext().getPackageName()));
                hideSnackBar();
            }
        }
    };
    private View.OnClickListener mRetryButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCurrentStatus != null) {
                // Retry hands the current status type, account and notification id to the service
                // and leaves both the status and the snackbar as they are.
                getContext().startService(new Intent("com.my.mail.RETRY_MAIL")
                        .putExtra("notification_type", mCurrentStatus.getCurrentOperationStatus())
                        .putExtra("account", mCurrentStatus.getMessageAccount())
                        .putExtra("notification_id", mCurrentStatus.getNotificationId())
                        .setPackage(getContext().getPackageName()));
            }
        }
    };
    private View.OnClickListener mEditButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCurrentStatus != null) {
                getContext().startService(new Intent("com.my.mail.EDIT_NEW_MAIL")
                        .putExtra("sending_message_id", mCurrentStatus.getUniqueMessageId())
                        .putExtra("params_id", mCurrentStatus.getSendParamsId())
                        .putExtra("notification_type", mCurrentStatus.getCurrentOperationStatus())
                        .putExtra("account", mCurrentStatus.getMessageAccount())
                        .putExtra("notification_id", mCurrentStatus.getNotificationId())
                        .setPackage(getContext().getPackageName()));
                // Edit clears the status and relay progress before hiding, so the edited message's
                // progress is not shown again.
                removeCurrentStatus();
                hideSnackBar();
            }
        }
    };

    private Context getContext() {
        return mUpdater.getContext();
    }

    public SendingMessageSnackBarUpdater(SnackbarUpdater updater) {
        mUpdater = updater;
    }

    public void onDetach() {
        // Only a sent status clears the relay's last progress; other states keep it.
        if (isMessageSent()) {
            Locator.from(getContext()).locate(SendMessageProgressRelay.class).clearLastProgress();
        }
        mCurrentStatus = null;
    }

    private boolean isMessageSent() {
        return mCurrentStatus != null && mCurrentStatus.getCurrentOperationStatus() == NotificationType.SENT;
    }

    public void updateSnackBarView(SendMessageProgressDetachableStatus status) {
        Log.d("SnackbarTest", "updateSnackBarView. State: " + status.getCurrentOperationStatus().name());
        // A logout status never replaces mCurrentStatus, so the shown message and its listeners
        // keep the earlier status.
        if (status.getCurrentOperationStatus() == NotificationType.LOGOUT) {
            // hide only when the logged out account is the one shown
            if (mCurrentStatus != null && mCurrentStatus.getMessageAccount() != null
                    && mCurrentStatus.getMessageAccount().equals(status.getMessageAccount())) {
                hideSnackBar();
            }
        } else {
            // The status is stored before the switch because every handler reads mCurrentStatus;
            // types with no case are stored without changing the snackbar.
            mCurrentStatus = status;
            switch (status.getCurrentOperationStatus()) {
                case SENDING:
                    handleSendingStatus();
                    break;
                case ERROR:
                case SKIPPABLE_ERROR:
                    handleErrorStatus();
                    break;
                case SENT:
                    handleSentStatus();
                    break;
                case WAITING:
                    handleWaitingStatus();
                    break;
                default:
                    break;
            }
        }
    }

    private void handleSentStatus() {
        // a stale "sent" status is not shown again
        if (System.currentTimeMillis() - mCurrentStatus.getChangeTime() < getInactiveSnackBarDelay()) {
            int string = mCurrentStatus.getNotificationContext().isDraft() ? R.string.saved_in_drafts : R.string.message_sent_successful;
            // The callback clears the status and relay progress when this timed snackbar is
            // dismissed.
            updateOrShow(new SnackbarMessage()
                    .setCallback(new RemoveLastMessageStatusCallback())
                    .setMessage(getContext().getString(string))
                    .setDuration(getCloseSnackBarDelay()));
        } else {
            hideSnackBar();
        }
        // The send trace is stopped whether the snackbar was shown or hidden.
        PerformanceMonitor.getInstance(getContext()).getSendMessageTrace().stop();
    }

    private int getInactiveSnackBarDelay() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return preferences.getInt("inactive_snack_bar_delay", INACTIVE_SNACK_BAR_DELAY);
    }

    private int getCloseSnackBarDelay() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return preferences.getInt("close_snack_bar_delay", CLOSE_SNACK_BAR_DELAY);
    }

    private void handleWaitingStatus() {
        int string = mCurrentStatus.getNotificationContext().isDraft() ? R.string.no_internet_conection_draft
                : R.string.no_internet_conection;
        updateOrShow(new SnackbarMessage()
                .setMessage(getString(string))
                .setAction(getString(R.string.no_internet_conection_btn), mRetryButtonClickListener)
                .setClickListener(mEditButtonClickListener)
                .setErrorStyle()
                .indefinite());
    }

    private void handleSendingStatus() {
        updateOrShow(new SnackbarMessage()
                .setAction(getString(R.string.sending_message_btn), mEditButtonClickListener)
                .setMessage(getSendingMessage())
                .indefinite());
    }

    private String getSendingMessage() {
        String text;
        // The count excludes the message being sent: a queue size of 3 shows 2.
        if (mCurrentStatus.getMessagesQueueSize() > 1) {
            int string = mCurrentStatus.getNotificationContext().isDraft() ? R.string.sending_draft_with_count
                    : R.string.sending_message_with_count;
            text = getContext().getString(string, mCurrentStatus.getMessagesQueueSize() - 1);
        } else {
            text = getString(mCurrentStatus.getNotificationContext().isDraft() ? R.string.sending_draft
                    : R.string.sending_message);
        }
        return text;
    }

    private void handleErrorStatus() {
        // Tapping any error snackbar opens the edit flow, and the snackbar stays until replaced or
        // hidden.
        updateOrShow(selectSnackbarParamsForError().setClickListener(mEditButtonClickListener).indefinite());
        PerformanceMonitor.getInstance(getContext()).getSendMessageTrace().stop();
    }

    private SnackbarMessage selectSnackbarParamsForError() {
        // The no-auth check comes first, so an error that is both no-auth and skippable shows the
        // sign-in action.
        if (mCurrentStatus.getNotificationContext().isNoAuthError()) {
            return getNoAuthParam();
        } else if (mCurrentStatus.getNotificationContext().isSkippable()) {
            return getInvalidEmailParam();
        } else {
            return getUnknownErrorParam();
        }
    }

    private SnackbarMessage getNoAuthParam() {
        String message = getContext().getString(R.string.no_auth, mCurrentStatus.getMessageAccount());
        return new SnackbarMessage()
                .setAction(getString(R.string.no_auth_btn), mSignInButtonClickListener)
                .setMessage(message);
    }

    private SnackbarMessage getInvalidEmailParam() {
        return new SnackbarMessage()
                .setAction(getString(R.string.invalid_recipient_btn), mEditButtonClickListener)
                .setMessage(mCurrentStatus.getNotificationContext().getErrorMessage());
    }

    private SnackbarMessage getUnknownErrorParam() {
        return new SnackbarMessage()
                .setAction(getString(R.string.sending_error_btn), mRetryButtonClickListener)
                .setErrorStyle()
                .setMessage(getString(R.string.sending_error));
    }

    private String getString(int res) {
        return getContext().getString(res);
    }

    private void show(SnackbarMessage message) {
        mCurrentParams = message;
        mUpdater.show(message);
    }

    private void update(SnackbarMessage updateParams) {
        // The updater gets the old params along with the new ones, so mCurrentParams is
        // overwritten only after the call.
        mUpdater.update(mCurrentParams, updateParams);
        mCurrentParams = updateParams;
    }

    private void updateOrShow(SnackbarMessage param) {
        if (mCurrentParams != null) {
            update(param);
        } else {
            show(param);
        }
    }

    private void hideSnackBar() {
        // Hiding with nothing tracked does nothing, and forgetting the params makes the next
        // message a fresh show.
        if (mCurrentParams != null) {
            mUpdater.hide(mCurrentParams);
            mCurrentParams = null;
        }
    }

    private void removeCurrentStatus() {
        // Relay progress is cleared only when a context is available, while the status is dropped
        // in any case.
        if (getContext() != null) {
            Locator.from(getContext()).locate(SendMessageProgressRelay.class).clearLastProgress();
        }
        mCurrentStatus = null;
    }

    /**
     * Only dismissal matters here: it drops the status once the "sent" snackbar goes away.
     */
    private class RemoveLastMessageStatusCallback implements SnackbarHost.SnackBarCallbackListener {
        @Override
        public void onDismissed() {
            removeCurrentStatus();
        }

        @Override
        public void onShown() {

        }
    }
}
