/*
 * Asks a yes/no question and moves the items to match the answer. Each button calls move, which
 * takes the editor factory and folder id from the arguments and drops the meta threads from the
 * factory for No. It then starts a MoveEvent that moves the items through an editor and returns
 * the factory to the target. The arguments carry title, factory and folder id, so the dialog can
 * be rebuilt from them.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import java.util.Collections;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.uikit.dialog.DialogBuilderFactory;

/**
 * Asks whether the selected mailings (meta threads) move along with the selected items. "Yes"
 * moves all of them, "No" only the items; then the target gets RESULT_OK
 * with the editor factory, as the other entity-action dialogs send it.
 */
public class MoveWithMetaThreadsDialog extends BaseDataManagerDialog {

    public static MoveWithMetaThreadsDialog newInstance(String title, EditorFactory editorFactory, long folderId) {
        MoveWithMetaThreadsDialog dialog = new MoveWithMetaThreadsDialog();
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putSerializable("editor_factory", editorFactory);
        arguments.putLong("folder_id", folderId);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DialogBuilderFactory.AlertBuilder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        move(true);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        move(false);
                    }
                })
                .build().createDialog();
    }

    private void move(boolean withMetaThreads) {
        EditorFactory editorFactory = (EditorFactory) getArguments().getSerializable("editor_factory");
        if (!withMetaThreads) {
            // With the empty injection the editor has no meta threads to move, so only the
            // selected items go to the folder.
            editorFactory.setMetaThreadsInjection(Collections.<MetaThread>emptyList());
        }
        executeAccessEvent(new MoveEvent(this, editorFactory, getArguments().getLong("folder_id")));
        // Sent straight after the event is handed off rather than on its completion; the Intent
        // carries the factory the MoveEvent holds, including the No-case injection.
        sendResult(Activity.RESULT_OK, new Intent().putExtra("editor_factory", editorFactory));
    }

    /**
     * Keeps the factory and folder id in final fields, so access reads nothing from the dialog's
     * arguments.
     */
    private static class MoveEvent extends DialogFragmentAccessEvent<MoveWithMetaThreadsDialog> {

        private static final long serialVersionUID = 8234458617280716341L;

        private final EditorFactory editorFactory;
        private final long folderId;

        MoveEvent(MoveWithMetaThreadsDialog dialog, EditorFactory editorFactory, long folderId) {
            super(dialog);
            this.editorFactory = editorFactory;
            this.folderId = folderId;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // getDataManagerOrThrow may throw AccessibilityException, which access declares; the
            // event is passed as the complete listener.
            editorFactory.edit(getDataManagerOrThrow()).withAccessCallBack(holder).withCompleteListener(this)
                    .move(folderId);
        }
    }
}
