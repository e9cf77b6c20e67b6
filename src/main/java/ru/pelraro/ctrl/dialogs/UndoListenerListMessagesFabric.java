package ru.pelraro.ctrl.dialogs;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Undo listeners of the mail list: every one of its edits moves mail between folders, so an
 * undone edit refreshes the folders and syncs the active account at once.
 */
public class UndoListenerListMessagesFabric implements UndoListenerFabric {

    private static final long serialVersionUID = -6107905283746154722L;

    @Override
    public UndoPreparedListener getForFolder(long folderId) {
        return new ListUndoListener();
    }

    @Override
    public UndoPreparedListener getNotSpamListener() {
        return new ListUndoListener();
    }

    private static class ListUndoListener implements UndoPreparedListener {

        private static final long serialVersionUID = 3319822850406374195L;

        @Override
        public void onUndoPrepared() {
        }

        @Override
        public void onUndoCancelled() {
        }

        @Override
        public void onUndoRun(@NonNull Context context) {
            CommonDataManager dataManager = CommonDataManager.from(context);
            dataManager.refreshFolders();
            dataManager.requestUrgentSync(ru.pelraro.mailbox.content.MailContentProvider.AUTHORITY);
        }
    }
}
