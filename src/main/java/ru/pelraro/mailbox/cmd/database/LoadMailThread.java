package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.MailThread;

/**
 * Loads a stored thread of an account by its server id.
 */
public class LoadMailThread extends LoadEntity<MailThread, String> {

    public LoadMailThread(Context context, AccountIdParams<String> params) {
        super(context, MailThread.class, params);
    }
}
