package ru.pelraro.fragments.mailbox;

import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;

import ru.pelraro.ctrl.dialogs.LoadingProgressDialog;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.server.AttachmentsDownloadCommand;

/**
 * Moves the progress bar of the attachments download dialog as bytes arrive. It follows the
 * fragment the save event is attached to; while the event is detached, progress is dropped.
 */
public class SaveAttachesProgressHandler<T extends BaseMailboxFragment>
        implements ProgressObserver<AttachmentsDownloadCommand.LoadAttachesCallback>, Serializable {

    private static final long serialVersionUID = -8093118452213557204L;

    private transient T fragment;

    public SaveAttachesProgressHandler(T fragment) {
        this.fragment = fragment;
    }

    public void onAttach(T fragment) {
        this.fragment = fragment;
    }

    public void onDetach() {
        fragment = null;
    }

    @Override
    public void updateProgress(final AttachmentsDownloadCommand.LoadAttachesCallback progress) {
        // The download reports from its worker thread; the dialog is touched on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                T current = fragment;
                if (current == null || !current.isAdded()) {
                    return;
                }
                LoadingProgressDialog dialog = (LoadingProgressDialog) current.getFragmentManager()
                        .findFragmentByTag(AbstractSaveAttachesEvent.TAG_SAVE_ATTACHES_PROGRESS_DIALOG);
                if (dialog != null) {
                    dialog.setProgress((int) progress.getLoadedBytes());
                }
            }
        });
    }
}
