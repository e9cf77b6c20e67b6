/*
 * Lists the actions a custom plate button can trigger; each constant runs its own execute against
 * the plate and the hosting activity. MARK_ALL_AS_READ opens a confirmation dialog for the current
 * folder, and POSTPONE does nothing.
 */
package ru.pelraro.mailbox.content.update;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import ru.pelraro.ctrl.dialogs.MarkAllAsReadDialog;
import ru.pelraro.fragments.adapter.PlateClearCommand;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.presentation.Plate;
import ru.pelraro.ui.RequestCode;

public enum CustomPlateButtonAction {

    MARK_ALL_AS_READ {
        private static final String TAG_MARK_ALL_AS_READ = "mark_all_as_read_confirm";

        @Override
        public void execute(Plate plate, FragmentActivity activity) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            CommonDataManager dataManager = CommonDataManager.from(activity);
            long currentFolderId = dataManager.getCurrentFolderId();
            int unreadCount = getUnreadCount(dataManager, currentFolderId);
            // The plate is recorded as handled before the dialog appears, so this happens whatever
            // the user then does with the dialog.
            new PlateClearCommand(activity.getApplicationContext(), plate.getId()).markExecuted();
            MarkAllAsReadDialog markAllAsReadDialog = MarkAllAsReadDialog.newInstance(currentFolderId, plate.getId(), unreadCount);
            markAllAsReadDialog.setRequestCode(RequestCode.MARK_ALL_AS_READ);
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state, where a plain commit would throw.
            fragmentManager.beginTransaction().add(markAllAsReadDialog, TAG_MARK_ALL_AS_READ).commitAllowingStateLoss();
        }

        private int getUnreadCount(CommonDataManager dataManager, long currentFolderId) {
            MailBoxFolder mailBoxFolder = dataManager.getCache().getFoldersCache().getForCurrentAccount(currentFolderId);
            // A folder missing from the current account's cache gives an unread count of 0.
            return mailBoxFolder != null ? mailBoxFolder.getUnreadMessagesCount() : 0;
        }
    },
    POSTPONE {
        @Override
        public void execute(Plate plate, FragmentActivity fragmentActivity) {
            // Do nothing here
        }
    };

    public abstract void execute(Plate plate, FragmentActivity fragmentActivity);
}
