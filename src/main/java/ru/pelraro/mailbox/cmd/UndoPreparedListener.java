package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * Hears about an undoable edit: its undo became possible, was dropped, or was run.
 */
public interface UndoPreparedListener extends Serializable {

    void onUndoPrepared();

    void onUndoCancelled();

    void onUndoRun(@NonNull Context context);
}
