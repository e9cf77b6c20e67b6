/*
 * Drives the toolbar menu of a mail list in edit mode: it inflates a menu chosen by the subclass,
 * removes or demotes items to fit the selection and the current folder, and routes taps to mark,
 * move, spam, archive and trash actions on the selected ids. The two menu-update methods and
 * handleMenuItem first require the fragment to be in edit state. Subclasses supply the menu
 * resource, the item ids and an EditorFactory built from a set of keys. Each action builds a
 * factory from the selected ids and then either submits an operation through a builder or adds a
 * dialog to the fragment manager, tagged with a request code so the result returns to the
 * fragment. Mark actions run as an access event through the fragment, except marking read while
 * meta threads are present, which is sent to a confirmation dialog first.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.Keep;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.CheckSenderInAddressBookCompleteDialog;
import ru.pelraro.ctrl.dialogs.DefaultMoveCompleteDialogFactory;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.ctrl.dialogs.FolderSelectDialog;
import ru.pelraro.ctrl.dialogs.MarkWithMetaThreadsDialog;
import ru.pelraro.ctrl.dialogs.MessageDialog;
import ru.pelraro.ctrl.dialogs.MoveCompleteDialogAbstractFactory;
import ru.pelraro.ctrl.dialogs.MoveWithMetaThreadsDialog;
import ru.pelraro.ctrl.dialogs.UndoListenerFabric;
import ru.pelraro.ctrl.dialogs.UndoListenerListMessagesFabric;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.impl.MarkNoSpamOperation;
import ru.pelraro.mailbox.content.impl.MoveTrashOperation;
import ru.pelraro.mailbox.content.impl.RemoveFromTrashOperation;
import ru.pelraro.sound.SoundEffects;
import ru.pelraro.sound.SoundService;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Handles the toolbar menu of the mail list while the list is in edit mode.
 */
@LogConfig(logLevel = Level.D, logTag = "EditModeController")
public abstract class EditModeController {

    private static final Log LOG = Log.getLog(EditModeController.class);
    private final MailsAbstractFragment fragment;
    /**
     * Shared by the trash, remove-from-trash, archive and folder-selection flows to build their
     * completion dialogs.
     */
    private final MoveCompleteDialogAbstractFactory dialogFactory;

    /**
     * Uses DefaultMoveCompleteDialogFactory when no dialog factory is passed in.
     */
    protected EditModeController(MailsAbstractFragment fragment) {
        this.fragment = fragment;
        dialogFactory = new DefaultMoveCompleteDialogFactory();
    }

    protected EditModeController(MailsAbstractFragment fragment, MoveCompleteDialogAbstractFactory dialogFactory) {
        this.fragment = fragment;
        this.dialogFactory = dialogFactory;
    }

    /**
     * Only inflates the subclass menu resource and adds nothing else to the menu. Pruning by
     * selection and folder is done by updateMenuItems(Menu).
     */
    public void updateMenuItems(Menu menu, MenuInflater inflater) {
        checkEditMode();
        inflater.inflate(getMenuResource(), menu);
    }

    /**
     * Each step below only removes items or demotes them to the overflow, so the result depends on
     * which items the inflated menu held before the call.
     */
    public void updateMenuItems(Menu menu) {
        checkEditMode();
        updateReadMenu(menu);
        updateFlagMenu(menu);
        updateArchiveMenu(menu);
        updateSpamMenu(menu);
        updateMoveMenu(menu);
    }

