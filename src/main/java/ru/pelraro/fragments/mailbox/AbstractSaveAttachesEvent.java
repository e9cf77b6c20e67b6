/*
 * Downloads a set of message attachments into a folder while a progress dialog is shown, and is
 * meant to be subclassed with a success handler. access asks the data manager to load the
 * attachments, passing the progress handler and this event, and then adds a dialog bound to the
 * returned cancellable command. When the command finishes, onComplete removes the dialog. It
 * routes to onSuccessComplete only for an AttachmentsDownloadCommand whose status is OK, and to
 * onErrorComplete otherwise. onAttach and onDetach re-point the dialog's target fragment and the
 * progress handler as the host fragment comes and goes.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.my.mail.R;

import java.util.Collection;

import ru.pelraro.mailbox.cmd.CancellableCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.AttachmentsDownloadCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.ctrl.dialogs.DialogFactory;
import ru.pelraro.ctrl.dialogs.LoadingProgressDialog;
import ru.pelraro.ctrl.dialogs.ProgressDialog;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AbstractSaveAttachesEvent")
public abstract class AbstractSaveAttachesEvent<T extends BaseMailboxFragment> extends PermissionCheckEvent<T> {

    private static final long serialVersionUID = 1335363094720258491L;
    /**
     * The same tag is used to add the dialog and later to find it, so both uses must stay in step.
     */
    public static final String TAG_SAVE_ATTACHES_PROGRESS_DIALOG = "save_all_attaches_dialog";

    private final Collection<AttachInformation> mAttaches;
    private final String mFrom;
    private final String mMsgId;
    private final String mDirForSaving;
    private final SaveAttachesProgressHandler<T> mProgressHandler;
    private static final Log LOG = Log.getLog(AbstractSaveAttachesEvent.class);

    protected AbstractSaveAttachesEvent(T fragment, Collection<AttachInformation> attaches, String msgId, String from, String dirForSaving) {
        super(fragment);
        mAttaches = attaches;
        mMsgId = msgId;
        mFrom = from;
        mDirForSaving = dirForSaving;
        mProgressHandler = new SaveAttachesProgressHandler<>(fragment);
    }

    /**
     * Leaves mDirForSaving null; that null is passed on to loadAttaches and to both completion
     * hooks.
     */
    protected AbstractSaveAttachesEvent(T f, Collection<AttachInformation> attaches, String msgId, String from) {
        this(f, attaches, msgId, from, null);
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        // If the parent check throws, no download starts and no dialog is added.
        super.access(holder);
        CancellableCommand command = getDataManagerOrThrow().loadAttaches(holder, mAttaches, mFrom, mMsgId, mDirForSaving, mProgressHandler, this);
        // The dialog is created after the command so that it can hold the command and cancel it.
        showAttachesDownloadProgressDialogForText(getFragmentOrThrow().getResources().getText(R.string.downloading), command, getFragmentOrThrow().getFragmentManager());
    }

    @Override
    public final void onComplete(@NonNull T fragment, Command command) {
        // Runs before either branch, so the dialog goes away on success and on error alike.
        dismissProgressDialog(fragment);
        // A command of any other type counts as an error even when its status is OK.
        if(command instanceof AttachmentsDownloadCommand && CommandStatusUtils.statusOK(command.getResult())) {
            onSuccessComplete(fragment, command, mDirForSaving);
        } else {
            onErrorComplete(fragment, command, mDirForSaving);
        }
    }

    @SuppressLint("NewApi")
    protected void showAttachesDownloadProgressDialog(String message, CancellableCommand command, FragmentManager manager) {
        // The progress maximum is the summed size of all attachments, narrowed to int.
        ProgressDialog progressDialog = DialogFactory.createProgressDialog(message, (int) Attach.calcTotalAttachesSize(mAttaches));
        progressDialog.setCommand(command);
        progressDialog.setTargetFragment(getFragment(), RequestCode.PROGRESS.id());
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state.
        manager.beginTransaction().add(progressDialog, TAG_SAVE_ATTACHES_PROGRESS_DIALOG).commitAllowingStateLoss();
    }

    private void showAttachesDownloadProgressDialogForText(CharSequence message, CancellableCommand command, FragmentManager manager) {
        showAttachesDownloadProgressDialog(message.toString(), command, manager);
    }

    private void dismissProgressDialog(T fragment) {
        LoadingProgressDialog progressDialog = findProgressDialog(fragment, TAG_SAVE_ATTACHES_PROGRESS_DIALOG);
        // Only a dialog that is present and still showing is dismissed; a missing one is ignored.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismissAllowingStateLoss();
        }
    }

    private LoadingProgressDialog findProgressDialog(T fragment, String tag) {
        // Returns null when no fragment with this tag is in the manager.
        return (LoadingProgressDialog) fragment.getFragmentManager().findFragmentByTag(tag);
    }

    private void showLoadError(FragmentActivity activity) {
        SnackbarFactory.from(activity).builder().message(R.string.error_loading_all_files).show();
    }

    @Override
    public void onAttach(T fragment) {
        LOG.d("onAttach");
        AbstractSaveAttachesEvent.LOG.d("mProgressHandler" + mProgressHandler);
        // The parent is attached first, then the progress handler, then the dialog's target.
        super.onAttach(fragment);
        mProgressHandler.onAttach(fragment);
        attachProgressDialog(fragment);
    }

    @Override
    public void onDetach() {
        LOG.d("onDetach");
        AbstractSaveAttachesEvent.LOG.d("mProgressHandler" + mProgressHandler);
        T fragment = getFragment();
        // With no fragment attached there is no manager to search, so the dialog is left
        // untouched.
        if (fragment != null) {
            detachProgressDialog(fragment);
        }
        super.onDetach();
        mProgressHandler.onDetach();
    }

    private void attachProgressDialog(T fragment) {
        LoadingProgressDialog loadingDialog = findProgressDialog(fragment, AbstractSaveAttachesEvent.TAG_SAVE_ATTACHES_PROGRESS_DIALOG);
        if (loadingDialog != null) {
            loadingDialog.setTargetFragment(fragment, RequestCode.PROGRESS.id());
        }
    }

    private void detachProgressDialog(T fragment) {
        LoadingProgressDialog loadingDialog = findProgressDialog(fragment, TAG_SAVE_ATTACHES_PROGRESS_DIALOG);
        if (loadingDialog != null) {
            // Clearing the target with the UNKNOWN code keeps the dialog from pointing at the
            // detached fragment.
            loadingDialog.setTargetFragment(null, RequestCode.UNKNOWN.id());
        }
    }

    public abstract void onSuccessComplete(T fragment, Command command, String dirForSaving);

    /**
     * By default this shows a snackbar, and only while the fragment still has an activity.
     */
    public void onErrorComplete(T fragment, Command command, String dirForSaving) {
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            showLoadError(activity);
        }
    }
}
