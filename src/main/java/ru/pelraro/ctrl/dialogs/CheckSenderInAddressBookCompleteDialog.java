/*
 * Runs a two-step spam action as access events on the data manager: CheckSenderEvent looks the
 * senders up in the address book, and its completion starts SpamEvent, which marks the items as
 * spam through an undoable editor command. The folder is set to spam in the arguments, and the
 * undo message is built from it. ProgressHandler gets the lookup's progress and shows or hides the
 * dialog window. The order is fixed: markSpam is only called from the lookup's onComplete.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.cmd.UndoPreparedCompositeListener;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.cmd.UndoableCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.sound.Sound;

/**
 * Completes a "spam" action: first looks the senders up in the address book (the progress shows
 * only when that takes long), then marks the items as spam with the undo offered.
 */
public class CheckSenderInAddressBookCompleteDialog extends MoveToFolderDialog {

    public static CheckSenderInAddressBookCompleteDialog newInstance(EditorFactory editorFactory,
                                                                     UndoStringProvider undoStringProvider,
                                                                     UndoPreparedListener undoListener) {
        CheckSenderInAddressBookCompleteDialog dialog = new CheckSenderInAddressBookCompleteDialog();
        Bundle args = createArgumentsWithListener(editorFactory, undoStringProvider, undoListener);
        // Setting the spam folder here makes getFolderId, and with it the undo message, refer to
        // spam.
        args.putLong("folder_id", MailBoxFolder.FOLDER_ID_SPAM);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void startOperation() {
        executeAccessEvent(new CheckSenderEvent(this));
    }

    /**
     * Hides rather than dismisses, so the fragment and its pending events stay alive; does nothing
     * while no dialog window exists.
     */
    private void setProgressVisible(boolean visible) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            if (visible) {
                dialog.show();
            } else {
                dialog.hide();
            }
        }
    }

    /**
     * The undo message, sound and listener are read when the lookup has completed, not when the
     * dialog was created.
     */
    private void markSpam() {
        executeAccessEvent(new SpamEvent(this,
                getUndoMessage(getUndoStringProvider(), getDataManager(), getFolderId()), getUndoSound(),
                getUndoPreparedListener()));
    }

    /**
     * Keeps the progress hidden while the address book lookup is quick.
     */
    public static class ProgressHandler extends ProgressDetachable<CheckSenderInAddressBookCompleteDialog, GetEmailsInAddressbookCmd.ProgressData> {

        private static final long serialVersionUID = -1835571740622003398L;

        ProgressHandler(CheckSenderInAddressBookCompleteDialog dialog) {
            super(dialog);
        }

        @Override
        protected void onProgressUpdate(GetEmailsInAddressbookCmd.ProgressData state) {
            // Every state other than NEED_SHOW_PROGRESS hides the window, so a quick lookup can
            // finish without the progress ever being seen.
            getProgressTarget().setProgressVisible(state == GetEmailsInAddressbookCmd.ProgressData.NEED_SHOW_PROGRESS);
        }
    }

    private static class CheckSenderEvent extends FragmentAccessEvent2<CheckSenderInAddressBookCompleteDialog> {

        private static final long serialVersionUID = 6349130866107216410L;

        /**
         * Made once with the event, so the same handler goes with the lookup into
         * checkSpamSenderInAddressbook.
         */
        private final ProgressHandler progressHandler;

        CheckSenderEvent(CheckSenderInAddressBookCompleteDialog dialog) {
            super(dialog);
            progressHandler = new ProgressHandler(dialog);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            CheckSenderInAddressBookCompleteDialog dialog = getFragmentOrThrow();
            // The event passes itself as the listener, which brings control back to onComplete
            // below when the lookup ends.
            dialog.getEditorFactory().checkSpamSenderInAddressbook(getDataManagerOrThrow(), holder, this, progressHandler);
        }

        @Override
        public void onComplete(CheckSenderInAddressBookCompleteDialog dialog, Command command) {
            // The parent's handling runs first, then the second step; markSpam follows whatever
            // the lookup's result is, since the command is not inspected here.
            super.onComplete(dialog, command);
            dialog.markSpam();
        }
    }

    private static class SpamEvent extends UndoableDialogAccessEvent<CheckSenderInAddressBookCompleteDialog> {

        private static final long serialVersionUID = -2205627419342467101L;

        SpamEvent(CheckSenderInAddressBookCompleteDialog dialog, String undoMessage, Sound undoSound, UndoPreparedListener undoListener) {
            super(dialog, undoMessage, undoSound, undoListener);
        }

        @Override
        UndoableCommand getUndoableAction(AccessCallBackHolder holder) throws AccessibilityException {
            CheckSenderInAddressBookCompleteDialog dialog = getFragmentOrThrow();
            // The editor is chained with the access holder, this event as complete listener and a
            // composite of the undo listeners; spam() then yields the command the undo offer is
            // built on.
            return (UndoableCommand) ((Editor) dialog.getEditorFactory().edit(getDataManagerOrThrow()).withAccessCallBack(holder))
                    .withCompleteListener(this).withUndoListener(new UndoPreparedCompositeListener(getUndoListeners()))
                    .spam();
        }
    }
}
