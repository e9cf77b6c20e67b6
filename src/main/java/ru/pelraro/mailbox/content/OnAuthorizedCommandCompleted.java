/*
 * Reacts to a finished command by inspecting its authorization status and its result, and turns
 * failures into account, folder and callback updates. onCommandComplete first checks the status of
 * commands that carry one and picks at most one of three branches, in this priority order: login
 * failure, folder access denial, then a request to move the account to IMAP. It then checks the
 * result separately, so a folder-missing result is handled even after one of those branches ran.
 * Login and folder-access failures set a flag that subclasses read through isFailed, together with
 * the login of the profile given at construction.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.AuthFailureInfo;
import ru.pelraro.mailbox.content.impl.AuthorizationAwareCommand;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "OnAuthorizedCommandCompleted")
public class OnAuthorizedCommandCompleted implements CommandCompleteListener {
    private static final Log LOG = Log.getLog(OnAuthorizedCommandCompleted.class);
    private boolean mIsFailed;
    private final AccessCallBackHolder mAccessCallBackHolder;
    private final MailboxProfile mProfile;
    private final CommonDataManager mDataManager;

    public OnAuthorizedCommandCompleted(AccessCallBackHolder accessCallbackHolder, MailboxProfile profile, CommonDataManager dataManager) {
        mAccessCallBackHolder = accessCallbackHolder;
        mProfile = profile;
        mDataManager = dataManager;
    }

    @Override
    public void onCommandComplete(Command command) {
        // Only commands that expose an authorization status take part in the status branches; any
        // other command still reaches the result check below.
        if (command instanceof AuthorizationAwareCommand) {
            CommandStatus authStatus = ((AuthorizationAwareCommand) command).getAuthorizationStatus();
            if (isAuthFail(authStatus)) {
                handleAuthFail(command);
            } else if (isFolderAccessFail(authStatus)) {
                // The denied folder's id travels in the status data as a Long and is unboxed for
                // the folder lookup.
                handleFolderAccessFail(command, (Long) authStatus.getData());
            } else if (needChangeTransportToImap(authStatus)) {
                handleSwitchTransport(MailboxProfile.TransportType.IMAP);
            }
        }

        // Checked independently of the status chain, so one call can produce both a status
        // reaction and a folder-missing reaction.
        Object commandResult = command.getResult();
        if (isFolderNotExistsError(commandResult)) {
            handleFolderNotExist((MailCommandStatus.ERROR_FOLDER_NOT_EXIST) commandResult);
        }
    }

    private void handleFolderNotExist(MailCommandStatus.ERROR_FOLDER_NOT_EXIST commandResult) {
        MailboxContext mailboxContext = mDataManager.getMailboxContext();
        MailboxProfile activeProfile = mailboxContext.getProfile();

        // The callback fires only while the active account in the mailbox context has the same
        // login as this listener's profile; results of commands for any other account are logged
        // and dropped.
        if (activeProfile != null && mProfile.getLogin().equals(activeProfile.getLogin()) && mAccessCallBackHolder != null) {
            LOG.d("Folder not exist fail will be handled by " + mAccessCallBackHolder);
            mAccessCallBackHolder.onCannotResolveFolder(commandResult.getData());
        } else {
            LOG.w("No access callback holder. Cannot process folder load fail.");
        }
    }

    private boolean isFolderNotExistsError(Object result) {
        return result instanceof MailCommandStatus.ERROR_FOLDER_NOT_EXIST;
    }

    private void handleSwitchTransport(MailboxProfile.TransportType imap) {
        // Builds a profile with the new transport from the profile given at construction and
        // stores it as the account in the data manager.
        MailboxProfile newProfile = mProfile.switchTransport(imap);
        mDataManager.setAccount(newProfile);
    }

    private void handleAuthFail(Command command) {
        // The profile reported here can differ from mProfile when the failure info names another
        // known login.
        MailboxProfile relatedProfile = extractFailedProfile(command);
        MailboxContext mailboxContext = mDataManager.getMailboxContext();
        MailboxProfile activeProfile = mailboxContext.getProfile();
        // Folder logins are cleared only when the failed account is the one currently active in
        // the mailbox context.
        if (activeProfile != null && relatedProfile.getLogin().equals(activeProfile.getLogin())) {
            mailboxContext.clearFolderLogins();
        }
        if (mAccessCallBackHolder != null) {
            LOG.d("NO_AUTH mAccessCallbackHolder = " + mAccessCallBackHolder);
            mAccessCallBackHolder.onAuthAccessDenied(relatedProfile);
        } else {
            LOG.w("No access callback holder. Cannot process auth fail.");
        }
        // Set whether or not a callback holder exists, so isFailed reports the failure either way.
        mIsFailed = true;
    }

    private MailboxProfile extractFailedProfile(Command command) {
        // Falls back to the constructor's profile when the status carries no failure info, no
        // login, or a login the data manager does not know; AUTH_CANCELLED and ERROR_INVALID_LOGIN
        // supply no info here, so they always resolve to mProfile.
        MailboxProfile affectedProfile = mProfile;
        if (command instanceof AuthorizationAwareCommand) {
            CommandStatus authStatus = ((AuthorizationAwareCommand) command).getAuthorizationStatus();
            AuthFailureInfo authFailureInfo = null;
            if (authStatus instanceof CommandStatus.NO_AUTH) {
                authFailureInfo = ((CommandStatus.NO_AUTH) authStatus).getAuthFailureInfo();
            } else if (authStatus instanceof CommandStatus.BAD_SESSION) {
                authFailureInfo = ((CommandStatus.BAD_SESSION) authStatus).getAuthFailureInfo();
            }
            if (authFailureInfo != null && authFailureInfo.getLogin() != null) {
                MailboxProfile profile = mDataManager.getAccount(authFailureInfo.getLogin());
                if (profile != null) {
                    affectedProfile = profile;
                }
            }
        }
        return affectedProfile;
    }

    private void handleFolderAccessFail(Command command, long folderId) {
        LOG.d("FOLDER_ACCESS_DENIED for folder id = " + folderId);
        if (mDataManager != null) {
            // Looks the folder up by id alone, passing null as the first argument; when nothing is
            // found, no flag is set and no callback fires.
            MailBoxFolder folder = mDataManager.getFolder(null, folderId);
            if (folder != null) {
                // The access type is set to 1 before the holder is told, so the holder receives
                // the already updated folder.
                folder.setAccessType(1);
                if (mAccessCallBackHolder != null) {
                    mAccessCallBackHolder.onFolderAccessDenied(folder);
                }
                mIsFailed = true;
            }
        }
    }

    protected boolean isFailed() {
        return mIsFailed;
    }

    protected String getLogin() {
        return mProfile.getLogin();
    }

    /**
     * Any of these three statuses counts as a login failure and takes precedence over the folder
     * and transport checks in onCommandComplete.
     */
    private boolean isAuthFail(CommandStatus authStatus) {
        return authStatus instanceof CommandStatus.NO_AUTH || authStatus instanceof CommandStatus.AUTH_CANCELLED || authStatus instanceof CommandStatus.ERROR_INVALID_LOGIN;
    }

    private boolean isFolderAccessFail(CommandStatus authStatus) {
        return authStatus instanceof CommandStatus.FOLDER_ACCESS_DENIED;
    }

    private boolean needChangeTransportToImap(CommandStatus authStatus) {
        return authStatus instanceof MailCommandStatus.SWITCH_TO_IMAP;
    }
}
