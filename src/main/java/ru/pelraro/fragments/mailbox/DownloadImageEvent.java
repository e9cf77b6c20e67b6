/*
 * Downloads an image at a URL to a destination on behalf of a mailbox fragment and shows a
 * progress dialog while it runs. access first runs the parent permission check, then builds image
 * params cached under the account, wraps them with the destination in a PositionSelector and
 * submits it with this event as the callback. The dialog is kept in the fragment manager under a
 * fixed tag and found again by that tag when the command completes. On an OK status a snackbar
 * names the folder and subclasses get onSuccess; otherwise onError shows an error naming the URL.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.my.mail.R;

import java.io.File;

import ru.pelraro.ctrl.dialogs.LoadingProgressDialog;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.LoadImageCommand;
import ru.pelraro.mailbox.cmd.PositionSelector;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.ErrorNotifier;
import ru.pelraro.util.SnackbarFactory;

abstract class DownloadImageEvent<T extends BaseMailboxFragment> extends PermissionCheckEvent<T> {

    private static final long serialVersionUID = -5981245677806609017L;

    /**
     * Shared by showProgress and findProgress; the dialog is looked up by this tag rather than
     * held in a field.
     */
    private static final String SAVE_IMAGE_PROGRESS_TAG = "save_image_progress";

    private final String mAccount;
    private final String mUrl;
    private final String mDestination;

    DownloadImageEvent(T fragment, String account, String url, String destination) {
        super(fragment);
        mAccount = account;
        mUrl = url;
        mDestination = destination;
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        // If the parent check throws AccessibilityException, no dialog is shown and nothing is
        // submitted.
        super.access(holder);
        Context context = getFragmentOrThrow().getContext();
        // The account serves as the cache key for the image request.
        LoadImageCommand.ImageParams imageParams = new LoadImageCommand.ImageParams.ImageParamsBuilder(mUrl)
                .setCacheKey(mAccount)
                .build(context);
        PositionSelector.Params params = new PositionSelector.Params(imageParams, mDestination);
        PositionSelector positionSelector = new PositionSelector(context, params);
        // The progress dialog is added before the request is submitted, and is removed only in
        // onComplete.
        showProgress(getAppContextOrThrow(), getFragmentOrThrow());
        getDataManagerOrThrow().submitRequest(positionSelector, this);
    }

    private void showProgress(Context context, T fragment) {
        LoadingProgressDialog dialog = LoadingProgressDialog.newInstance(
                context.getResources().getString(R.string.downloading));
        dialog.setTargetFragment(fragment, RequestCode.PROGRESS.id());
        // commitAllowingStateLoss lets the dialog be added even after the fragment's state was
        // saved, where a plain commit would throw.
        fragment.getFragmentManager().beginTransaction()
                .add(dialog, SAVE_IMAGE_PROGRESS_TAG)
                .commitAllowingStateLoss();
    }

    private void dismissProgress(T fragment) {
        LoadingProgressDialog dialog = findProgress(fragment);
        if (dialog != null && dialog.isShowing()) {
            // The dialog is dismissed only if it is found and still showing, so a second
            // completion or a missing dialog does nothing.
            dialog.dismissAllowingStateLoss();
        }
    }

    @Nullable
    private LoadingProgressDialog findProgress(T fragment) {
        // When the fragment is no longer added, its fragment manager is not consulted and null
        // comes back, so the dismissal is skipped.
        return fragment.isAdded() ?
                (LoadingProgressDialog) fragment.getFragmentManager().findFragmentByTag(SAVE_IMAGE_PROGRESS_TAG)
                : null;
    }

    @Override
    public void onComplete(@NonNull T fragment,
                           Command command) {
        // Only PositionSelector completions are handled; any other command leaves the dialog in
        // place.
        if (command instanceof PositionSelector) {
            dismissProgress(fragment);
            if (CommandStatusUtils.statusOK(command.getResult())) {
                // On success the result is a CommandStatus whose data is the saved File, and its
                // parent directory goes into the message.
                File file = (File) ((CommandStatus) command.getResult()).getData();
                String message = fragment.getString(R.string.file_saved_in_folder, file.getParent());
                SnackbarFactory.from(fragment.getActivity())
                        .builder()
                        .setMessage(message)
                        .applyDefaults()
                        .show();
                onSuccess(fragment, mUrl, file);
            } else {
                onError(fragment);
            }
        }
    }

    /**
     * Default failure handling, which subclasses may override; the message includes the URL given
     * at construction.
     */
    protected void onError(T fragment) {
        String message = fragment.getString(R.string.error_file_loading, mUrl);
        ErrorNotifier.from(fragment.getActivity())
                .builder()
                .setMessage(message)
                .applyDefaults()
                .show();
    }

    /**
     * Called after the snackbar is shown, with the URL from construction and the saved file.
     */
    abstract void onSuccess(T fragment, String url, File file);
}
