/*
 * Shows a titled dialog of mail folders and, when one is picked, opens a follow-up dialog for the
 * move or the spam check. Every setting travels in the arguments Bundle and is read back by key
 * when needed. onCreateDialog builds the adapter with the folder ids from the arguments and
 * registers this dialog as its change listener. Each change starts LoadFoldersEvent, which fetches
 * the real folders, drops All Mail and hands the rest to the adapter. A tap chooses the spam
 * branch or the move branch, and each branch adds its dialog to the fragment manager; the move
 * branch also returns RESULT_OK with the folder id, and the selection is then reported to
 * analytics.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.adapter.FolderSelectAdapter;
import ru.pelraro.fragments.adapter.MailFoldersAdapter;
import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailBoxFolderEntry;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.DialogBuilderFactory;

public class FolderSelectDialog extends BaseDataManagerDialog implements MailFoldersAdapter.ChangeListener {
    /**
     * Set in onCreateDialog; the click listener and LoadFoldersEvent both read this field, so it
     * must exist before either runs.
     */
    private MailFoldersAdapter folderAdapter;

    public static FolderSelectDialog newInstance(int titleResId, EditorFactory editorFactory, UndoListenerFabric undoListenerFabric,
                                                 UndoStringProvider undoStringProvider,
                                                 MoveCompleteDialogAbstractFactory moveCompleteDialogFactory, long... folderIds) {
        FolderSelectDialog dialog = new FolderSelectDialog();
        Bundle arguments =
                createFullArguments(titleResId, editorFactory, undoStringProvider, undoListenerFabric, moveCompleteDialogFactory, folderIds);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilderFactory.AlertBuilder builder = new DialogBuilderFactory.AlertBuilder(getActivity());
        folderAdapter = createAdapter(builder.getContext());
        builder
                .setTitle(getArguments().getInt("title"))
                .setAdapter(folderAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onFolderSelected(folderAdapter.getEntry(which));
                    }
                });
        // Triggers the first folder load right after the adapter exists, so entries fill in
        // asynchronously after the dialog is built.
        onChanged();
        return builder.build().createDialog();
    }

    public MailFoldersAdapter getAdapter() {
        return folderAdapter;
    }

    protected MailFoldersAdapter createAdapter(Context context) {
        return new FolderSelectAdapter(context, getFolderIds(), this);
    }

    private UndoStringProvider getUndoMessagesProvider() {
        return (UndoStringProvider) getArguments().getSerializable("undo_messages_provider");
    }

    private UndoPreparedListener getUndoListener(long folderId) {
        // The fabric yields a separate undo listener for each destination folder id.
        return ((UndoListenerFabric)getArguments().getSerializable("undo_listener_fabric")).getForFolder(folderId);
    }

    private MoveCompleteDialogAbstractFactory getMoveDialogFactory() {
        return (MoveCompleteDialogAbstractFactory) getArguments().getSerializable("move_dialog_factory");
    }

    @Analytics
    protected void onFolderSelected(MailBoxFolderEntry folder) {
        long folderId = folder.getId();
        UndoPreparedListener undoListener = getUndoListener(folderId);
        // folder 950 is the spam folder
        if (folderId == 950L) {
            // The spam result goes to the target fragment under RequestCode.SPAM_DIALOG, and no
            // folder result is sent from this branch.
            CheckSenderInAddressBookCompleteDialog dialog = CheckSenderInAddressBookCompleteDialog
                    .newInstance(getEditorFactory(), getUndoMessagesProvider(),  undoListener);
            dialog.setTarget(getTargetFragment(), RequestCode.SPAM_DIALOG);
            getFragmentManager().beginTransaction()
                    .add(dialog, "MarkSpam").commitAllowingStateLoss();
        } else {
            // The factory decides the concrete dialog class from the chosen folder, editor
            // factory, undo strings and undo listener.
            MessageDialog dialog = getMoveDialogFactory().createMoveCompleteDialog(folderId, getEditorFactory(), getUndoMessagesProvider(), undoListener);
            // The request code is the MOVE action code for the entity of the editor factory.
            dialog.setTargetForResult(getTargetFragment(), EntityAction.MOVE.getCode(getEditorFactory().getEntity()));
            // commitAllowingStateLoss lets the commit go through even after state was saved, but
            // the dialog may then be lost when the activity is restored.
            getFragmentManager().beginTransaction().add(dialog, "MoveCompleteDialog").commitAllowingStateLoss();
            setResultFolder(folderId, getEditorFactory());
        }
        // When detached, getActivity would give no context, so AnalyticsExempt stands in and the
        // check below skips tracking.
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsExempt();
        }
        Map<String, String> params = new LinkedHashMap<>();
        // String.valueOf turns a null folder name into the text "null" instead of throwing.
        params.put("SelectedFolder", String.valueOf(folder.getName()));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("FolderSelectDialog_Action", params);
        }
    }

    protected List<Long> getFolderIds() {
        List<Long> folderIds = new ArrayList<Long>();
        // getLongArray returns null if the key is absent; an empty varargs call stores an empty
        // array and yields an empty list.
        long[] notShowedFolders = getArguments().getLongArray("folder_ids");
        if (notShowedFolders != null) {
            for (long folderId : notShowedFolders) {
                folderIds.add(folderId);
                // the spam folder goes along with these two folders
                if (folderId == 500001L
                        || folderId == 500000L) {
                    folderIds.add(950L);
                }
            }
        }

        return folderIds;
    }

    private void setResultFolder(long folderId, EditorFactory factory) {
        // Only a fragment shown as a dialog sends the result; when it is embedded, nothing is
        // returned.
        if (getShowsDialog()) {
            Intent resultData = new Intent();
            resultData.putExtra("folder_id", folderId);
            resultData.putExtra("editor_factory", factory);
            sendResult(Activity.RESULT_OK, resultData);
        }
    }

    /**
     * Omits the undo fabric, undo strings and move-dialog keys, so getUndoListener and
     * getMoveDialogFactory find null in this bundle.
     */
    protected static Bundle createArguments(int titleResId, EditorFactory editorFactory, long... folderIds) {
        Bundle arguments = new Bundle();
        arguments.putInt("title", titleResId);
        arguments.putSerializable("editor_factory", editorFactory);
        arguments.putLongArray("folder_ids", folderIds);
        return arguments;
    }

    protected static Bundle createFullArguments(int titleResId, EditorFactory editorFactory, UndoStringProvider stringProvider, UndoListenerFabric undoListenerFabric, MoveCompleteDialogAbstractFactory moveDialogFactory, long... folderIds) {
        Bundle arguments = new Bundle();
        arguments.putInt("title", titleResId);
        arguments.putSerializable("editor_factory", editorFactory);
        arguments.putLongArray("folder_ids", folderIds);
        arguments.putSerializable("undo_listener_fabric", undoListenerFabric);
        arguments.putSerializable("undo_messages_provider", stringProvider);
        arguments.putSerializable("move_dialog_factory", moveDialogFactory);
        return arguments;
    }

    private EditorFactory getEditorFactory() {
        return (EditorFactory) getArguments().getSerializable("editor_factory");
    }

    @Override
    public void onChanged() {
        // Every adapter change reloads the whole folder list through a new access event.
        executeAccessEvent(new LoadFoldersEvent(this));
    }

    private static class LoadFoldersEvent extends DialogFragmentAccessEvent<FolderSelectDialog> {
        private static final long serialVersionUID = 4919152619948761596L;

        protected LoadFoldersEvent(FolderSelectDialog oFragmentCallBack) {
            super(oFragmentCallBack);
        }

        @Override
        public void access(AccessCallBackHolder ahHolder) throws AccessibilityException {
            // The folders are read through the holder, filtered, and then replace all adapter
            // entries of the dialog.
            List<MailBoxFolder> folders = getDataManagerOrThrow().getRealFolders(ahHolder);
            ((FolderSelectDialog)getFragmentOrThrow()).folderAdapter.setEntries(excludeAllMail(folders));
        }

        /**
         * Builds a new list in the original order without All Mail folders and leaves the input
         * list unchanged.
         */
        private List<MailBoxFolder> excludeAllMail(List<MailBoxFolder> mailBoxFolders) {
            List<MailBoxFolder> folders = new ArrayList<MailBoxFolder>();
            for (MailBoxFolder folder : mailBoxFolders) {
                if (!MailBoxFolder.isAllMail(folder)) {
                    folders.add(folder);
                }
            }
            return folders;
        }
    }
}
