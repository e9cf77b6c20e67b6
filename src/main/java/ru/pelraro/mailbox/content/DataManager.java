/*
 * Declares the contract through which callers reach accounts, folders, messages, filters, pins,
 * avatars and sync. Getters hand out the mail, thread and meta-thread managers and several
 * EntityManager loaders. Most operations return void and take a CommandCompleteListener, so their
 * outcome reaches the caller only through that listener. Many also take an AccessCallBackHolder
 * and declare AccessibilityException, which the caller must handle at call time in addition to the
 * later listener result. A few return a CancellableCommand or CommandFuture, and listener
 * registration comes in add/remove pairs backed by the nested callback interfaces.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.Collection;
import java.util.List;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.fragments.mailbox.GetMessageCompletedListener;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.fragments.settings.pin.PinStorage;
import ru.pelraro.helpers.HelpersApi;
import ru.pelraro.mailbox.FolderLoginCommand2;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.arbiter.ObservableCallbackAdapter;
import ru.pelraro.mailbox.cmd.CancellableCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.UndoCommandHolder;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.AttachmentsDownloadCommand;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEditor;

public interface DataManager {

    /**
     * Two failure paths exist: AccessibilityException is thrown from this call itself, while the
     * login outcome arrives later through listener.
     */
    void loginInFolder(AccessCallBackHolder callBackHolder, MailboxContext context, FolderLoginCommand2 loginInProgressFolder, CommandCompleteListener listener) throws AccessibilityException;

    /**
     * Pairs with removeAccountsChangeListener, just as the context-changed and folder-not-exists
     * listeners have their own add/remove pairs.
     */
    void addAccountsChangeListener(AccountsChangeListener listener);

    void removeAccountsChangeListener(AccountsChangeListener listener);

    MailManager getMailManager();

    ThreadManager getThreadManager();

    MetaThreadManager getMetaThreadManager();

    /**
     * Plain boolean check; awaitInitialized, addInitializedListener and addInitializedObserver
     * expose the same readiness as a return value, a Runnable and an ObservableCallbackAdapter.
     */
    boolean isInitialized();

    /**
     * Nothing is returned, so whether queueing succeeded is known only once listener receives the
     * completed Command.
     */
    void addMessageToQueueForSending(final SendMessagePersistParamsImpl persistParams, CommandCompleteListener listener);

    /**
     * Takes both the id of the entry to drop and the new params, so removal and re-queueing are
     * requested in one call with a single listener.
     */
    void deleteAndAddMessageToQueueForSending(final long id, final SendMessagePersistParamsImpl persistParams, CommandCompleteListener listener);

    /**
     * The params are not returned; the caller reads them from the Command handed to listener on
     * completion.
     */
    void getSendMessagePersistParams(final long id, CommandCompleteListener listener);

    <T> void lockSyncUntil(LockSyncUntil<T> operation);

    /**
     * Pin saving and checking both answer through listener; getPinStorage gives direct access to
     * the storage object instead.
     */
    void savePin(PinCode pin, CommandCompleteListener listener);

    void checkPin(PinCode pin, CommandCompleteListener listener);

    void refreshUserData(MailboxContext context, CommandCompleteListener listener);

    /**
     * Unlike refreshUserData, it needs no MailboxContext or listener and returns a CommandFuture
     * whose CommandStatus the caller can wait on or inspect.
     */
    CommandFuture<CommandStatus<?>> refreshUserDataWithoutAuth();

    void refreshFolders();

    /**
     * Parameters follow the shape of Android's ContentResolver.requestSync(Account, String,
     * Bundle).
     */
    void requestSync(Account account, String authority, Bundle extras);

    void requestSettingsSync();

    void requestUrgentSync(String authority);

    EntityManager<MailMessage, MailboxSearch> getSearchLoader();

    void refreshAttachLinks(final AccessCallBackHolder callBackHolder, final MailMessageContent mailMessageContent,
                            CommandCompleteListener listener) throws AccessibilityException;

    /**
     * Returns a CancellableCommand so the download can be stopped; intermediate progress goes to
     * attachesCallback as LoadAttachesCallback data, the final outcome to listener.
     */
    CancellableCommand loadAttaches(AccessCallBackHolder callBackHolder,
                                    Collection<AttachInformation> attaches,
                                    String from,
                                    String messageId,
                                    String dirForSaving,
                                    ProgressObserver<AttachmentsDownloadCommand.LoadAttachesCallback> attachesCallback,
                                    CommandCompleteListener listener) throws AccessibilityException;

    void saveAttachmentToCloud(AccessCallBackHolder callBackHolder,
                               CommandCompleteListener listener,
                               Collection<Attach> attach) throws AccessibilityException;

    Application getApplicationContext();

    EntityManager<MailMessage, String> getThreadMessagesLoader();

    EntityManager<MailMessage, Long> getMessagesLoader();

    EntityManager<MailThreadRepresentation, Long> getThreadsLoader();

    /**
     * LogoutLastAccountListener.onLogout receives the MailboxProfile that was logged out.
     */
    void requestLogout(final LogoutLastAccountListener listener);

    void deleteProfile(MailboxProfile profile, LogoutLastAccountListener listener);

    void addContextChangedListener(ContextChangedListener contextChangedListener);

    void removeContextChangedListener(ContextChangedListener contextChangedListener);

    /**
     * The annotation only silences an unused-member warning and has no effect at run time.
     */
    @SuppressWarnings("unused")
    void addOnFolderNotExistsListener(OnFolderNotExistsListener listener);

    void removeOnFolderNotExistsListener(OnFolderNotExistsListener listener);

    void requestLogoutAll();

    /**
     * The returned CancellableCommand lets the caller abort the reply work; the result still comes
     * through listener.
     */
    CancellableCommand replyMailMessage(
            AccessCallBackHolder accessCallBackHolder,
            final String accountName,
            final String messageId,
            final String bodyPrefix,
            CommandCompleteListener listener) throws AccessibilityException;

    UndoCommandHolder getUndoController();

    void checkEmailInSystemAddressBook(String address, CommandCompleteListener listener);

    /**
     * mailIds is varargs, so one call can carry any number of ids, including none; progress data
     * goes to progressObserver, the outcome to listener.
     */
    void checkMailsSenderInAddressbook(AccessCallBackHolder callBackHolder, CommandCompleteListener listener,
                                       ProgressObserver<GetEmailsInAddressbookCmd.ProgressData> progressObserver,
                                       String... mailIds) throws AccessibilityException;

    void checkThreadsSenderInAddressbook(AccessCallBackHolder callBackHolder, CommandCompleteListener listener,
                                         ProgressObserver<GetEmailsInAddressbookCmd.ProgressData> progressObserver, String... threadsIds) throws AccessibilityException;

    void getContacts(AccessCallBackHolder callBackHolder, CommandCompleteListener listener) throws AccessibilityException;

    void getContactsWithPhones(AccessCallBackHolder callBackHolder, CommandCompleteListener listener) throws AccessibilityException;

    /**
     * Reads the same current-folder state that setFolderId writes.
     */
    long getCurrentFolderId();

    void setFolderId(long folderId);

    /**
     * Returns the folder directly and declares no AccessibilityException, unlike getAllFolders and
     * getRealFolders.
     */
    MailBoxFolder getFolder(AccessCallBackHolder callBackHolder, long folderId);

    /**
     * Same lookup with an explicit profile instead of the implicit one.
     */
    MailBoxFolder getFolder(AccessCallBackHolder callBackHolder, long folderId, MailboxProfile profile);

    List<MailBoxFolder> getAllFolders(AccessCallBackHolder callBackHolder) throws AccessibilityException;

    List<MailBoxFolder> getRealFolders(AccessCallBackHolder callBackHolder) throws AccessibilityException;

    <P> boolean isFeatureSupported(String login, MailFeature<P> feature, P... params);

    <P> boolean isFeatureSupported(MailFeature<P> feature, P... params);

    /**
     * Folder create, update, clean and delete all share one shape: holder, target, listener, and a
     * checked AccessibilityException.
     */
    void cleanFolder(AccessCallBackHolder callBackHolder, long folderId, CommandCompleteListener listener) throws AccessibilityException;

    void createFolder(AccessCallBackHolder callBackHolder, MailBoxFolder folder, CommandCompleteListener listener) throws AccessibilityException;

    void updateFolder(AccessCallBackHolder callBackHolder, MailBoxFolder folder, CommandCompleteListener listener) throws AccessibilityException;

    void deleteFolder(AccessCallBackHolder callBackHolder, MailBoxFolder folder, CommandCompleteListener listener) throws AccessibilityException;

    void deleteAccount(AccessCallBackHolder callBackHolder, String login, CommandCompleteListener listener) throws AccessibilityException;

    /**
     * Confirmation calls take a token and a code on top of the account name, while the matching
     * call-for variants take only the token.
     */
    void deleteAccountConfirm(AccessCallBackHolder callBackHolder, String accountName, String token, String code, CommandCompleteListener listener) throws AccessibilityException;

    void changeName(String login, AccessCallBackHolder callBackHolder, String firstName, String lastName, CommandCompleteListener listener) throws AccessibilityException;

    void setDenyPersonalDataProcessing(AccessCallBackHolder callBackHolder, String login, boolean isDeny, CommandCompleteListener listener) throws AccessibilityException;

    void getSearchSuggestion(AccessCallBackHolder callBackHolder, CommandCompleteListener listener) throws AccessibilityException;

    void checkPhone(AccessCallBackHolder callBackHolder, String email, CommandCompleteListener listener) throws AccessibilityException;

    void checkPhoneConfirm(AccessCallBackHolder callBackHolder, String accountName, String token, String code, CommandCompleteListener listener) throws AccessibilityException;

    void callForCheckPhone(AccessCallBackHolder callBackHolder, String accountName, String token, CommandCompleteListener listener) throws AccessibilityException;

    void changePhone(AccessCallBackHolder callBackHolder, String accountName, String token, String phone, CommandCompleteListener listener) throws AccessibilityException;

    void changePhoneConfirm(AccessCallBackHolder callBackHolder, String accountName, String token, String code, CommandCompleteListener listener) throws AccessibilityException;

    void callForChangePhone(AccessCallBackHolder callBackHolder, String accountName, String token, String newPhone, CommandCompleteListener listener) throws AccessibilityException;

    void callForDeleteAccount(AccessCallBackHolder callBackHolder, String accountName, String token, CommandCompleteListener listener) throws AccessibilityException;

    /**
     * The Command passed as fmResolver is handed in by the caller; the returned CancellableCommand
     * allows aborting.
     */
    CancellableCommand shareApp(AccessCallBackHolder callBackHolder, Command fmResolver, CommandCompleteListener listener) throws AccessibilityException;

    /**
     * Needs no AccessCallBackHolder and declares no checked exception.
     */
    void terminateSession(String accountName, CommandCompleteListener listener);

    boolean awaitInitialized();

    void addInitializedListener(Runnable listener);

    void addInitializedObserver(ObservableCallbackAdapter<Object> listener);

    /**
     * Checks against the given FilterParameters without a login or holder.
     */
    void checkFilterExisting(FilterParameters filterParams, CommandCompleteListener listener);

    void refreshFilters(AccessCallBackHolder callBackHolder, String login, CommandCompleteListener listener) throws AccessibilityException;

    void createFilter(final String login,
                      final AccessCallBackHolder callBackHolder,
                      final FilterParameters filterParameters, final CommandCompleteListener listener) throws AccessibilityException;

    /**
     * initialFilterId identifies which existing filter filterParams replaces.
     */
    void updateFilter(String login, AccessCallBackHolder callBackHolder, FilterParameters filterParams, String initialFilterId, CommandCompleteListener listener) throws AccessibilityException;

    /**
     * filterId is varargs, so several filters of one login can be deleted in one request.
     */
    void deleteFilter(AccessCallBackHolder callBackHolder, CommandCompleteListener listener, String login, String... filterId) throws AccessibilityException;

    AdsManager getAdsManager();

    PushFilterEditor getPushFilterEditor();

    /**
     * Identifies the account by email and needs an AccessCallBackHolder; upload progress is
     * reported as ChangeAvatarCommand.Progress.
     */
    CancellableCommand startSendingAvatarImage(final String email,
                                     final AccessCallBackHolder callBackHolder,
                                     final String imageLocalFile,
                                     final ProgressObserver<ChangeAvatarCommand.Progress> progressObserver,
                                     final CommandCompleteListener listener) throws AccessibilityException;

    /**
     * Variant that takes a MailboxContext and declares no AccessibilityException; it still returns
     * a CancellableCommand for aborting the upload.
     */
    CancellableCommand addAvatar(final MailboxContext context,
                                     final String imageLocalFile,
                                     final ProgressObserver<ChangeAvatarCommand.Progress> progressObserver,
                                     final CommandCompleteListener listener);

    /**
     * getAccount and getAccountFromDB share a signature; the second's name marks the database as
     * its source.
     */
    MailboxProfile getAccount(String login);

    MailboxProfile getAccountFromDB(String login);

    void setAccount(MailboxProfile profile);

    List<Filter> getFilters(String login);

    MailboxContext getMailboxContext();

    /**
     * The login of the account in use.
     */
    String getActiveLogin();

    void saveRecentSearch(RecentMailboxSearch recentMailboxSearch);

    MailThread getThread(AccessCallBackHolder callBackHolder, String id);

    void persistAttachMoney(AttachMoney attachMoney, String login);

    void cancelMoneyTransaction(String transactionId, CommandCompleteListener listener);

    /**
     * Unlike setAccount, this declares AuthAccess.AuthAccessException, so callers must handle an
     * authorization failure.
     */
    void setAccountOrThrow(MailboxProfile profile) throws AuthAccess.AuthAccessException;

    List<MailboxProfile> getAccounts();

    List<MailboxProfile> getAccountsFromDB();

    /**
     * contentTypes is varargs selecting which SelectMailContent.ContentType parts to load;
     * requestInitiator is passed along with the request.
     */
    void getMailMessage(AccessCallBackHolder accessCallBackHolder,
                        String messageId, CommandCompleteListener commandCompleteListener,
                        RequestInitiator requestInitiator, SelectMailContent.ContentType... contentTypes) throws AccessibilityException;

    /**
     * Same request keyed by a HeaderInfo instead of a message id string.
     */
    void getMailMessage(AccessCallBackHolder accessCallBackHolder, MailViewFragment.HeaderInfo headerInfo, CommandCompleteListener commandCompleteListener,
                        RequestInitiator requestInitiator, SelectMailContent.ContentType... contentTypes) throws AccessibilityException;

    /**
     * Overload that reports through a GetMessageCompletedListener instead of a
     * CommandCompleteListener.
     */
    void getMailMessage(AccessCallBackHolder accessCallBackHolder, MailViewFragment.HeaderInfo headerInfo, GetMessageCompletedListener commandCompleteListener, RequestInitiator requestInitiator, SelectMailContent.ContentType... contentTypes) throws AccessibilityException;

    /**
     * Outcome is reported through MetaThreadsOptionChangeListener, while setThreadsEnable uses
     * HelpersApi.UpdateCallback.
     */
    void setMetaThreadsEnabled(boolean enabled, String login, MetaThreadsOptionChangeListener metaThreadsOptionChangeListener);

    void setThreadsEnable(String login, boolean enable, HelpersApi.UpdateCallback listener);

    PinStorage getPinStorage();

    void folderNotExists();

    /**
     * Supplies the operation handed to lockSyncUntil; T ties the CommandFuture's result type to
     * the call.
     */
    interface LockSyncUntil<T> {
        CommandFuture<T> lockUntil();
    }

    /**
     * Callback for folderNotExists, registered through addOnFolderNotExistsListener.
     */
    interface OnFolderNotExistsListener {
        void onFolderNotExists();
    }

    /**
     * Receives the new MailboxContext whenever the context changes.
     */
    interface ContextChangedListener {
        void onContextChanged(MailboxContext mailboxContext);
    }

    interface LogoutLastAccountListener {
        void onLogout(MailboxProfile account);
    }

    /**
     * Checked exception carrying only a folder id, with no message or cause; handlers read the id
     * through getFolderId.
     */
    class FolderAuthException extends Exception {

        /**
         * A fixed serialVersionUID keeps serialized instances readable as long as the field layout
         * stays the same.
         */
        private static final long serialVersionUID = -8668578176118596940L;
        private final long folderId;

        public FolderAuthException(long folderId) {
            this.folderId = folderId;
        }

        public long getFolderId() {
            return folderId;
        }
    }

    /**
     * onStateChanged receives the new boolean state, while onUpdateOptionFailed carries no detail
     * about the failure.
     */
    interface MetaThreadsOptionChangeListener {
        void onStateChanged(boolean newState);

        void onUpdateOptionFailed();
    }

    /**
     * Both callbacks are annotated to receive a non-null profile.
     */
    interface AccountsChangeListener {
        void onAccountLoggedIn(@NonNull MailboxProfile profile);

        void onAccountLoggedOut(@NonNull MailboxProfile profile);
    }
}
