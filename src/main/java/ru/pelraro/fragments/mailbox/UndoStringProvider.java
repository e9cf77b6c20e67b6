package ru.pelraro.fragments.mailbox;

import android.content.Context;

import java.io.Serializable;

/**
 * Texts of the undo snackbar shown after an edit of the mail list. Serializable, since dialogs
 * carry it in their arguments.
 */
public interface UndoStringProvider extends Serializable {

    String getFlagMessage(Context context);

    String getUnflagMessage(Context context);

    String getReadMessage(Context context);

    String getUnreadMessage(Context context);

    String getSpamMessage(Context context);

    String getUnspamMessage(Context context);

    String getMoveToFolderMessage(Context context, String folderName);

    String getMoveToTrashMessage(Context context);

    String getArchiveMessage(Context context);

    String getDeletedMessages(Context context);
}
