/*
 * Every message is a plural resource picked by the stored count, so the locale's plural rules
 * choose the wording. Only the move-to-folder message also formats in an argument, the folder
 * name.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import com.my.mail.R;

/**
 * Provides strings according to number of threads affected by operation
 */
class ThreadUndoStringProvider implements UndoStringProvider {

    private static final long serialVersionUID = 8563672583554681068L;
    /**
     * Selects the plural form only (for example 1 picks the "one" quantity in English and 5 picks
     * "other"); it is never passed as a format argument.
     */
    private int count;


    /**
     * Package-private, so only code in this package creates it.
     */
    ThreadUndoStringProvider(int count) {
        this.count = count;
    }

    @Override
    public String getFlagMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoThreadFlag, count);
    }

    @Override
    public String getUnflagMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoThreadUnflag, count);
    }

    @Override
    public String getReadMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoThreadRead, count);
    }

    @Override
    public String getUnreadMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoThreadUnread, count);
    }

    @Override
    public String getSpamMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoThreadSpam, count);
    }

    @Override
    public String getUnspamMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoThreadUnspam, count);
    }

    @Override
    public String getMoveToFolderMessage(Context context, String folderName) {
        // The chosen plural string is formatted with the folder name as its single argument, using
        // the default locale.
        String message = context.getResources().getQuantityString(R.plurals.undoThreadMovedToFolder, count);
        return String.format(message, folderName);
    }

    @Override
    public String getMoveToTrashMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoThreadMovedToTrash, count);
    }

    @Override
    public String getArchiveMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoThreadArchived, count);
    }

    @Override
    public String getDeletedMessages(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoThreadRemoved, count);
    }
}
