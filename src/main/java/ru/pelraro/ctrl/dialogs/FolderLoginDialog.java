/*
 * Builds a password field in an alert whose positive button is taken over in onShow, so a refused
 * password leaves it open. onConfirm builds a FolderLoginCommand2 from the folder id and the typed
 * text and hands it to the data manager with a listener that calls onLoginComplete; mInProgress
 * blocks a second request until that callback or a refused start. On success the login is stored
 * for the account's profile, then the dialog is dismissed and the hosting activity notified. The
 * folder is rebuilt from the arguments whenever it is needed.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.my.mail.R;

import ru.pelraro.mailbox.FolderLoginCommand2;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.server.ServerStatusChecker;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.FolderLoginCallbacks;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks for the password of a password-protected folder that an action was refused for, and sends
 * it to the server (DataManager.loginInFolder). A refused password shows the request's error on
 * the field and the dialog stays; an accepted one unlocks the folder for the account and the
 * screen runs the refused actions again (FolderLoginCallbacks.onFolderLoginCompleted); cancelling
 * tells the screen the login was cancelled.
 */
@LogConfig(logLevel = Level.D, logTag = "FolderLoginDialog")
public class FolderLoginDialog extends DialogFragment {

    public static final String TAG = "folder_login_dialog";
    private static final Log LOG = Log.getLog(FolderLoginDialog.class);

    /**
     * Recreated in each onCreateDialog; onLoginComplete checks it for null before showing an
     * error.
     */
    private EditText mPassword;
    /**
     * True from the request's start until its completion or its refused start; it is not saved
     * with the instance state, so a recreated dialog starts out false.
     */
    private boolean mInProgress;

    public static FolderLoginDialog newInstance(MailBoxFolder folder) {
        FolderLoginDialog dialog = new FolderLoginDialog();
        Bundle args = new Bundle();
        args.putLong("arg_folder_id", folder.getId());
        args.putString("arg_folder_name", folder.getName());
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mPassword = new EditText(getActivity());
        mPassword.setId(R.id.password);
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPassword.setSingleLine();
        // Null positive listener: the real one is set in onShow, because a builder listener would
        // close the dialog on every click.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getFolder().getName())
                .setView(mPassword)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        notifyCancelled();
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onConfirm();
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Back, a tap outside and the negative button all reach notifyCancelled, so the activity hears
     * of a cancel either way.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyCancelled();
    }

    private void notifyCancelled() {
        // Only an activity implementing FolderLoginCallbacks is told; any other host gets no
        // callback.
        if (getActivity() instanceof FolderLoginCallbacks) {
            ((FolderLoginCallbacks) getActivity()).onFolderLoginCancelled(getFolder());
        }
    }

    private MailBoxFolder getFolder() {
        // Built from the name and id that newInstance stored, so the folder is the same after
        // recreation.
        return new MailBoxFolder(getArguments().getString("arg_folder_name"), getArguments().getLong("arg_folder_id"));
    }

    private void onConfirm() {
        if (mInProgress) {
            return;
        }
        // The password is taken exactly as typed, without trimming.
        final FolderLoginCommand2 login = new FolderLoginCommand2(getFolder().getId(), mPassword.getText().toString());
        final CommonDataManager dataManager = CommonDataManager.from(getActivity());
        final MailboxContext mailboxContext = dataManager.getMailboxContext();
        try {
            mInProgress = true;
            // No access holder is given; the listener keeps the context and command, so the
            // success path can store that very command.
            dataManager.loginInFolder(null, mailboxContext, login, new CommandCompleteListener() {
                @Override
                public void onCommandComplete(Command command) {
                    onLoginComplete(mailboxContext, login, command);
                }
            });
        } catch (AccessibilityException e) {
            // The flag is reset when the request cannot start, so OK can be pressed again; the
            // user sees no message, only the log gets the warning.
            mInProgress = false;
            LOG.w("folder login refused", e);
        }
    }

    private void onLoginComplete(MailboxContext mailboxContext, FolderLoginCommand2 login, Command command) {
        mInProgress = false;
        // On success the command is stored under its folder id for the profile before the activity
        // is told, so the login is in place when the activity reruns its actions.
        if (ServerStatusChecker.statusOK(command.getResult())) {
            new BaseMailboxContext(mailboxContext.getProfile()).putFolderLogin(login.getFolderId(), login);
            dismissAllowingStateLoss();
            if (getActivity() instanceof FolderLoginCallbacks) {
                ((FolderLoginCallbacks) getActivity()).onFolderLoginCompleted();
            }
        } else if (mPassword != null) {
            mPassword.setError(login.getError() != null ? login.getError()
                    : getActivity() == null ? null : getActivity().getString(R.string.mailbox_folder_password_error));
        }
    }
}
