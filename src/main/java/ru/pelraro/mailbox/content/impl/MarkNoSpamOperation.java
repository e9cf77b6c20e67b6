/*
 * An editor operation whose dialog marks items as not spam. The dialog is built from the editor
 * factory, undo string provider and undo listener that the base operation holds. Instances come
 * only from the Builder, since the constructor is private.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.ctrl.dialogs.MarkNoSpamDialog;
import ru.pelraro.ctrl.dialogs.MessageDialog;

/**
 * Marks the selected items as not spam.
 */
public class MarkNoSpamOperation extends EditorOperation {

    private MarkNoSpamOperation(Builder builder) {
        super(builder);
    }

    @Override
    protected MessageDialog createDialog() {
        // A new dialog instance is made on each call, with no extra setup beyond the three
        // inherited values.
        return MarkNoSpamDialog.newInstance(mEditorFactory, mUndoStringProvider, mUndoListener);
    }

    @Override
    protected String getTag() {
        return "MarkNoSpam";
    }

    public static class Builder extends EditorOperation.Builder<Builder, MarkNoSpamOperation> {

        @Override
        public MarkNoSpamOperation build() {
            return new MarkNoSpamOperation(this);
        }
    }
}