    /**
     * Returns true when the id matched an action and that action ran. Primary unread or unflag ids
     * do nothing and return false when the fragment's first-unread or first-unflagged index is -1.
     * The Alt ids run the action without that check.
     */
    public boolean handleMenuItem(MenuItem item) {
        boolean handled = false;
        checkEditMode();
        int id = item.getItemId();
        if (id == readItemId() || id == readAltItemId()) {
            markRead();
            handled = true;
        } else if (id == unreadItemId()) {
            if (getFragment().findFirstUnreadIndex() != -1) {
                markUnread();
                handled = true;
            }
        } else if (id == unreadAltItemId()) {
            markUnread();
            handled = true;
        } else if (id == flagItemId() || id == flagAltItemId()) {
            markFlagged();
            handled = true;
        } else if (id == unflagItemId()) {
            if (getFragment().findFirstUnflaggedIndex() != -1) {
                markUnflagged();
                handled = true;
            }
        } else if (id == unflagAltItemId()) {
            markUnflagged();
            handled = true;
        } else if (id == moveItemId()) {
            moveToFolder();
            handled = true;
        } else if (id == notSpamItemId()) {
            markNotSpam();
            handled = true;
        } else if (id == spamItemId()) {
            markSpam();
            handled = true;
        } else if (id == trashItemId()) {
            // Inside folder FOLDER_ID_TRASH the trash action removes items for good. In every other folder
            // it moves them into FOLDER_ID_TRASH.
            if (fragment.getCurrentFolderId() != MailBoxFolder.FOLDER_ID_TRASH) {
                moveToTrash();
            } else {
                removeFromTrash();
            }
            handled = true;
        } else if (id == archiveItemId()) {
            archive();
            handled = true;
        } else if (id == R.id.toolbar_action_select_all) {
            SoundService.getInstance(getContext()).play(SoundEffects.selectAll());
            trackSelectAll();
            handled = true;
        }
        return handled;
    }

    protected void removeFromTrash() {
        requestRemoveFromTrash(getSelectedItems());
    }

    protected void moveToTrash() {
        requestMoveToTrash(getMetaThreads(), getSelectedItems());
    }

    protected void moveToFolder() {
        requestMoveToFolder(getSelectedItems());
    }

    protected void markSpam() {
        requestMarkSpam(getSelectedItems());
    }

    protected void markNotSpam() {
        requestMarkNoSpam(getSelectedItems());
    }

    protected Context getContext() {
        return getFragment().getActivity();
    }


    /**
     * Throws IllegalStateException rather than acting on a selection that does not exist outside
     * edit mode.
     */
    private void checkEditMode() {
        if (!getFragment().isEditState()) {
            throw new IllegalStateException("fragment is not in edit mode, don`t use editModeController");
        }
    }

    /**
     * The selected ids come from the fragment on each call. Nothing here caches them, so every
     * action uses the selection as it stands at that moment.
     */
    private Comparable<?>[] getSelectedItems() {
        return getFragment().getSelectedIds();
    }

    private List<MetaThread> getMetaThreads() {
        return getFragment().getMetaThreads();
    }

    @Keep
    protected int getSelectedItemsCount() {
        return getSelectedItems().length;
    }

    protected MailsAbstractFragment getFragment() {
        return fragment;
    }

    @MenuRes
    protected abstract int getMenuResource();

    @IdRes
    abstract protected int flagItemId();

    @IdRes
    abstract protected int unflagItemId();

    @IdRes
    abstract protected int unreadItemId();

    @IdRes
    abstract protected int readItemId();

    @IdRes
    abstract protected int archiveItemId();

    @IdRes
    abstract protected int trashItemId();

    @IdRes
    abstract protected int notSpamItemId();

    @IdRes
    abstract protected int spamItemId();

    @IdRes
    abstract protected int moveItemId();

    @IdRes
    abstract protected int unflagAltItemId();

    @IdRes
    abstract protected int flagAltItemId();

    @IdRes
    abstract protected int unreadAltItemId();

    @IdRes
    abstract protected int readAltItemId();

    /**
     * Returns an empty string for every undo message. It is serializable through its
     * serialVersionUID, and createUndoStringProvider returns it unless a subclass overrides that
     * method.
     */
    public static class DefaultStringProvider implements UndoStringProvider {

        private static final long serialVersionUID = 6533720369551506163L;

