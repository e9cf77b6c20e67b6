/*
 * An editor operation that moves items to the trash. Its Builder adds a move-complete dialog
 * factory to the base settings. createDialog asks that factory for a dialog aimed at the trash
 * folder id, passing the inherited editor factory, undo string provider and undo listener.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.ctrl.dialogs.MessageDialog;
import ru.pelraro.ctrl.dialogs.MoveCompleteDialogAbstractFactory;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Moves the selected items to the trash, through the move dialog the factory makes.
 */
public class MoveTrashOperation extends EditorOperation {

    private final MoveCompleteDialogAbstractFactory mDialogFactory;

    private MoveTrashOperation(Builder builder) {
        super(builder);
        // The factory is copied from the builder once, at build time. setDialogFactory must be
        // called before build, because createDialog dereferences it.
        mDialogFactory = builder.mDialogFactory;
    }

    @Override
    protected MessageDialog createDialog() {
        // Only the target folder is fixed here; what the dialog does with it is up to the
        // factory's dialog.
        return mDialogFactory.createMoveCompleteDialog(MailBoxFolder.FOLDER_ID_TRASH, mEditorFactory,
                mUndoStringProvider, mUndoListener);
    }

    @Override
    protected String getTag() {
        return "MoveOperation";
    }

    public static class Builder extends EditorOperation.Builder<Builder, MoveTrashOperation> {

        private MoveCompleteDialogAbstractFactory mDialogFactory;

        public Builder setDialogFactory(MoveCompleteDialogAbstractFactory dialogFactory) {
            mDialogFactory = dialogFactory;
            return this;
        }

        @Override
        public MoveTrashOperation build() {
            return new MoveTrashOperation(this);
        }
    }
}
