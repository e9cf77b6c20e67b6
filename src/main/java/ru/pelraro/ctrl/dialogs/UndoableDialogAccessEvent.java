package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.UndoCallback;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.cmd.UndoableCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.sound.Sound;

/**
 * The undoable edit an editor dialog runs. When the edit completes, the undo is offered by the
 * dialog's target when it handles undos (else by the dialog), the target gets RESULT_OK and the
 * dialog closes.
 */
public abstract class UndoableDialogAccessEvent<F extends UndoableEditorDialog> extends FragmentAccessEvent2<F> {

    private static final long serialVersionUID = -4452731893305720944L;

    private final String undoMessage;
    private final transient Sound undoSound;
    private final UndoPreparedListener undoListener;
    private transient UndoableCommand undoable;

    protected UndoableDialogAccessEvent(F fragment, String undoMessage, Sound undoSound, UndoPreparedListener undoListener) {
        super(fragment);
        this.undoMessage = undoMessage;
        this.undoSound = undoSound;
        this.undoListener = undoListener;
    }

    /**
     * Starts the edit, with this event as its complete listener.
     */
    abstract UndoableCommand getUndoableAction(AccessCallBackHolder holder) throws AccessibilityException;

    protected List<UndoPreparedListener> getUndoListeners() {
        List<UndoPreparedListener> listeners = new ArrayList<>();
        if (undoListener != null) {
            listeners.add(undoListener);
        }
        return listeners;
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        undoable = getUndoableAction(holder);
    }

    @Override
    public void onComplete(F fragment, Command command) {
        super.onComplete(fragment, command);
        Fragment target = fragment.getTargetFragment();
        UndoCallback callback = target instanceof UndoCallback ? (UndoCallback) target : fragment;
        if (undoable != null) {
            callback.showUndo(undoable, undoMessage, undoSound);
        }
        fragment.sendResultCode(Activity.RESULT_OK);
        fragment.dismissAllowingStateLoss();
    }
}