        @Override
        public String getFlagMessage(Context context) {
            return "";
        }

        @Override
        public String getUnflagMessage(Context context) {
            return "";
        }

        @Override
        public String getReadMessage(Context context) {
            return "";
        }

        @Override
        public String getUnreadMessage(Context context) {
            return "";
        }

        @Override
        public String getSpamMessage(Context context) {
            return "";
        }

        @Override
        public String getUnspamMessage(Context context) {
            return "";
        }

        @Override
        public String getMoveToFolderMessage(Context context, String target) {
            return "";
        }

        @Override
        public String getMoveToTrashMessage(Context context) {
            return "";
        }

        @Override
        public String getArchiveMessage(Context context) {
            return "";
        }

        @Override
        public String getDeletedMessages(Context context) {
            return "";
        }
    }

    /**
     * Subclasses turn the given keys into the EditorFactory that every operation here runs on.
     */
    abstract protected EditorFactory createEditorFactory(Comparable<?>[] keys);

    /**
     * Starts the mark at once through an access event and skips the meta-thread dialog check that
     * applyMark makes.
     */
    void markItems(MarkOperation method, Comparable<?>... keys) {
        EditorFactory editorFactory = createEditorFactory(keys);
        startMarkOperation(method, editorFactory);
    }

    /**
     * Builds a factory from an empty key array, so only the injected meta threads are the subject.
     * It always goes through the confirmation dialog and never marks directly.
     */
    public void markThreads(MarkOperation method, @NonNull List<MetaThread> metaThreads) {
        EditorFactory editorFactory = createEditorFactory(new Comparable<?>[0]);
        editorFactory.setMetaThreadsInjection(metaThreads);
        showMarkWithMetaThreadsDialog(method, editorFactory);
    }

    /**
     * Targets the fragment with NO_SPAM_DIALOG as both target and request code, so the result
     * comes back under that code.
     */
    void requestMarkNoSpam(Comparable<?>... keys) {
        LOG.d("requestMarkNoSpam");
        EditorFactory editorFactory = createEditorFactory(keys);
        new MarkNoSpamOperation.Builder()
                .setEditorFactory(editorFactory)
                .setProvider(createUndoStringProvider(editorFactory.getCount()))
                .setUndoListener(createUndoListenerFabric().getNotSpamListener())
                .setTarget(fragment, RequestCode.NO_SPAM_DIALOG)
                .setRequestCode(RequestCode.NO_SPAM_DIALOG)
                .setFragmentManager(fragment.getActivity().getSupportFragmentManager())
                .build()
                .submit();
    }

    /**
     * Unlike the no-spam path, this adds a CheckSenderInAddressBookCompleteDialog directly instead
     * of submitting an operation, and its undo listener is bound to FOLDER_ID_SPAM.
     * commitAllowingStateLoss lets the dialog be added even after the fragment state was saved.
     */
    void requestMarkSpam(Comparable<?>... keys) {
        EditorFactory editorFactory = createEditorFactory(keys);
        CheckSenderInAddressBookCompleteDialog dialog = CheckSenderInAddressBookCompleteDialog.newInstance(
                editorFactory, createUndoStringProvider(editorFactory.getCount()),
                createUndoListenerFabric().getForFolder(MailBoxFolder.FOLDER_ID_SPAM));
        dialog.setTargetWithCode(fragment, RequestCode.SPAM_DIALOG);
        fragment.getFragmentManager().beginTransaction().add(dialog, "MarkSpam").commitAllowingStateLoss();
    }

    /**
     * Same trash rule as handleMenuItem. Keys are removed from FOLDER_ID_TRASH and moved there from
     * anywhere else, and metaThreads only matter for the move.
     */
    void moveOrRemove(List<MetaThread> metaThreads, Comparable<?>... keys) {
        if (fragment.getCurrentFolderId() == MailBoxFolder.FOLDER_ID_TRASH) {
            requestRemoveFromTrash(keys);
        } else {
            requestMoveToTrash(metaThreads, keys);
        }
    }

