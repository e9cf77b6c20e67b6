/*
 * Builds the undo snackbar texts for an operation on several mails, picking each text's plural
 * form by the number of mails affected. The count is fixed when the provider is made, so one
 * instance serves one operation, and every getter reads the same count.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;

import com.my.mail.R;

/**
 * Provides strings according to number of messages affected by operation
 */
class MailsUndoStringProvider implements UndoStringProvider {

    /**
     * Fixes the version of the serialized form, so a saved provider reads back only while this
     * value stays the same.
     */
    private static final long serialVersionUID = 3470175209856137211L;
    /**
     * Only the plural choice reads this count; no getter writes it into the text.
     */
    private int count;


    /**
     * The count selects the plural form of every message.
     */
    MailsUndoStringProvider(int count) {
        this.count = count;
    }

    /**
     * For example, with English plurals a count of 1 takes the "one" form and a count of 5 the
     * "other" form.
     */
    @Override
    public String getFlagMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoMailFlag, count);
    }

    @Override
    public String getUnflagMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoMailUnflag, count);
    }

    @Override
    public String getReadMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoMailRead, count);
    }

    @Override
    public String getUnreadMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoMailUnread, count);
    }

    @Override
    public String getSpamMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoMailSpam, count);
    }

    @Override
    public String getUnspamMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoMailUnspam, count);
    }

    @Override
    public String getMoveToFolderMessage(Context context, String folderName) {
        // Called without format arguments, getQuantityString returns the raw plural text, so the
        // folder name is filled in afterwards with String.format.
        String message = context.getResources().getQuantityString(R.plurals.undoMailMovedToFolder, count);
        // The plural resource is expected to contain a single string placeholder for the folder
        // name.
        return String.format(message, folderName);
    }

    @Override
    public String getMoveToTrashMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoMailMovedToTrash, count);
    }

    @Override
    public String getArchiveMessage(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoMailArchived, count);
    }

    @Override
    public String getDeletedMessages(Context context) {
        return context.getResources().getQuantityString(R.plurals.undoMailRemoved, count);
    }
}
