package ru.pelraro.util;

import java.net.HttpURLConnection;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Tells from a finished command what its failure was, for the error analytics of the settings
 * dialogs: a name or a code for the event, and whether the failure is one the app has already
 * dealt with (cancelled, or sent to sign in again), which is not reported.
 */
public class ErrorAnalyzer {

    @Nullable
    private Object mStatus;
    private boolean mCancelled;

    /**
     * The name of the command's failure (its status class), or null when it did not fail.
     */
    @Nullable
    public String analyze(Command<?, ?> command) {
        remember(command);
        return mStatus == null || mStatus instanceof CommandStatus.OK ? null : mStatus.getClass().getSimpleName();
    }

    /**
     * The HTTP status of the command's failure; 0 when it did not fail, -1 when the failure had no
     * status.
     */
    public int getErrorCode(Command<?, ?> command) {
        remember(command);
        if (mStatus == null || mStatus instanceof CommandStatus.OK) {
            return 0;
        } else if (mStatus instanceof CommandStatus.ERROR_WITH_STATUS_CODE) {
            return ((CommandStatus.ERROR_WITH_STATUS_CODE) mStatus).getData();
        } else if (mStatus instanceof CommandStatus.BAD_REQUEST) {
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }
        return -1;
    }

    /**
     * Whether the service refused the name sent (a bad request), as it does for characters it
     * cannot store.
     */
    public boolean isUnicodeError() {
        return mStatus instanceof CommandStatus.BAD_REQUEST || mStatus instanceof CommandStatus.ERROR_WITH_STATUS_CODE
                && Integer.valueOf(HttpURLConnection.HTTP_BAD_REQUEST).equals(((CommandStatus.ERROR_WITH_STATUS_CODE) mStatus).getData());
    }

    /**
     * Whether the failure is already dealt with: the command was cancelled or its session has to
     * sign in again.
     */
    public boolean shouldSkip() {
        return mCancelled || mStatus instanceof CommandStatus.CANCELLED || mStatus instanceof CommandStatus.NO_AUTH;
    }

    public boolean isHandled() {
        return shouldSkip();
    }

    private void remember(Command<?, ?> command) {
        mStatus = command.getResult();
        mCancelled = command.isCancelled();
    }
}