    /**
     * The undo listener is created for folder -1L, and unlike the move-to-trash path the
     * fragment's dialog host is passed as the dialog result receiver.
     */
    void requestRemoveFromTrash(Comparable<?>... keys) {
        EditorFactory editorFactory = createEditorFactory(keys);
        new RemoveFromTrashOperation.Builder()
                .setTarget(fragment, RequestCode.REMOVE_FROM_TRASH_DIALOG)
                .setEditorFactory(editorFactory)
                .setProvider(createUndoStringProvider(editorFactory.getCount()))
                .setUndoListener(createUndoListenerFabric().getForFolder(-1L))
                .setRequestCode(RequestCode.REMOVE_FROM_TRASH_DIALOG)
                .setDialogFactory(dialogFactory)
                .setDialogResultReceiver(fragment.getDialogHost())
                .setFragmentManager(fragment.getActivity().getSupportFragmentManager()).build()
                .submit();
    }

    /**
     * Injects the given meta threads into the factory. If the factory then reports meta threads, a
     * MoveWithMetaThreadsDialog asks for confirmation with MOVE_WITH_META_THREADS; otherwise a
     * MoveTrashOperation is submitted at once with REMOVE_DIALOG.
     */
    public void requestMoveToTrash(List<MetaThread> metaThreads, Comparable<?>... keys) {
        EditorFactory editorFactory = createEditorFactory(keys);
        editorFactory.setMetaThreadsInjection(metaThreads);
        UndoStringProvider undoStringProvider = createUndoStringProvider(editorFactory.getCount());
        if(editorFactory.hasMetaThreads()) {
            MoveWithMetaThreadsDialog dialog = MoveWithMetaThreadsDialog.
                    newInstance(fragment.getString(R.string.move_with_metathreads),
                            editorFactory, MailBoxFolder.FOLDER_ID_TRASH);
            dialog.setTargetWithCode(fragment, RequestCode.MOVE_WITH_META_THREADS);
            fragment.getFragmentManager().beginTransaction().add(dialog, "MoveOperation").commitAllowingStateLoss();
        } else  {
            new MoveTrashOperation.Builder()
                    .setProvider(undoStringProvider)
                    .setUndoListener(createUndoListenerFabric().getForFolder(MailBoxFolder.FOLDER_ID_TRASH))
                    .setEditorFactory(editorFactory)
                    .setTarget(fragment, RequestCode.REMOVE_DIALOG)
                    .setFragmentManager(fragment.getActivity().getSupportFragmentManager())
                    .setRequestCode(RequestCode.REMOVE_DIALOG)
                    .setDialogFactory(dialogFactory)
                    .build()
                    .submit();
        }
    }

    /**
     * The request code comes from EntityAction.ARCHIVE for the factory's entity, so the code the
     * fragment receives depends on what kind of entity the keys refer to.
     */
    void requestArchive(Comparable<?>... keys) {
        EditorFactory editorFactory = createEditorFactory(keys);
        MessageDialog dialog = dialogFactory.createMoveCompleteDialog(MailBoxFolder.FOLDER_ID_ARCHIVE,
                editorFactory,
                createUndoStringProvider(editorFactory.getCount()),
                createUndoListenerFabric().getForFolder(MailBoxFolder.FOLDER_ID_ARCHIVE));
        dialog.setTargetWithCode(getFragment(), EntityAction.ARCHIVE.getCode(editorFactory.getEntity()));
        getFragment()
                .getFragmentManager()
                .beginTransaction()
                .add(dialog, "MoveCompleteDialog")
                .commitAllowingStateLoss();
    }

