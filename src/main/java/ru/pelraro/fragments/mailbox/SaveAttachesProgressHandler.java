package ru.pelraro.fragments.mailbox;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;

import java.io.Serializable;

import ru.pelraro.ctrl.dialogs.LoadingProgressDialog;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.server.AttachmentsDownloadCommand;

/**
 * Shows how far saving the attachments has got in the progress dialog of the fragment the save
 * runs for. Progress comes from the download thread and is shown on the main thread; while the
 * fragment is detached (recreated) it is dropped.
 *
 * @param <T> the fragment showing the dialog
 */
public class SaveAttachesProgressHandler<T extends BaseMailboxFragment>
        implements ProgressObserver<AttachmentsDownloadCommand.LoadAttachesCallback>, Serializable {

    private static final long serialVersionUID = -1270183016530953313L;
    private static final int MAX_PROGRESS = 100;

    private transient volatile T mFragment;

    public SaveAttachesProgressHandler(T fragment) {
        mFragment = fragment;
    }

    public void onAttach(T fragment) {
        mFragment = fragment;
    }

    public void onDetach() {
        mFragment = null;
    }

    @Override
    public void updateProgress(AttachmentsDownloadCommand.LoadAttachesCallback progress) {
        long total = progress.getTotalBytes();
        final int percent = total <= 0 ? 0 : (int) Math.min(MAX_PROGRESS, progress.getLoadedBytes() * MAX_PROGRESS / total);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showProgress(percent);
            }
        });
    }

    private void showProgress(int percent) {
        T fragment = mFragment;
        FragmentManager manager = fragment == null ? null : fragment.getFragmentManager();
        if (manager != null) {
            LoadingProgressDialog dialog = (LoadingProgressDialog) manager
                    .findFragmentByTag(AbstractSaveAttachesEvent.TAG_SAVE_ATTACHES_PROGRESS_DIALOG);
            if (dialog != null) {
                dialog.setMax(MAX_PROGRESS);
                dialog.setProgress(percent);
            }
        }
    }
}
