/*
 * Hosts snackbars for subclasses and shows send-message progress in them. onCreateView creates a
 * SnackbarUpdater on the container from getSnackbarContainer, or on the coordinator layout, and
 * wraps it in a SendingMessageSnackBarUpdater. Between onStart and onStop the fragment is the
 * progress listener of SendMessageProgressRelay, and each progress update goes to the sending
 * updater.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.SendMessageProgressRelay;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.content.SendMessageProgressDetachableStatus;
import ru.pelraro.mailbox.content.SendingMessageSnackBarUpdater;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.utils.Locator;

public abstract class SnackbarFragment extends BaseAdvertisingFragment implements SnackbarHost, ProgressObserver {

    private SnackbarUpdater snackbarUpdater;
    private SendingMessageSnackBarUpdater sendingSnackBarUpdater;

    @Override
    @SuppressWarnings("unchecked")
    public void updateProgress(Object notificationInfo) {
        // Progress objects must be SendMessageProgressDetachableStatus, or this cast throws
        // ClassCastException.
        SendMessageProgressDetachableStatus info = (SendMessageProgressDetachableStatus) notificationInfo;
        updateSnackbar(info);
    }

    public void updateSnackbar(SendMessageProgressDetachableStatus statusForMail) {
        sendingSnackBarUpdater.updateSnackBarView(statusForMail);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup parentViewGroup = (ViewGroup) getSnackbarContainer();
        // When no container is given, the view from super must contain coordinator_layout.
        ViewGroup realParentViewGroup = parentViewGroup == null ? (ViewGroup) rootView.findViewById(R.id.coordinator_layout) : parentViewGroup;
        snackbarUpdater = new SnackbarUpdater(realParentViewGroup, inflater, getContext());
        sendingSnackBarUpdater = new SendingMessageSnackBarUpdater(snackbarUpdater);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Locator.from(getContext()).locate(SendMessageProgressRelay.class).setProgressListener(this);
        snackbarUpdater.onAttachSnackBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // This mirrors onStart, so progress reaches the fragment only while it is started.
        sendingSnackBarUpdater.onDetach();
        snackbarUpdater.onDetachSnackBar();
        Locator.from(getContext()).locate(SendMessageProgressRelay.class).removeProgressListener(this);
    }

    /**
     * Where snackbars go; null means the coordinator layout of this fragment's view.
     */
    protected View getSnackbarContainer() {
        return null;
    }

    // SnackbarHost
    @Override
    public boolean showSnackbar(SnackbarMessage message) {
        snackbarUpdater.show(message);
        // Every message is handed to the updater and reported as shown.
        return true;
    }
}
