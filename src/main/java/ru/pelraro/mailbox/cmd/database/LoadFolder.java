package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Loads a stored folder of an account by its server id.
 */
public class LoadFolder extends LoadEntity<MailBoxFolder, Long> {

    public LoadFolder(Context context, AccountIdParams<Long> params) {
        super(context, MailBoxFolder.class, params);
    }
}
