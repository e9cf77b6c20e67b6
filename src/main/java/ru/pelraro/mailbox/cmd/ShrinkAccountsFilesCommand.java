package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.AppComponent;

/**
 * Deletes the file folders of the accounts that are no longer in the database, with all they
 * hold.
 */
public class ShrinkAccountsFilesCommand extends ClearCacheCommand {

    public ShrinkAccountsFilesCommand(Context context, AppComponent.FilesShrinkParams params) {
        super(params.getFoldersToDelete());
    }
}
