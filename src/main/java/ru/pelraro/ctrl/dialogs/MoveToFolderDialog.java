package ru.pelraro.ctrl.dialogs;

import android.content.Context;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.sound.Sound;
import ru.pelraro.sound.SoundEffects;

/**
 * A progress dialog that moves the edited items into the folder of its "folder_id" argument and
 * offers the undo; the undo text names what the move did.
 */
public abstract class MoveToFolderDialog extends UndoableEditorDialog {

    public long getFolderId() {
        return getArguments().getLong("folder_id");
    }

    /**
     * Trash, archive and spam have their own texts; any other folder is named in the text.
     */
    protected String getUndoMessage(UndoStringProvider provider, CommonDataManager dataManager, long folderId) {
        Context context = getActivity();
        if (MailBoxFolder.isTrash(folderId)) {
            return provider.getMoveToTrashMessage(context);
        } else if (folderId == MailBoxFolder.FOLDER_ID_ARCHIVE) {
            return provider.getArchiveMessage(context);
        } else if (MailBoxFolder.isSpam(folderId)) {
            return provider.getSpamMessage(context);
        }
        MailBoxFolder folder = dataManager.getCache().getFoldersCache().getForCurrentAccount(folderId);
        return provider.getMoveToFolderMessage(context, folder == null ? "" : folder.getName());
    }

    /**
     * A move into spam is a report and sounds like one; other moves play no sound.
     */
    protected Sound getUndoSound() {
        return MailBoxFolder.isSpam(getFolderId()) ? SoundEffects.reportSound() : null;
    }
}
