package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

/**
 * Marks threads of an account in a folder read or unread (see {@link MarkThreadsDbCmd}).
 */
public class MarkReadThreadsDbCmd extends MarkThreadsDbCmd {

    public MarkReadThreadsDbCmd(Context context, MarkThreadsParams params) {
        super(context, params);
    }
}
