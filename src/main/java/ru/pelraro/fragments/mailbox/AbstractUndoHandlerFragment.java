/*
 * Shows undo snackbars for undoable mailbox commands and reattaches pending commands that arrive
 * by intent. showUndo builds a snackbar whose action button calls undo on the command and whose
 * dismiss callback calls flush, so the command is either reverted by the user or committed when
 * the snackbar goes away. handleUndoIntent uses the numeric id in the "extra_undo" extra to look
 * up a registered Detachable and attaches it to this fragment as its UndoCallback.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.UndoCallback;
import ru.pelraro.mailbox.cmd.UndoableCommand;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.sound.Sound;
import ru.pelraro.sound.SoundService;
import ru.pelraro.util.EventIdRegistry;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AbstractUndoHandlerFragment")
public class AbstractUndoHandlerFragment extends BaseMailboxFragment implements UndoCallback {

    private static final Log LOG = Log.getLog(AbstractUndoHandlerFragment.class);

    public void handleUndoIntent(Intent intent) {
        if (intent != null) {
            String key = intent.getStringExtra("extra_undo");
            if(!TextUtils.isEmpty(key)) {
                // The extra holds a decimal id as text. A non-numeric value makes parseInt throw
                // NumberFormatException, and nothing here catches it.
                int id = Integer.parseInt(key);
                final Detachable detachable = (Detachable) EventIdRegistry.getInstance(getContext()).get(id);
                // An id with no registry entry gives null, and the intent is then ignored.
                if(detachable != null) {
                    detachable.onAttach(this);
                }
            }
        }
    }

    @Override
    public void showUndo(final UndoableCommand operation, String text, Sound sound) {
        final View.OnClickListener undoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operation.undo();
            }
        };

        SnackbarMessage message = new SnackbarMessage()
                .setDuration((int) BaseSettingsActivity.getUndoTimeout(getContext())).setMessage(text)
                .setAction(getString(R.string.undo_button), undoListener)
                .setCallback(new UndoSnackbarCallback(operation));
        ((SnackbarHost) getActivity()).showSnackbar(message);
        if(sound != null) {
            SoundService.getInstance(getContext()).play(sound);
        }
    }

    @Override
    public void hideUndo() {

    }

    /**
     * It is static, so it holds only the command and no reference to the fragment.
     */
    private static class UndoSnackbarCallback implements SnackbarHost.SnackBarCallbackListener {

        private final UndoableCommand operation;

        private UndoSnackbarCallback(UndoableCommand operation) {
            this.operation = operation;
        }

        @Override
        public void onDismissed() {
            LOG.d("onDismissed()");
            // When the snackbar is dismissed, flush commits the command.
            operation.flush();
        }

        @Override
        public void onShown() {
            LOG.d("onShown()");
        }
    }
}
