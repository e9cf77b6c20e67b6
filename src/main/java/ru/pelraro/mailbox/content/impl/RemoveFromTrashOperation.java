package ru.pelraro.mailbox.content.impl;

import android.support.v4.app.Fragment;

import ru.pelraro.ctrl.dialogs.MessageDialog;
import ru.pelraro.ctrl.dialogs.MoveCompleteDialogAbstractFactory;
import ru.pelraro.ctrl.dialogs.ResultReceiverDialog;

/**
 * Removes the selected items from the trash for good: the editors' remove is a move to folder -1,
 * made through the move dialog the factory makes. Without a target fragment, a receiver that is a
 * fragment gets the dialog's result.
 */
public class RemoveFromTrashOperation extends EditorOperation {

    /**
     * The folder id a removal moves to.
     */
    private static final long REMOVED = -1L;

    private final MoveCompleteDialogAbstractFactory mDialogFactory;
    private final ResultReceiverDialog.DialogResultReceiver mResultReceiver;

    private RemoveFromTrashOperation(Builder builder) {
        super(builder);
        mDialogFactory = builder.mDialogFactory;
        mResultReceiver = builder.mResultReceiver;
    }

    @Override
    protected MessageDialog createDialog() {
        MessageDialog dialog = mDialogFactory.createMoveCompleteDialog(REMOVED, mEditorFactory, mUndoStringProvider, mUndoListener);
        if (mResultReceiver instanceof Fragment) {
            dialog.setTargetWithCode((Fragment) mResultReceiver, getRequestCode());
        }
        return dialog;
    }

    @Override
    protected String getTag() {
        return "RemoveOperation";
    }

    public static class Builder extends EditorOperation.Builder<Builder, RemoveFromTrashOperation> {

        private MoveCompleteDialogAbstractFactory mDialogFactory;
        private ResultReceiverDialog.DialogResultReceiver mResultReceiver;

        public Builder setDialogFactory(MoveCompleteDialogAbstractFactory dialogFactory) {
            mDialogFactory = dialogFactory;
            return this;
        }

        public Builder setDialogResultReceiver(ResultReceiverDialog.DialogResultReceiver resultReceiver) {
            mResultReceiver = resultReceiver;
            return this;
        }

        @Override
        public RemoveFromTrashOperation build() {
            return new RemoveFromTrashOperation(this);
        }
    }
}
