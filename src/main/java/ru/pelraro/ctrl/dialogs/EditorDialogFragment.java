package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.mailbox.content.EditorFactory;

/**
 * A progress dialog that edits the mails or threads its editor factory names; the factory
 * travels in the arguments, so the edit survives recreation.
 */
public abstract class EditorDialogFragment extends MessageDialog {

    protected static Bundle createEditorArguments(EditorFactory editorFactory) {
        Bundle arguments = new Bundle();
        arguments.putInt("message_id", R.string.editor_progress);
        arguments.putSerializable("editor_factory", editorFactory);
        return arguments;
    }

    protected EditorFactory getEditorFactory() {
        return (EditorFactory) getArguments().getSerializable("editor_factory");
    }
}
