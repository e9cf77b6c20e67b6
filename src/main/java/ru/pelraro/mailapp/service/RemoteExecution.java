package ru.pelraro.mailapp.service;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

/**
 * The mail actions that a notification may ask for from outside the app's process (a
 * notification button, a voice reply), each run by handing its intent to {@link MailServiceImpl},
 * which handles the action for the account and mails the intent names.
 */
public enum RemoteExecution {

    MARK_READ("ru.pelraro.mailapp.service.MARK_READ_MAIL"),
    MARK_READ_SINGLE("ru.pelraro.mailapp.service.MARK_READ_MAIL_SINGLE"),
    REMOVE("ru.pelraro.mailapp.service.REMOVE_MAIL"),
    MARK_FLAG("ru.pelraro.mailapp.service.MARK_FLAG_MAIL"),
    MARK_SPAM("ru.pelraro.mailapp.service.MARK_SPAM_MAIL"),
    ARCHIVE("ru.pelraro.mailapp.service.ARCHIVE_MAIL"),
    REPLY("ru.pelraro.mailapp.service.REPLY_MAIL");

    private final String action;

    RemoteExecution(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    /**
     * @return the execution of this intent action, null for an action that is none of them
     */
    @Nullable
    public static RemoteExecution getExecutionByAction(@Nullable String action) {
        for (RemoteExecution execution : values()) {
            if (execution.action.equals(action)) {
                return execution;
            }
        }
        return null;
    }

    /**
     * Starts the mail service with the intent's action and extras (account, mails, reply text).
     */
    public void executeCommand(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, MailServiceImpl.class));
    }
}
