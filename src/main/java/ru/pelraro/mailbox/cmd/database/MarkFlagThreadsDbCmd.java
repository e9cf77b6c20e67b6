package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

/**
 * Marks threads of an account in a folder flagged (see {@link MarkThreadsDbCmd}).
 */
public class MarkFlagThreadsDbCmd extends MarkThreadsDbCmd {

    public MarkFlagThreadsDbCmd(Context context, MarkThreadsParams params) {
        super(context, params);
    }
}
