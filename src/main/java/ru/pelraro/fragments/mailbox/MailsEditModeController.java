/*
 * Sets up edit mode for a plain list of messages. Selected item keys are mapped through the
 * fragment's adapter to message ids and folder ids, which build a MailsEditorFactory. The class
 * also names the menu resource and the toolbar item id for each action, and supplies undo strings
 * that depend on how many items are selected.
 */
package ru.pelraro.fragments.mailbox;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.MoveCompleteDialogAbstractFactory;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MailMessage;

public abstract class MailsEditModeController extends EditModeController {

    protected MailsEditModeController(MailsAbstractFragment fragment) {
        super(fragment);
    }

    protected MailsEditModeController(MailsAbstractFragment fragment, MoveCompleteDialogAbstractFactory moveCompleteDialogFactory) {
        super(fragment, moveCompleteDialogFactory);
    }

    @Override
    protected EditorFactory createEditorFactory(Comparable<?>[] selectedItems) {
        // The two arrays are filled in parallel, so entry i of each describes the same selected
        // message.
        return new EditorFactory.MailsEditorFactory(getMessageIds(selectedItems), getFolderIds(selectedItems));
    }

    /**
     * Returns the message ids of the selection, in the same order as
     * getFolderIds.
     */
    private String[] getMessageIds(Comparable<?>[] selectedItems) {
        String items[] = new String[selectedItems.length];
        for (int i = 0; i < selectedItems.length; i++) {
            Comparable<?> id = selectedItems[i];
            // Each selected key must resolve to a MailMessage in the adapter, or the cast throws
            // ClassCastException.
            MailMessage mailMessage = (MailMessage)getFragment().getTypedMailsAdapter().getItem(id);
            items[i] = mailMessage.getId();
        }
        return items;
    }

    private long[] getFolderIds(Comparable<?>[] selectedItems) {
        long[] folders = new long[selectedItems.length];
        for (int i = 0; i < selectedItems.length; i++) {
            // The folder is read from the adapter item without a cast, so this loop does not
            // depend on the item being a MailMessage.
            folders[i] = getFragment().getTypedMailsAdapter().getItem(selectedItems[i]).getFolderId();
        }
        return folders;
    }

    @Override
    protected int getMenuResource() {
        return R.menu.mails_edit_mode;
    }

    /**
     * The Alt methods return the sub-action item ids; the methods further down return the main
     * toolbar action ids.
     */
    @Override
    protected int unflagAltItemId() {
        return R.id.toolbar_sub_action_unflag;
    }

    @Override
    protected int flagAltItemId() {
        return R.id.toolbar_sub_action_flag;
    }

    @Override
    protected int unreadAltItemId() {
        return R.id.toolbar_sub_action_unread;
    }

    @Override
    protected int readAltItemId() {
        return R.id.toolbar_sub_action_read;
    }

    @Override
    protected int flagItemId() {
        return R.id.toolbar_action_unflag;
    }

    @Override
    protected int unflagItemId() {
        return R.id.toolbar_action_flag;
    }

    @Override
    protected int unreadItemId() {
        return R.id.toolbar_action_unread;
    }

    @Override
    protected int readItemId() {
        return R.id.toolbar_action_read;
    }

    @Override
    protected int archiveItemId() {
        return R.id.toolbar_action_archive;
    }

    @Override
    protected int trashItemId() {
        return R.id.toolbar_action_delete;
    }

    @Override
    protected int notSpamItemId() {
        return R.id.toolbar_action_unspam;
    }

    @Override
    protected int spamItemId() {
        return R.id.toolbar_action_spam;
    }

    @Override
    protected int moveItemId() {
        return R.id.toolbar_action_move;
    }

    @Override
    protected UndoStringProvider createUndoStringProvider(int selectedItemsCount) {
        // The selection count is passed so the undo text can reflect how many messages were
        // affected.
        return new MailsUndoStringProvider(selectedItemsCount);
    }
}