    /**
     * commonFolderId is -1 when the selection spans several folders or is empty. That value goes
     * straight to the dialog together with FOLDER_ID_OUTBOX.
     */
    void showFolderSelection(long commonFolderId, Comparable<?>... keys) {
        EditorFactory factory = createEditorFactory(keys);
        FolderSelectDialog dialog = FolderSelectDialog
                .newInstance(R.string.action_move_to_folder, factory, createUndoListenerFabric(),
                        createUndoStringProvider(factory.getCount()),
                        dialogFactory, commonFolderId, MailBoxFolder.FOLDER_ID_OUTBOX);
        dialog.setTargetWithCode(fragment, RequestCode.MOVE_DIALOG);
        fragment.getFragmentManager().beginTransaction().add(dialog, "FOLDER_SELECTION_DIALOG").commitAllowingStateLoss();
    }

    /**
     * A new UndoListenerListMessagesFabric is made for each request, and no listener state is
     * shared between actions.
     */
    private UndoListenerFabric createUndoListenerFabric() {
        return new UndoListenerListMessagesFabric();
    }

    /**
     * Works out the common folder of the keys first, so the folder dialog receives either that
     * folder id or -1.
     */
    void requestMoveToFolder(Comparable<?>... keys) {
        showFolderSelection(getCommonFolderId(keys), keys);
    }

    /**
     * Looks each key up in the adapter and compares its folder with the first key's folder. For
     * example, folders 5 and 5 give 5, folders 5 and 7 give -1, and null or empty keys give -1.
     * The loop also checks keys[0] against itself, which always matches.
     */
    private long getCommonFolderId(Comparable<?>[] keys) {
        if (keys == null || keys.length == 0)
            return -1;

        long common = getFragment().getTypedMailsAdapter().getItem(keys[0]).getFolderId();
        for (Comparable<?> key : keys) {
            if (getFragment().getTypedMailsAdapter().getItem(key).getFolderId() != common)
                return -1;
        }
        return common;
    }

    /**
     * The count is not used by the default provider and is available to overriding subclasses.
     */
    protected UndoStringProvider createUndoStringProvider(int count) {
        return new DefaultStringProvider();
    }

    /**
     * Carries one mark operation and its factory into the fragment's access-event mechanism so the
     * mark runs when the fragment grants data access.
     */
    private static class MarkAccessEvent extends FragmentAccessEvent<MailsAbstractFragment> {

        private static final long serialVersionUID = -8959323581060513720L;

        final MarkOperation mMarkMethod;
        final EditorFactory mEditorFactory;

        private MarkAccessEvent(MailsAbstractFragment target, MarkOperation markMethod, EditorFactory factory) {
            super(target);
            mMarkMethod = markMethod;
            mEditorFactory = factory;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // The event registers itself as the complete listener and skips the PIN access check.
            // getDataManagerOrThrow can fail with the declared AccessibilityException.
            mEditorFactory.edit(getDataManagerOrThrow()).withCompleteListener(this).
                    withAccessCallBack(accessCallBackHolder).withoutPinAccessCheck().mark(mMarkMethod);
        }

        @Override
        public boolean onCancelled() {
            return true;
        }
    }

    /**
     * The fragment executes the event, so the mark runs on the fragment's terms and not directly
     * in this call.
     */
    private void startMarkOperation(MarkOperation method, EditorFactory editorFactory) {
        fragment.executeAccessEvent(new MarkAccessEvent(fragment, method, editorFactory));
    }

    private void showMarkWithMetaThreadsDialog(MarkOperation method, EditorFactory editorFactory) {
        MarkWithMetaThreadsDialog markDialog = MarkWithMetaThreadsDialog.
                newInstance(fragment.getString(R.string.mark_with_metathreads),
                        editorFactory, method);
        markDialog.setTargetWithCode(fragment, RequestCode.MARK_WITH_META_THREADS);
        fragment.getFragmentManager().beginTransaction().add(markDialog, "MarkOperation").commitAllowingStateLoss();
    }

