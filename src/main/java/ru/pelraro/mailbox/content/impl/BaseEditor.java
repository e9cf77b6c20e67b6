/*
 * Base for editors. Chained with-methods set an optional command submitter, an undo listener and
 * an undo-waiting flag. It maps read, unread, flag and unflag onto mark with the matching
 * MarkOperation, and subclasses provide mark itself. Submitting hands commands to the configured
 * submitter and throws if none was set.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.cmd.UndoableCommand;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorCommandSubmitter;

abstract class BaseEditor<T extends BaseEditor<?>> extends ActionBuilderImpl<T> implements Editor<T> {

    @Nullable
    private EditorCommandSubmitter mCommandSubmitter;
    private UndoPreparedListener mUndoListener;
    /**
     * Starts true; withNoUndoWaiting turns it off and nothing here turns it back on.
     */
    private boolean mShouldPerformUndoWaiting = true;

    public BaseEditor(Context context, CommonDataManager dataManager) {
        super(context, dataManager);
    }

    @Override
    public T withUndoListener(UndoPreparedListener listener) {
        mUndoListener = listener;
        return thisImpl();
    }

    @Override
    public T withNoUndoWaiting() {
        mShouldPerformUndoWaiting = false;
        return thisImpl();
    }

    public UndoPreparedListener getUndoListener() {
        return mUndoListener;
    }

    @Override
    public T withRequestSubmitter(EditorCommandSubmitter commandSubmitter) {
        mCommandSubmitter = commandSubmitter;
        return thisImpl();
    }

    @Override
    public UndoableCommand read() throws AccessibilityException {
        // Reading clears the unread flag, hence UNREAD_UNSET.
        return mark(MarkOperation.UNREAD_UNSET);
    }

    @Override
    public UndoableCommand unread() throws AccessibilityException {
        return mark(MarkOperation.UNREAD_SET);
    }

    @Override
    public UndoableCommand flag() throws AccessibilityException {
        return mark(MarkOperation.FLAG_SET);
    }

    @Override
    public UndoableCommand unflag() throws AccessibilityException {
        return mark(MarkOperation.FLAG_UNSET);
    }

    protected boolean shouldPerformUndoWaiting() {
        return mShouldPerformUndoWaiting;
    }

    <V> UndoableCommand submit(Command<?, ?> command, Class<V> type) throws AccessibilityException {
        // withRequestSubmitter must be called before any edit that submits; without it, every
        // submit throws a RuntimeException.
        if (mCommandSubmitter == null) {
            throw new RuntimeException("Cannot submit undoable command");
        }
        return mCommandSubmitter.submitRequest(command, type);
    }
}
