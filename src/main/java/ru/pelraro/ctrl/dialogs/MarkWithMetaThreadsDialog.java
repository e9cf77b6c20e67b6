/*
 * Asks a yes/no question and marks the items to match the answer. Both buttons call mark, which
 * reads the editor factory and mark operation from the arguments and drops the meta threads from
 * the factory for No. It then starts a MarkEvent that applies the operation through an editor and
 * sends the factory back to the target. Title, factory and operation are kept in the arguments, so
 * the dialog can be rebuilt from them.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import java.util.Collections;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.uikit.dialog.DialogBuilderFactory;

/**
 * Asks whether the selected mailings (meta threads) are marked along with the selected items. "Yes"
 * marks all of them, "No" only the items; then the target gets RESULT_OK
 * with the editor factory, as the other entity-action dialogs send it.
 */
public class MarkWithMetaThreadsDialog extends BaseDataManagerDialog {

    public static MarkWithMetaThreadsDialog newInstance(String title, EditorFactory editorFactory, MarkOperation markOperation) {
        MarkWithMetaThreadsDialog dialog = new MarkWithMetaThreadsDialog();
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putSerializable("editor_factory", editorFactory);
        arguments.putSerializable("mark_operation", markOperation);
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
                        mark(true);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mark(false);
                    }
                })
                .build().createDialog();
    }

    private void mark(boolean withMetaThreads) {
        EditorFactory editorFactory = (EditorFactory) getArguments().getSerializable("editor_factory");
        if (!withMetaThreads) {
            // An empty injected list leaves the edit no meta threads, so only the selected items
            // are marked; for Yes the factory is used as stored.
            editorFactory.setMetaThreadsInjection(Collections.<MetaThread>emptyList());
        }
        executeAccessEvent(new MarkEvent(this, editorFactory, (MarkOperation) getArguments().getSerializable("mark_operation")));
        // The result is sent here, right after the event is handed off, and not from MarkEvent's
        // completion; the factory put in the Intent is the one the event was given, with the
        // No-case injection applied.
        sendResult(Activity.RESULT_OK, new Intent().putExtra("editor_factory", editorFactory));
    }

    /**
     * Serializable event that keeps its own factory and operation, so access needs nothing from
     * the dialog but the data manager.
     */
    private static class MarkEvent extends DialogFragmentAccessEvent<MarkWithMetaThreadsDialog> {

        private static final long serialVersionUID = -5718052734408165207L;

        private final EditorFactory editorFactory;
        private final MarkOperation markOperation;

        MarkEvent(MarkWithMetaThreadsDialog dialog, EditorFactory editorFactory, MarkOperation markOperation) {
            super(dialog);
            this.editorFactory = editorFactory;
            this.markOperation = markOperation;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The event itself is the complete listener; it does not override onComplete, so
            // DialogFragmentAccessEvent handles completion.
            editorFactory.edit(getDataManagerOrThrow()).withAccessCallBack(holder).withCompleteListener(this)
                    .mark(markOperation);
        }
    }
}