    /**
     * Goes to the dialog only when the factory has meta threads and the operation is UNREAD_UNSET.
     * For example, FLAG_SET with meta threads runs at once, UNREAD_UNSET without them runs at
     * once, and UNREAD_UNSET with them opens MarkWithMetaThreadsDialog.
     */
    void applyMark(MarkOperation method, EditorFactory editorFactory) {
        // Marking meta threads as read is confirmed through a dialog first
        if(!editorFactory.hasMetaThreads() || method != MarkOperation.UNREAD_UNSET) {
            startMarkOperation(method, editorFactory);
            // After the mark starts, the adapter is told that items were marked and the
            // meta-thread selection is cleared. The dialog branch does neither here.
            fragment.getTypedMailsAdapter().onItemsMarked();
            fragment.getMessagesController().getMetaThreadsAdapter().deselectAll();
        } else {
            showMarkWithMetaThreadsDialog(method, editorFactory);
        }
    }

    private void markFlagged() {
        // The flag actions inject no meta threads into the factory, unlike markRead and
        // markUnread.
        applyMark(MarkOperation.FLAG_SET, createEditorFactory(getSelectedItems()));
    }

    private void markUnflagged() {
        applyMark(MarkOperation.FLAG_UNSET, createEditorFactory(getSelectedItems()));
    }

    protected void archive() {
        requestArchive(getSelectedItems());
    }

    private void markUnread() {
        // Meta threads are injected so that applyMark can see them and, for marking read, route to
        // the confirmation dialog.
        EditorFactory factory = createEditorFactory(getSelectedItems());
        factory.setMetaThreadsInjection(getMetaThreads());
        applyMark(MarkOperation.UNREAD_SET, factory);
    }

    private void markRead() {
        EditorFactory factory = createEditorFactory(getSelectedItems());
        factory.setMetaThreadsInjection(getMetaThreads());
        applyMark(MarkOperation.UNREAD_UNSET, factory);
    }

