/*
 * Edit-mode actions that run through a dialog are built and shown here. A generic builder collects
 * the editor factory, the undo text provider, the undo listener, an optional target fragment with
 * its request code, and the fragment manager. Each subclass's build() turns that builder into the
 * operation. submit() then asks the subclass for a fresh dialog, points it at the target when one
 * was set, and adds it under the subclass's tag.
 */
package ru.pelraro.mailbox.content.impl;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import ru.pelraro.ctrl.dialogs.MessageDialog;
import ru.pelraro.fragments.mailbox.UndoStringProvider;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.ui.RequestCode;

/**
 * An action of the list's edit mode on the selected items: submitting it shows the dialog that
 * carries the action out and offers its undo, and the dialog reports to the target fragment under
 * the request code.
 */
abstract class EditorOperation {

    protected final EditorFactory mEditorFactory;
    protected final UndoStringProvider mUndoStringProvider;
    protected final UndoPreparedListener mUndoListener;
    private final Fragment mTarget;
    private final RequestCode mRequestCode;
    private final FragmentManager mFragmentManager;

    /**
     * The fields are copied once, so setting the builder again afterwards does not change an
     * operation already built.
     */
    EditorOperation(Builder<?, ?> builder) {
        mEditorFactory = builder.mEditorFactory;
        mUndoStringProvider = builder.mUndoStringProvider;
        mUndoListener = builder.mUndoListener;
        mTarget = builder.mTarget;
        mRequestCode = builder.mRequestCode;
        mFragmentManager = builder.mFragmentManager;
    }

    /**
     * Called once on every submit(), so each submit shows a new dialog instance.
     */
    protected abstract MessageDialog createDialog();

    protected RequestCode getRequestCode() {
        return mRequestCode;
    }

    protected abstract String getTag();

    /**
     * The builder must have been given a fragment manager, because this method dereferences it
     * without a check.
     */
    public void submit() {
        MessageDialog dialog = createDialog();
        // Without a target the dialog gets no request code at all, even if setRequestCode was
        // called.
        if (mTarget != null) {
            dialog.setTargetWithCode(mTarget, mRequestCode);
        }
        // The dialog may come after the state was saved, as the move and spam dialogs do.
        mFragmentManager.beginTransaction().add(dialog, getTag()).commitAllowingStateLoss();
    }

    /**
     * B is the concrete builder type, for example Builder<MoveBuilder, MoveOperation>, so the
     * unchecked (B) casts let chained setters keep returning the subclass builder.
     */
    @SuppressWarnings("unchecked")
    abstract static class Builder<B extends Builder<B, O>, O extends EditorOperation> {

        private EditorFactory mEditorFactory;
        private UndoStringProvider mUndoStringProvider;
        private UndoPreparedListener mUndoListener;
        private Fragment mTarget;
        /**
         * Stays UNKNOWN when neither setTarget nor setRequestCode is called.
         */
        private RequestCode mRequestCode = RequestCode.UNKNOWN;
        private FragmentManager mFragmentManager;

        public B setEditorFactory(EditorFactory editorFactory) {
            mEditorFactory = editorFactory;
            return (B) this;
        }

        public B setProvider(UndoStringProvider undoStringProvider) {
            mUndoStringProvider = undoStringProvider;
            return (B) this;
        }

        public B setUndoListener(UndoPreparedListener undoListener) {
            mUndoListener = undoListener;
            return (B) this;
        }

        /**
         * Setting the target also overwrites the request code, so a later setRequestCode call
         * replaces it, while an earlier one is lost.
         */
        public B setTarget(Fragment target, RequestCode requestCode) {
            mTarget = target;
            mRequestCode = requestCode;
            return (B) this;
        }

        public B setRequestCode(RequestCode requestCode) {
            mRequestCode = requestCode;
            return (B) this;
        }

        public B setFragmentManager(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
            return (B) this;
        }

        public abstract O build();
    }
}
