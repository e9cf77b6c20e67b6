package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

/**
 * Loads the stored folders of an account sorted by the given column, ascending.
 */
public class LoadFolderOrdered extends LoadFolders {

    public LoadFolderOrdered(Context context, String account, String orderColumn) {
        super(context, account, orderColumn);
    }
}