    /**
     * Toggles the selection before it builds the event, so State records the selection after the
     * toggle. The toggle happens even when the context implements AnalyticsExempt and nothing is
     * sent.
     */
    @Analytics
    private void trackSelectAll() {
        getFragment().getTypedMailsAdapter().toggleSelectAll();
        final Context context = getContext();
        String[] keys = {"Action", "State"};
        String[] values = {
                String.valueOf("Select_All"),
                String.valueOf(isSelectAllMode())
        };
        if (!(context instanceof AnalyticsExempt)) {
            // LinkedHashMap keeps the order Action then State, matching the key array.
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < keys.length; i++) {
                params.put(keys[i], values[i]);
            }
            AnalyticsTracker.from(context).
                    trackEvent("MessageList_Action", params);
        }
    }

    @Keep
    private boolean isSelectAllMode() {
        return getFragment().getTypedMailsAdapter().isAllSelected();
    }

    /**
     * Without meta threads, findFirstUnreadIndex must return -1, 0 or 1. -1 removes read, 0 clears
     * the unread submenu and removes read, 1 removes unread, and any other value throws. With meta
     * threads, both items go when no meta thread is selected and the index is 0 or nothing is
     * flagged; otherwise only unread goes.
     */
    private void updateReadMenu(Menu menu) {
        int readItemId = readItemId();
        int unreadItemId = unreadItemId();
        int unreadIndex = getFragment().findFirstUnreadIndex();
        if (hasMetaThreadItems()) {
            if (!hasSelectedMetaThreads() && (unreadIndex == 0 || !hasFlaggedItems())) {
                menu.removeItem(readItemId);
                menu.removeItem(unreadItemId);
            } else {
                menu.removeItem(unreadItemId);
            }
        } else {
            switch (unreadIndex) {
                case -1:
                    menu.removeItem(readItemId);
                    break;
                case 0:
                    MenuItem unreadItem = menu.findItem(unreadItemId);
                    if (unreadItem != null && unreadItem.hasSubMenu()) {
                        unreadItem.getSubMenu().clear();
                    }
                    menu.removeItem(readItemId);
                    break;
                case 1:
                    menu.removeItem(unreadItemId);
                    break;
                default:
                    throw new IllegalArgumentException("getSelectedLettersUnread() return invalid value");
            }
        }
    }

    /**
     * Same scheme as updateReadMenu, using findFirstUnflaggedIndex. When meta threads are listed,
     * both flag items are removed.
     */
    private void updateFlagMenu(Menu menu) {
        int unflagItemId = unflagItemId();
        int flagItemId = flagItemId();
        if (!hasMetaThreadItems()) {
            switch (getFragment().findFirstUnflaggedIndex()) {
                case -1:
                    menu.removeItem(flagItemId);
                    break;
                case 0:
                    MenuItem unflagItem = menu.findItem(unflagItemId);
                    if (unflagItem != null && unflagItem.hasSubMenu()) {
                        unflagItem.getSubMenu().clear();
                    }
                    menu.removeItem(flagItemId);
                    break;
                case 1:
                    menu.removeItem(unflagItemId);
                    break;
                default:
                    throw new IllegalArgumentException("getSelectedLettersUnflag() return invalid value");
            }
        } else {
            menu.removeItem(unflagItemId);
            menu.removeItem(flagItemId);
        }
    }

    private boolean hasFlaggedItems() {
        return getFragment().getTypedMailsAdapter().getFlaggedItemsCount() > 0;
    }

    private boolean hasMetaThreadItems() {
        return getFragment().getMessagesController().getMetaThreadsAdapter().getItemCount() > 0;
    }

    private boolean hasSelectedMetaThreads() {
        return getFragment().getMessagesController().getMetaThreadsAdapter().getSelectedCount() > 0;
    }

    /**
     * Archive stays only when the data manager allows it for the current folder, the folder is not
     * special and no meta threads are listed. In that case one of trash or archive is demoted to
     * the overflow, depending on isArchiveActionVisible.
     */
    private void updateArchiveMenu(Menu menu) {
        int trash = trashItemId();
        int archive = archiveItemId();
        if (getFragment().getCommonDataManager().showArchiveActionInCurrentFolder() && !isSpecialFolder()
                && !hasMetaThreadItems()) {
            menu.findItem(getFragment().isArchiveActionVisible() ? trash : archive)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            menu.removeItem(archive);
        }
    }

    /**
     * The spam actions are removed in folders FOLDER_ID_SENT, FOLDER_ID_DRAFTS, special folders and meta thread
     * views. Folder FOLDER_ID_SPAM keeps only "not spam", and every other folder keeps only "spam".
     */
    private void updateSpamMenu(Menu menu) {
        int notSpam = notSpamItemId();
        int spam = spamItemId();
        final long folderId = getFragment().getCurrentFolderId();

        if (folderId == MailBoxFolder.FOLDER_ID_SENT || folderId == MailBoxFolder.FOLDER_ID_DRAFTS || isSpecialFolder() ||
                hasMetaThreadItems()) {
            menu.removeItem(notSpam);
            menu.removeItem(spam);
        } else if (folderId != MailBoxFolder.FOLDER_ID_SPAM) {
            menu.removeItem(notSpam);
        } else {
            menu.removeItem(spam);
        }
    }

    /**
     * Treats a first-unsent index of 0 or -1 as a special folder. Any other value, such as 1,
     * counts as a regular folder.
     */
    private boolean isSpecialFolder() {
        int folderTypeUnsent = getFragment().findFirstUnsentIndex();
        return (folderTypeUnsent == 0 || folderTypeUnsent == -1);
    }

    /**
     * Controls only the move item, which is hidden in special
     * folders and whenever meta threads are listed.
     */
    private void updateMoveMenu(Menu menu) {
        int moveItem = moveItemId();
        if (isSpecialFolder() || hasMetaThreadItems()) {
            menu.removeItem(moveItem);
        }
    }
}
