/*
 * Implements the mailbox data manager on top of CommonDataManager. Most public operations follow
 * the same path: they check access, build one command or a group of commands bound to a
 * MailboxContext, and pass it to submitRequest. The listener handed to submitRequest usually
 * routes through OnAuthorizedCommandCompleted before reaching the caller's listener. Folder reads
 * come from the folder cache plus three virtual folders held in memory, and a cache miss or a
 * stale list starts a background FolderSyncCommand. Opening a message runs the content request and
 * two banner requests side by side, and MessageContentReadyNotifier joins their results. Logout
 * first cancels requests and stops the RequestArbiter, cleans profile state on the main thread,
 * and then, once the arbiter resumes, runs the database and cache removal commands followed by a
 * database shrink.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.AppComponent;
import ru.pelraro.ImageLoader;
import ru.pelraro.MailApplication;
import ru.pelraro.SendMessageProgressRelay;
import ru.pelraro.SyncCommandBuilder;
import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.ctrl.AppWidgetHelper;
import ru.pelraro.fragments.mailbox.AddressBookFragment;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.fragments.mailbox.GetMessageCompletedListener;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.fragments.settings.pin.PinStorage;
import ru.pelraro.helpers.HelperCondition;
import ru.pelraro.helpers.HelperType;
import ru.pelraro.helpers.HelpersApi;
import ru.pelraro.helpers.HelpersRepository;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailapp.service.sendmessage.NotificationType;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.FolderLoginCommand2;
import ru.pelraro.mailbox.arbiter.ObservableCallbackAdapter;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.RemoveFolderMailItems;
import ru.pelraro.mailbox.cmd.SaveRecentSearchCmd;
import ru.pelraro.mailbox.cmd.CheckPinCmd;
import ru.pelraro.mailbox.cmd.ClearFilesCmd;
import ru.pelraro.mailbox.cmd.LogoutRetryCmd;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteCallback;
import ru.pelraro.mailbox.cmd.ClearCacheCmd;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.FilterSyncCommand;
import ru.pelraro.mailbox.cmd.FolderLoginSyncCommand;
import ru.pelraro.mailbox.cmd.FolderSyncCommand;
import ru.pelraro.mailbox.cmd.GetContactsCommand;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.DatabaseShrinkCmd;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.database.BannersAdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.ClearUserProfileDataCommand;
import ru.pelraro.mailbox.cmd.database.DeleteProfileCommand;
import ru.pelraro.mailbox.cmd.database.InsertAttachMoneyCmd;
import ru.pelraro.mailbox.cmd.database.InsertUserProfileDataCommand;
import ru.pelraro.mailbox.cmd.database.LoadAccountsInMailCacheCmd;
import ru.pelraro.mailbox.cmd.database.LoadThread;
import ru.pelraro.mailbox.cmd.database.SelectBannersContent;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.database.UpdateAttachMoney;
import ru.pelraro.mailbox.cmd.database.UpdateAttachMoneyInternalState;
import ru.pelraro.mailbox.cmd.database.SerialExecutionCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseBatchCommand;
import ru.pelraro.mailbox.cmd.database.RemoveAccountDataFromCacheCommand;
import ru.pelraro.mailbox.cmd.UserDataCmd;
import ru.pelraro.mailbox.cmd.ReplyMailCmd;
import ru.pelraro.mailbox.cmd.SavePinCmd;
import ru.pelraro.mailbox.cmd.UpdatePushPollingCmd;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.SearchSuggestionCmd;
import ru.pelraro.mailbox.cmd.SingleCommandCallback;
import ru.pelraro.mailbox.cmd.RequestArbiterStopCmd;
import ru.pelraro.mailbox.cmd.SyncLockCommand;
import ru.pelraro.mailbox.cmd.UndoCommandHolder;
import ru.pelraro.mailbox.cmd.UpdateFilterCommandWrapper;
import ru.pelraro.mailbox.cmd.MailCheckUserEditCommand;
import ru.pelraro.mailbox.cmd.metathreads.SetMetaThreadsEnabledCmd;
import ru.pelraro.mailbox.cmd.metathreads.SyncLocalMetaThreadOptionCommand;
import ru.pelraro.mailbox.cmd.CancellableCommand;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteSendMessageParamsCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SelectSendMessagePersistParamsById;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageCmd;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.AttachLinkLoadCommand;
import ru.pelraro.mailbox.cmd.server.AttachmentsDownloadCommand;
import ru.pelraro.mailbox.cmd.server.AvatarUpdateCmd;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.ChangePhoneCommand;
import ru.pelraro.mailbox.cmd.server.ChangePhoneConfirmCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.CreateFolder;
import ru.pelraro.mailbox.cmd.server.DeleteAccountCommand;
import ru.pelraro.mailbox.cmd.server.DeleteAccountConfirmCommand;
import ru.pelraro.mailbox.cmd.server.DeleteFilter;
import ru.pelraro.mailbox.cmd.server.DeleteFolder;
import ru.pelraro.mailbox.cmd.server.GetUserVerifiedPhoneOperator;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SaveAttachmentsToCloudCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.cmd.server.TerminateSessionsCommand;
import ru.pelraro.mailbox.cmd.server.TokensSendCommand;
import ru.pelraro.mailbox.cmd.server.UpdateFolder;
import ru.pelraro.mailbox.cmd.server.UserEditCmd;
import ru.pelraro.mailbox.cmd.server.UserEditCommand;
import ru.pelraro.mailbox.cmd.server.RefreshUserDataCmd;
import ru.pelraro.mailbox.cmd.server.AccountLogoutCommand;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CheckPhoneCmd;
import ru.pelraro.mailbox.cmd.server.CheckPhoneConfirmCmd;
import ru.pelraro.mailbox.cmd.server.SyncCmd;
import ru.pelraro.mailbox.cmd.AvatarUploadCommand;
import ru.pelraro.mailbox.cmd.ContactCheckCommand;
import ru.pelraro.mailbox.cmd.FilterExistenceCommand;
import ru.pelraro.mailbox.cmd.AttachLinkUpdateCommand;
import ru.pelraro.mailbox.cmd.CreateFilterCmd;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailManager;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MetaThreadManager;
import ru.pelraro.mailbox.content.OnAuthorizedCommandCompleted;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.RecentMailboxSearch;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.SendMessageProgressDetachableStatus;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.ThreadManager;
import ru.pelraro.mailbox.content.cache.FiltersCache;
import ru.pelraro.mailbox.content.cache.FoldersCache;
import ru.pelraro.mailbox.content.update.TransferImpl;
import ru.pelraro.sync.SyncCancelledTransactionsJob;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ClearNotificationParams;
import ru.pelraro.util.push.NotificationChannelsCompat;
import ru.pelraro.util.push.NotificationHandler;
import ru.pelraro.util.scheduling.JobParams;
import ru.pelraro.util.scheduling.JobScheduler2;
import ru.pelraro.utils.Locator;

/**
 * Holds per-instance state shared by every operation: the virtual folder map, two listener sets,
 * the pin storage, the undo holder, and the managers and loaders that receive this instance. Java
 * runs the field initializers that pass this before the constructor body. So when those managers
 * and loaders are built, the virtual folders, the pin storage, the reload strategy and the
 * meta-thread manager are not yet assigned.
 */
@LogConfig(logLevel = Level.D, logTag = "DefaultDataManagerImpl")
public class DefaultDataManagerImpl extends CommonDataManager {

    private static final Log LOG = Log.getLog(DefaultDataManagerImpl.class);

    /**
     * Keyed by virtual folder id and filled once by initVirtualFolders. Being a LinkedHashMap, it
     * keeps insertion order, so getAllFolders appends unread, flagged and with-attachments in that
     * order after the real folders. getFolder checks this map before any cache, so a virtual id
     * never reaches the folder cache and never triggers a folder load.
     */
    private Map<Long, MailBoxFolder> virtualFolders = new LinkedHashMap<>();
    /**
     * Both sets are HashSets, so notification order is unspecified and adding the same listener
     * twice keeps a single entry. The notify methods iterate the sets directly, so a listener must
     * not add or remove listeners from inside its own callback.
     */
    private final Set<AccountsChangeListener> mAccountChangedListener = new HashSet<>();
    private final Set<OnFolderNotExistsListener> mOnFolderNotExistsListener = new HashSet<>();
    /**
     * Created in the constructor from the application. Returned by getPinStorage and passed to
     * CheckPinCmd and SavePinCmd, so pin checks and pin saves use this one storage.
     */
    private final PinStorage mAccountManagerPinStorage;
    /**
     * Consulted by getFoldersInternal with the cached folder list. Its answer decides whether a
     * FolderSyncCommand is submitted before the cached list is returned.
     */
    private final ReloadFoldersStrategy mReloadFoldersStrategy;
    /**
     * One undo holder per data manager, returned by getUndoController, so every caller shares the
     * same pending undo state.
     */
    private final UndoCommandHolder mUndoController = new UndoCommandHolder();
    /**
     * Each of these managers is given this data manager and is returned by its getter, so all
     * callers reach the same instance.
     */
    private final ThreadManager mThreadManager = new ThreadManagerImpl(this);
    private final MailManager mMailManager = new MailManagerImpl(this);
    private final MetaThreadManager mMetaThreadManager;
    private final AdsManager mAdsManager = new AdsManagerImpl(this);

    /**
     * The four loaders back the EntityManager getters below. Each getter returns the same instance
     * for the life of this data manager.
     */
    private MessagesLoader mMessagesLoader = new MessagesLoader(this);
    private ThreadsLoader mThreadsLoader = new ThreadsLoader(this);
    private ThreadMessagesLoader mThreadMessagesLoader = new ThreadMessagesLoader(this);
    private SearchLoader mSearchLoader = new SearchLoader(this);

    /**
     * The super call must come first because initVirtualFolders reads string resources through
     * getApplicationContext. The virtual folder names are therefore resolved in the locale that is
     * active at construction time and are not refreshed afterwards.
     */
    public DefaultDataManagerImpl(Application application, String login) {
        super(application, login);
        initVirtualFolders();
        mAccountManagerPinStorage = new PinStorage(application);
        mReloadFoldersStrategy = new ReloadFoldersStrategy();
        mMetaThreadManager = new AppMetaThreadManager(this);
    }

    /**
     * Each virtual folder is created with a localized name and its fixed id. The same id is used
     * as the map key, so getFolder lookups by id return the matching folder. All three entries are
     * always present; getAllFolders filters the attachments one at read time when the feature is
     * off.
     */
    private void initVirtualFolders() {
        virtualFolders.put(MailBoxFolder.FOLDER_ID_VIRTUAL_UNREAD, new MailBoxFolder(getApplicationContext().getString(R.string.mailbox_all_unread), MailBoxFolder.FOLDER_ID_VIRTUAL_UNREAD));
        virtualFolders.put(MailBoxFolder.FOLDER_ID_VIRTUAL_FLAGGED, new MailBoxFolder(getApplicationContext().getString(R.string.mailbox_all_flagged), MailBoxFolder.FOLDER_ID_VIRTUAL_FLAGGED));
        virtualFolders.put(MailBoxFolder.FOLDER_ID_VIRTUAL_WITH_ATTACHMENTS, new MailBoxFolder(getApplicationContext().getString(R.string.mailbox_all_with_attachments), MailBoxFolder.FOLDER_ID_VIRTUAL_WITH_ATTACHMENTS));
    }

    @Override
    public EntityManager<MailMessage, Long> getMessagesLoader() {
        return mMessagesLoader;
    }

    @Override
    public EntityManager<MailThreadRepresentation, Long> getThreadsLoader() {
        return mThreadsLoader;
    }

    @Override
    public EntityManager<MailMessage, String> getThreadMessagesLoader() {
        return mThreadMessagesLoader;
    }

    @Override
    public EntityManager<MailMessage, MailboxSearch> getSearchLoader() {
        return mSearchLoader;
    }

    /**
     * Takes the folder for the read-access check from getCurrentFolderId, not from the message.
     * The login comes from the current mailbox context, so the message id is assumed to belong to
     * the active account. The varargs content types go unchanged into MailContentParams.
     */
    @Override
    public void getMailMessage(AccessCallBackHolder holder, @NonNull String mailItemId, @Nullable CommandCompleteListener listener,
                               RequestInitiator initiator, SelectMailContent.ContentType... contentType) throws AccessibilityException {
        GetMailMessageCommand.MailContentParams params = new GetMailMessageCommand.MailContentParams(mailItemId, getMailboxContext().getProfile().getLogin(), contentType);
        getMailMessageInternal(holder, getCurrentFolderId(), params, listener, initiator);
    }

    /**
     * Same flow as the id variant, except the folder used for the access check is the one carried
     * by headerInfo. The message id and the login still come from headerInfo and the current
     * context.
     */
    @Override
    public void getMailMessage(AccessCallBackHolder holder, @NonNull MailViewFragment.HeaderInfo headerInfo, @Nullable CommandCompleteListener listener,
                               RequestInitiator initiator, SelectMailContent.ContentType... contentType) throws AccessibilityException {
        GetMailMessageCommand.MailContentParams params = createMailMessageParamsInternal(headerInfo, contentType);
        getMailMessageInternal(holder, headerInfo.getFolderId(), params, listener, initiator);
    }

    /**
     * This variant also loads the top and bottom banners for the message. The listener receives
     * the message command and both banners together instead of a plain completion callback.
     */
    @Override
    public void getMailMessage(AccessCallBackHolder holder, @NonNull MailViewFragment.HeaderInfo headerInfo, @Nullable GetMessageCompletedListener listener,
                               RequestInitiator initiator, SelectMailContent.ContentType... contentType) throws AccessibilityException {
        getMailMessageInternal(holder, headerInfo, createMailMessageParamsInternal(headerInfo, contentType), listener, initiator);
    }

    @NonNull
    private GetMailMessageCommand.MailContentParams createMailMessageParamsInternal(@NonNull MailViewFragment.HeaderInfo headerInfo, SelectMailContent.ContentType[] contentType) {
        return new GetMailMessageCommand.MailContentParams(headerInfo.getMailMessageId(), getMailboxContext().getProfile().getLogin(), contentType);
    }

    /**
     * Runs the access check first, so an AccessibilityException stops the call before anything is
     * submitted. It then submits three independent requests: the top banner, the bottom banner and
     * the message. They may finish in any order. All three report into one notifier, which calls
     * the listener only after it has seen each of them. A cancelled message request is filtered
     * out both by the auth listener and by GetMessageCompleteListenerWrapper, so in that case the
     * listener is never called.
     */
    private void getMailMessageInternal(AccessCallBackHolder holder, @NonNull MailViewFragment.HeaderInfo<?> headerInfo, @NonNull final GetMailMessageCommand.MailContentParams params,
                                        @Nullable final GetMessageCompletedListener listener, RequestInitiator initiator) throws AccessibilityException {
        checkReadMsgAccessibility(holder, headerInfo.getFolderId());
        MailboxContext mailboxContext = getMailboxContext();
        // A single notifier instance is captured by all three completion callbacks. It is the only
        // place where their results meet.
        final MessageContentReadyNotifier notifier = new MessageContentReadyNotifier(listener);
        // The wrapper sits inside OnAuthCommandCompletedWithListener. Authorization handling in
        // OnAuthorizedCommandCompleted therefore runs before the notifier sees the message, and
        // cancelled commands never reach it.
        OnAuthCommandCompletedWithListener completeListener = createAuthCmdCompletedListener(holder, new GetMessageCompleteListenerWrapper(notifier), mailboxContext);
        Application applicationContext = getApplicationContext();
        GetMailMessageCommand cmd = new GetMailMessageCommand(applicationContext, mailboxContext, params, initiator);

        // Both banner requests describe the same message, through its sender and its transaction
        // category. They differ only in the advertising location: the message body area or below
        // the message.
        BannersAdvertisingContentInfo topBannerContentInfo = createFullBannerContentInfo(Advertising.Location.MSG_BODY, headerInfo);
        BannersAdvertisingContentInfo bottomBannerContentInfo = createFullBannerContentInfo(Advertising.Location.MESSAGEBELOW, headerInfo);
        // The visitor turns the content info into the select command. The listener casts the
        // completed command to SelectBannersContent, which holds as long as the visitor builds
        // that type. These banner requests bypass the auth listener and are reported even when
        // they fail.
        submitRequest(topBannerContentInfo.acceptVisitor(new SelectAdvertisingCommandVisitor(applicationContext)), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(@NonNull Command completedCommand) {
                SelectBannersContent cmd = (SelectBannersContent) completedCommand;
                BannersContent banners = extractBannersContent(cmd);
                notifier.notifyTopBannerReceived(banners);
            }
        });
        submitRequest(bottomBannerContentInfo.acceptVisitor(new SelectAdvertisingCommandVisitor(applicationContext)), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(@NonNull Command completedCommand) {
                SelectBannersContent cmd = (SelectBannersContent) completedCommand;
                BannersContent banners = extractBannersContent(cmd);
                notifier.notifyBottomBannerReceived(banners);
            }
        });
        // The message request is submitted last, but this gives no ordering guarantee. The
        // notifier waits for all three events whatever order they complete in.
        submitRequest(cmd, completeListener);
    }

    /**
     * The header's sender is used both as the participant list and as the sender. The categories
     * come from extractCategoriesFromHeader and may be null when the header has no category.
     */
    private BannersAdvertisingContentInfo createFullBannerContentInfo(Advertising.Location location, MailViewFragment.HeaderInfo<?> headerInfo) {
        return new BannersAdvertisingContentInfo(location)
                .withParticipants(headerInfo.getFrom())
                .withCategories(extractCategoriesFromHeader(headerInfo))
                .withSender(headerInfo.getFrom());
    }

    /**
     * Returns the banners only when the database response status is OK. Otherwise it returns null,
     * and the notifier still counts the banner as received. The message is therefore shown without
     * that banner rather than waiting forever.
     */
    private BannersContent extractBannersContent(SelectBannersContent cmd) {
        BannersContent banners = null;
        AsyncDbHandler.CommonResponse<BannersContent, Integer> response = (AsyncDbHandler.CommonResponse) cmd.getResult();
        if (DatabaseCommand.statusOK(response)) {
            banners = response.getItem();
        }
        return banners;
    }

    /**
     * Wraps a single category in an immutable one-element list. It returns null, not an empty
     * list, when the header carries no category.
     */
    private Collection<MailItemTransactionCategory> extractCategoriesFromHeader(MailViewFragment.HeaderInfo<?> headerInfo) {
        MailItemTransactionCategory mailCategory = headerInfo.getMailCategory();
        return mailCategory != null ? Collections.singletonList(mailCategory) : null;
    }

    @NonNull
    private OnAuthCommandCompletedWithListener createAuthCmdCompletedListener(AccessCallBackHolder holder, CommandCompleteListener listener, MailboxContext mailboxContext) {
        return new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, listener);
    }

    /**
     * The checks run in chain order: data manager, pin, authorization, then folder. Java evaluates
     * the getFolder argument only after the earlier checks have returned, so a failed earlier
     * check never reaches getFolder. getFolder can itself submit a folder load when the folder is
     * missing from the cache.
     */
    private void checkReadMsgAccessibility(AccessCallBackHolder holder, long folderId) throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess()
                .checkFolderAccess(getFolder(holder, folderId));
    }

    /**
     * The variant without banners. It checks access for the given folder, then submits a single
     * GetMailMessageCommand whose completion goes through the auth wrapper to the caller's plain
     * listener.
     */
    private void getMailMessageInternal(AccessCallBackHolder holder, long folderId, @NonNull GetMailMessageCommand.MailContentParams params,
                                        @Nullable CommandCompleteListener listener, RequestInitiator initiator) throws AccessibilityException {
        checkReadMsgAccessibility(holder, folderId);
        MailboxContext mailboxContext = getMailboxContext();
        OnAuthCommandCompletedWithListener listener1 = createAuthCmdCompletedListener(holder, listener, mailboxContext);
        GetMailMessageCommand cmd = new GetMailMessageCommand(getApplicationContext(), mailboxContext, params, initiator);
        submitRequest(cmd, listener1);
    }

    /**
     * Builds the mailbox context for accountName, not for the current account, and checks access
     * on it. The Unchecked wrapper passes cancelled commands to the caller as well. Only a
     * completion that was not cancelled notifies observers of that account's message content URI.
     * The submitted command is returned so the caller can cancel the reply.
     */
    @Override
    public CancellableCommand replyMailMessage(AccessCallBackHolder holder, final String accountName, final String messageId, String bodyPrefix,
                                               CommandCompleteListener listener) throws AccessibilityException {
        final MailboxContext context = getMailboxContextAndCheckAccess(accountName);
        return submitRequest(new ReplyMailCmd(getApplicationContext(), context, messageId, bodyPrefix),
                new OnAuthCommandCompletedWithListenerUnchecked(holder, context.getProfile(), this, listener) {
                    @Override
                    public void onCommandComplete(@NonNull Command completedCommand) {
                        super.onCommandComplete(completedCommand);
                        if (!completedCommand.isCancelled()) {
                            notifyResourceChanged(MailMessage.getContentUri(accountName));
                        }
                    }
                });
    }

    @Override
    public MetaThreadManager getMetaThreadManager() {
        return mMetaThreadManager;
    }

    /**
     * Checks data manager, pin and authorization access, with no folder check. It then submits the
     * suggestion command for the current context through a wrapper that drops cancelled results.
     */
    @Override
    public void getSearchSuggestion(AccessCallBackHolder holder, CommandCompleteListener completeListener) throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess();
        MailboxContext mailboxContext = getMailboxContext();
        submitRequest(new SearchSuggestionCmd(getApplicationContext(), mailboxContext), new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, completeListener));
    }

    /**
     * Plain contacts: delegates with getPhones set to false.
     */
    @Override
    public void getContacts(AccessCallBackHolder holder, CommandCompleteListener complete) throws AccessibilityException {
        getContacts(holder, complete, false);
    }

    /**
     * Same as getContacts, but asks the command for phone numbers as well.
     */
    @Override
    public void getContactsWithPhones(AccessCallBackHolder holder, CommandCompleteListener complete) throws AccessibilityException {
        getContacts(holder, complete, true);
    }

    /**
     * Submitted without any access check and without a completion listener, so the caller is not
     * told when the search has been saved or whether saving failed.
     */
    @Override
    public void saveRecentSearch(RecentMailboxSearch recentSearch) {
        submitRequest(new SaveRecentSearchCmd(getApplicationContext(), recentSearch));
    }

    /**
     * Both public contact methods end here. The first two ContactsParams values are fixed for
     * both, and only the phones flag differs. Completion goes through the auth wrapper for the
     * current profile.
     */
    private void getContacts(AccessCallBackHolder holder, CommandCompleteListener complete, boolean getPhones) throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess();
        MailboxContext mailboxContext = getMailboxContext();
        GetContactsCommand.ContactsParams params = new GetContactsCommand.ContactsParams(0, false, getPhones);
        submitRequest(new GetContactsCommand(getApplicationContext(), params), new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, complete));
    }

    /**
     * Get all folder. Method support virtual folder. If you need get only real folder, please use {@link #getRealFolders(AccessCallBackHolder)}
     *
     * @param holder holder contain accessibility interface for getting access to loading folder
     * @return list of available folder.
     * @throws AccessibilityException throws if access is denied. see learn more mor about {@link AccessibilityException} for
     *                                among details.
     */
    @Override
    public List<MailBoxFolder> getAllFolders(AccessCallBackHolder holder) throws AccessibilityException {
        // Copies the list that getFoldersInternal returns, so appending the virtual folders never
        // changes the list held by the folder cache.
        List<MailBoxFolder> result = new ArrayList<>(getFoldersInternal(holder));
        // With attachment search supported, all three virtual folders are appended. Otherwise the
        // loop skips the with-attachments id. For example, with the feature off and five real
        // folders, the result has seven entries: the five real ones, then unread and flagged.
        if (getMailboxContext().isFeatureSupported(MailFeature.ATTACHMENTS_SEARCH)) {
            result.addAll(virtualFolders.values());
        } else {
            for (Long key : virtualFolders.keySet()) {
                // The Long key is unboxed for the comparison with the id constant, so this
                // compares numeric values.
                if (key != MailBoxFolder.FOLDER_ID_VIRTUAL_WITH_ATTACHMENTS) {
                    result.add(virtualFolders.get(key));
                }
            }
        }
        return result;
    }

    @Override
    public List<MailBoxFolder> getRealFolders(AccessCallBackHolder holder) throws AccessibilityException {
        return getFoldersInternal(holder);
    }

    /**
     * Checks only data manager and authorization access; there is no pin check, unlike message
     * reads. The cached list is returned at once even when the strategy asks for a reload. The new
     * list arrives later through FolderSyncCommand, and FoldersRequestCompleted then makes sure an
     * existing folder is selected.
     */
    private List<MailBoxFolder> getFoldersInternal(AccessCallBackHolder holder) throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkAuthorizedAccess();
        List<MailBoxFolder> result = getCache().getFoldersCache().getAll();
        if (mReloadFoldersStrategy.needReloadFolders(result)) {
            MailboxContext mailboxContext = getMailboxContext();
            submitLoadFoldersRequest(holder, mailboxContext, mailboxContext.getProfile());
        }
        return result;
    }

    /**
     * Protected so subclasses can change how folders are loaded. getFoldersInternal, getFolder on
     * a cache miss and notifyProfileChanged all go through it.
     */
    protected void submitLoadFoldersRequest(AccessCallBackHolder holder, MailboxContext mailboxContext, MailboxProfile profile) {
        FolderSyncCommand cmd = new FolderSyncCommand(getApplicationContext(), mailboxContext);
        submitRequest(cmd, new FoldersRequestCompleted(holder, profile, DefaultDataManagerImpl.this));
    }

    /**
     * Runs the base notification first, then requests a folder reload for the changed profile. The
     * holder is built from two nulls because no caller is waiting on this reload.
     */
    @Override
    protected void notifyProfileChanged(MailboxProfile profile) {
        super.notifyProfileChanged(profile);
        submitLoadFoldersRequest(new AccessCallBackHolder(null, null), getMailboxContext(), profile);
    }

    /**
     * Makes sure an existing folder is selected once the folders request is done.
     */
    private class FoldersRequestCompleted extends OnAuthorizedCommandCompleted {

        /**
         * Passes the holder and profile to OnAuthorizedCommandCompleted, which handles the
         * authorization outcome of the folder sync.
         */
        public FoldersRequestCompleted(AccessCallBackHolder holder, MailboxProfile profile, CommonDataManager dataManager) {
            super(holder, profile, dataManager);
        }

        /**
         * Authorization handling in the superclass runs before the selection check, so
         * ensureExistingFolderSelected sees the folders after the sync has been processed.
         */
        @Override
        public void onCommandComplete(@NonNull Command completedCommand) {
            super.onCommandComplete(completedCommand);
            ensureExistingFolderSelected();
        }
    }

    /**
     * Return folder by folder id
     *
     * @param holder   holder contain accessibility interface for getting access to loading folder
     * @param folderId iD of demanded folder
     * @return demanded folder or null if folder not find
     */
    @Override
    public MailBoxFolder getFolder(AccessCallBackHolder holder, long folderId) {
        return getFolder(holder, folderId, getMailboxContext().getProfile());
    }

    /**
     * Virtual ids are answered from the in-memory map, regardless of profile. With a null profile,
     * the cache is read for the current account and nothing is loaded. With a profile, a miss
     * returns null and submits a folder load. For example, asking for an id that is absent from
     * the cache returns null now, and each further call made before the load finishes submits
     * another load.
     */
    @Override
    public MailBoxFolder getFolder(AccessCallBackHolder holder, long folderId, MailboxProfile profile) {
        MailBoxFolder folder;
        if (virtualFolders.containsKey(folderId)) {
            folder = virtualFolders.get(folderId);
        } else {
            FoldersCache cache = getCache().getFoldersCache();
            if (profile == null) {
                folder = cache.getForCurrentAccount(folderId);
            } else {
                folder = cache.get(folderId, profile.getLogin());
                if (folder == null) {
                    submitLoadFoldersRequest(holder, getMailboxContext(), profile);
                }
            }
        }
        return folder;
    }

    /**
     * Sets the account name on the shared filters cache before reading, so the cache keeps
     * pointing at this account for any later getAll. The result comes only from the cache; nothing
     * is loaded here.
     */
    @Override
    public List<Filter> getFilters(String accountName) {
        FiltersCache cache = getCache().getFiltersCache();
        cache.setAccountName(accountName);
        return cache.getAll();
    }

    /**
     * Checks access for accountName, then syncs its filters. After a completion that was not
     * cancelled, observers of that login's filter content URI are notified so lists reload from
     * the refreshed cache.
     */
    @Override
    public void refreshFilters(AccessCallBackHolder holder, final String accountName, CommandCompleteListener complete) throws AccessibilityException {
        final MailboxContext context = getMailboxContextAndCheckAccess(accountName);
        FilterSyncCommand cmd = new FilterSyncCommand(getApplicationContext(), context);
        OnAuthCommandCompletedWithListener listener = new OnAuthCommandCompletedWithListener(holder, context.getProfile(), this, complete) {
            @Override
            public void onCommandComplete(@NonNull Command completedCommand) {
                super.onCommandComplete(completedCommand);
                if (!completedCommand.isCancelled()) {
                    notifyResourceChanged(Filter.getContentUri(context.getProfile().getLogin()));
                }
            }
        };
        submitRequest(cmd, listener);
    }

    /**
     * Groups the server delete with a filter sync, added in that order, so the local filter list
     * is refreshed after the delete. The varargs ids all go into one DeleteFilter request.
     */
    @Override
    public void deleteFilter(AccessCallBackHolder holder, CommandCompleteListener complete, String accountName, String... filterId) throws AccessibilityException {
        final MailboxContext context = getMailboxContextAndCheckAccess(accountName);
        BaseCommand<?, ?> group = new BaseCommand(getApplicationContext(), context, DeleteFilter.class);
        group.addCommand(new DeleteFilter(getApplicationContext(), new DeleteFilter.Params(context, filterId)));
        group.addCommand(new FilterSyncCommand(getApplicationContext(), context));
        OnAuthCommandCompletedWithListener listener = new OnAuthCommandCompletedWithListener(holder, context.getProfile(), this, complete);
        submitRequest(group, listener);
    }

    /**
     * Checks data manager, authorization and folder access; there is no pin check here. It sets
     * the current mailbox context's folder to folderId before submitting the removal, so that
     * shared context now points at the cleaned folder.
     */
    @Override
    public void cleanFolder(AccessCallBackHolder holder, long folderId, final CommandCompleteListener complete) throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkAuthorizedAccess()
                .checkFolderAccess(getFolder(holder, folderId));
        BaseMailboxContext mailboxContext = (BaseMailboxContext) getMailboxContext();
        mailboxContext.setFolder(folderId);
        RemoveFolderMailItems cmd = new RemoveFolderMailItems(getApplicationContext(), mailboxContext, folderId);
        OnAuthCommandCompletedWithListener listener = new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, complete);
        submitRequest(cmd, listener);
    }

    /**
     * Builds a fresh context from the folder's own account, not from the current account, and
     * checks access on it. It then groups the server rename with a load command. createFolder and
     * deleteFolder use the same fixed load params.
     */
    @Override
    public void updateFolder(AccessCallBackHolder holder, MailBoxFolder folder, CommandCompleteListener complete) throws AccessibilityException {
        MailboxContext mailboxContext = new BaseMailboxContext(getAccount(folder.getAccountName()));
        MailboxAccessChecker accessChecker = new MailboxAccessChecker(getApplicationContext(), mailboxContext, this);
        accessChecker
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess()
                .checkFolderAccess(folder);

        BaseCommand<?, ?> group = new BaseCommand(getApplicationContext(), mailboxContext, UpdateFolder.class);
        group.addCommand(new UpdateFolder(getApplicationContext(), new UpdateFolder.Params(mailboxContext, folder.getId(), folder.getName())));
        LoadMailsParams<Long> params = new LoadMailsParams<>(mailboxContext, 0L, 0, 0);
        SyncCommandBuilder commandBuilder = SyncCommandBuilder.fromContext(getApplicationContext());
        group.addCommand(commandBuilder.createLoadCommand(params));
        OnAuthCommandCompletedWithListener listener = new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, complete);
        submitRequest(group, listener);
    }

    /**
     * Like updateFolder, but with no pin check. The new context's folder is set to the deleted
     * folder's id before the group is built, so the commands see that folder as selected.
     */
    @Override
    public void deleteFolder(AccessCallBackHolder holder, MailBoxFolder folder, CommandCompleteListener complete) throws AccessibilityException {
        MailboxContext mailboxContext = new BaseMailboxContext(getAccount(folder.getAccountName()));
        ((BaseMailboxContext) mailboxContext).setFolder(folder.getId());
        MailboxAccessChecker accessChecker = new MailboxAccessChecker(getApplicationContext(), mailboxContext, this);
        accessChecker
                .checkDataManagerAccess()
                .checkAuthorizedAccess()
                .checkFolderAccess(folder);

        BaseCommand<?, ?> group = new BaseCommand(getApplicationContext(), mailboxContext, DeleteFolder.class);
        group.addCommand(new DeleteFolder(getApplicationContext(), new DeleteFolder.Params(mailboxContext, folder.getId())));
        LoadMailsParams<Long> params = new LoadMailsParams<>(mailboxContext, 0L, 0, 0);
        SyncCommandBuilder commandBuilder = SyncCommandBuilder.fromContext(getApplicationContext());
        group.addCommand(commandBuilder.createLoadCommand(params));
        OnAuthCommandCompletedWithListener listener = new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, complete);
        submitRequest(group, listener);
    }

    /**
     * Returns the cached thread or null, never waiting. On a miss it queues LoadThread for the
     * current login. When that load succeeds with an item, onThreadLoaded gets the loaded thread's
     * id. Callers that receive null must rely on that later notification, not on a second call
     * made at once.
     */
    @Override
    public MailThread getThread(AccessCallBackHolder holder, String messageId) {
        MailThread mailThread = getCache().getMailThreadsCache().get(messageId);
        if (mailThread == null) {
            MailboxProfile profile = getMailboxContext().getProfile();
            String login = profile.getLogin();
            LoadThread command = new LoadThread(getApplicationContext(), new AccountIdParams<>(messageId, login));
            OnAuthorizedCommandCompleted listener = new OnAuthorizedCommandCompleted(holder, profile, this) {
                @Override
                public void onCommandComplete(@NonNull Command completedCommand) {
                    super.onCommandComplete(completedCommand);
                    if (!isFailed()) {
                        LoadThread loadThread = (LoadThread) completedCommand;
                        AsyncDbHandler.CommonResponse<MailThread, Integer> result = (AsyncDbHandler.CommonResponse) loadThread.getResult();
                        if (result != null && result.getItem() != null) {
                            onThreadLoaded(result.getItem().getId());
                        }
                    }
                }
            };
            submitRequest(command, listener);
        }
        return mailThread;
    }

    /**
     * Submits the lookup for the current context with the caller's listener attached directly,
     * without the auth wrapper. Progress goes to the observer.
     */
    @Override
    public void checkThreadsSenderInAddressbook(AccessCallBackHolder holder, CommandCompleteListener complete, ProgressObserver<GetEmailsInAddressbookCmd.ProgressData> observer, String... threadId) throws AccessibilityException {
        submitRequest(GetEmailsInAddressbookCmd.newByThreadIds(getApplicationContext(), getMailboxContext(), observer, threadId), complete);
    }

    /**
     * Same as the thread variant, but selects the messages by mail id.
     */
    @Override
    public void checkMailsSenderInAddressbook(AccessCallBackHolder holder, CommandCompleteListener complete, ProgressObserver<GetEmailsInAddressbookCmd.ProgressData> observer, String... mailIds) throws AccessibilityException {
        submitRequest(GetEmailsInAddressbookCmd.newByMailIds(getApplicationContext(), getMailboxContext(), observer, mailIds), complete);
    }

    /**
     * Runs the command directly on the RequestArbiter instead of through submitRequest, and
     * returns its future to the caller. Before running, it makes sure the new-message notification
     * channel exists for the login. On an OK status it stores the profile data and requests the
     * phone operator. Unlike refreshUserData, it does not refresh the meta-thread option.
     */
    @Override
    public CommandFuture<CommandStatus<?>> refreshUserDataWithoutAuth() {
        final MailboxContext mailboxContext = getMailboxContext();
        String login = mailboxContext.getProfile().getLogin();
        NotificationChannelsCompat.from(getApplicationContext()).initNewMessageUserChannel(login);
        UserDataCmd cmd = new UserDataCmd(getApplicationContext(), mailboxContext);
        CommandFuture<CommandStatus<?>> future = (CommandFuture) cmd.execute(RequestArbiter.from(getApplicationContext()));
        // The callback is delivered on the main thread, so the database inserts it submits are
        // queued from there.
        future.observe(MainThreadProvider.getMainThread(), new ObservableCallbackAdapter<CommandStatus<?>>() {
            @Override
            public void onDone(CommandStatus<?> commandStatus) {
                if (commandStatus instanceof CommandStatus.OK) {
                    RefreshUserDataCmd.UserData userData = (RefreshUserDataCmd.UserData) ((CommandStatus.OK) commandStatus).getData();
                    insertUserProfileDataToDb(userData);
                    requestVerifiedPhoneNumberOperator(mailboxContext, userData.getVerifiedPhone());
                }
            }
        });
        return future;
    }

    /**
     * An empty or null phone skips the request; only a verified phone number is sent for the
     * operator lookup.
     */
    private void requestVerifiedPhoneNumberOperator(@NonNull MailboxContext mailboxContext, String verifiedPhone) {
        if (!TextUtils.isEmpty(verifiedPhone)) {
            GetUserVerifiedPhoneOperator cmd = new GetUserVerifiedPhoneOperator(
                    getApplicationContext(), new GetUserVerifiedPhoneOperator.Params(mailboxContext, verifiedPhone));
            submitRequest(cmd);
        }
    }

    /**
     * Copies the six profile fields into UserProfileData and wraps the insert in a batch. No
     * listener is attached, so the insert runs in the background without reporting back.
     */
    private void insertUserProfileDataToDb(RefreshUserDataCmd.UserData userData) {
        UserProfileData userProfileData = new UserProfileData(userData.getUserId(), userData.getLogin(),
                userData.getFirstName(), userData.getLastName(), userData.getAvatarUrl(), userData.getBirthday());
        submitRequest(DatabaseBatchCommand.createBatch(new InsertUserProfileDataCommand(getApplicationContext(), userProfileData)));
    }

    /**
     * Stores the server's meta-thread setting for this email locally. Submitted with no listener.
     */
    private void refreshMetaThreadOption(String email, boolean isMetaThreadOptionEnabled) {
        SyncLocalMetaThreadOptionCommand cmd = new SyncLocalMetaThreadOptionCommand(getApplicationContext(),
                new SyncLocalMetaThreadOptionCommand.Params(email, isMetaThreadOptionEnabled));
        submitRequest(cmd);
    }

    /**
     * Sends the refresh inside a BaseMailboxCommand request for the given context. The listener
     * handles three result kinds before forwarding. NO_AUTH or BAD_SESSION marks the account
     * unauthorized. OK stores the profile, syncs the meta-thread option and requests the phone
     * operator. Any other result is only forwarded. The caller's listener, when not null, is
     * always called last.
     */
    @Override
    public void refreshUserData(final MailboxContext mailboxContext, final CommandCompleteListener completeListener) {
        BaseMailboxCommand command = BaseMailboxCommand.createRequest(getApplicationContext(), mailboxContext);
        ServerCommandEmailParams params = new ServerCommandEmailParams(mailboxContext);
        RefreshUserDataCmd refreshUserDataCmd = new RefreshUserDataCmd(getApplicationContext(), params);
        command.addCommand(refreshUserDataCmd);
        submitRequest(command, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(@NonNull Command completedCommand) {
                if (completedCommand.getResult() instanceof CommandStatus.NO_AUTH || completedCommand.getResult() instanceof CommandStatus.BAD_SESSION) {
                    // The account is identified by login and the fixed account type string used
                    // throughout this class.
                    Account account = new Account(mailboxContext.getProfile().getLogin(), "com.my.mail");
                    this.setUnauthorizedData(account, getApplicationContext());
                } else if (completedCommand.getResult() instanceof CommandStatus.OK) {
                    RefreshUserDataCmd.UserData userData = (RefreshUserDataCmd.UserData) ((CommandStatus.OK) completedCommand.getResult()).getData();
                    insertUserProfileDataToDb(userData);
                    refreshMetaThreadOption(mailboxContext.getProfile().getLogin(), userData.isMetaThreadsEnabled());
                    requestVerifiedPhoneNumberOperator(mailboxContext, userData.getVerifiedPhone());
                }
                if (completeListener != null) {
                    completeListener.onCommandComplete(completedCommand);
                }
            }

            // Clears the stored password and writes the same unauthorized marker that
            // terminateSession writes. Code that reads the marker treats both cases alike.
            private void setUnauthorizedData(Account account, Context context) {
                AccountStore accountStore = Authenticator.getAccountStore(context.getApplicationContext());
                accountStore.setPassword(account, null);
                accountStore.setUserData(account, "key_unauthorized", "value_unauthorized");
            }
        });
    }

    /**
     * Groups the name change with clearing this login's image cache, so views reload the account
     * picture. The Unchecked wrapper reports cancelled commands too. Observers of the profile URI
     * are notified after every completion, whether it succeeded, failed or was cancelled.
     */
    @Override
    public void changeName(final String login, AccessCallBackHolder holder, String firstName, String lastName, final CommandCompleteListener complete) throws AccessibilityException {
        final MailboxContext mailboxContext = getMailboxContextAndCheckAccess(login);
        Application context = getApplicationContext();
        BaseCommand group = new BaseCommand(context, mailboxContext, UserEditCommand.class);
        UserEditCommand userEditCmd = new UserEditCmd(context, mailboxContext).changeName(firstName, lastName);
        group.addCommand(userEditCmd);
        MailImageLoader loader = ImageLoader.getInstance(context).forAccount(login);
        Command clearAccountCacheCommand = loader.createClearAccountCacheCommand(context);
        group.addCommand(clearAccountCacheCommand);
        OnAuthorizedCommandCompleted listener = new OnAuthCommandCompletedWithListenerUnchecked(holder, mailboxContext.getProfile(), this, complete) {
            @Override
            public void onCommandComplete(@NonNull Command completedCommand) {
                super.onCommandComplete(completedCommand);
                notifyResourceChanged(MailboxProfile.getContentUri(login));
            }
        };
        submitRequest(group, listener);
    }

    /**
     * No access check: the pin is compared against getPinStorage, and the caller's listener is
     * attached directly.
     */
    @Override
    public void checkPin(PinCode pinCode, CommandCompleteListener listener) {
        CheckPinCmd cmd = new CheckPinCmd(getPinStorage(), pinCode);
        submitRequest(cmd, listener);
    }

    /**
     * Saves into the same storage that checkPin reads. The application context is cast to
     * MailApplication, which SavePinCmd requires.
     */
    @Override
    public void savePin(PinCode pinCode, CommandCompleteListener listener) {
        MailApplication app = (MailApplication) getApplicationContext();
        SavePinCmd cmd = new SavePinCmd(app, getPinStorage(), pinCode);
        submitRequest(cmd, listener);
    }

    /**
     * Checks access for the given account, then uploads the file at path while reporting progress
     * to the observer. The returned command lets the caller cancel the upload.
     */
    @Override
    public CancellableCommand startSendingAvatarImage(String accountName, AccessCallBackHolder holder, String path, ProgressObserver<ChangeAvatarCommand.Progress> observer, CommandCompleteListener complete) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        AvatarUploadCommand cmd = new AvatarUploadCommand(getApplicationContext(), mailboxContext, path, observer);
        OnAuthCommandCompletedWithListener listener = new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, complete);
        return submitRequest(cmd, listener);
    }

    /**
     * Has no access check and uses the caller's context as given. It groups the server change with
     * a local AvatarUpdateCmd for the same file name, so the local record follows the server
     * change.
     */
    @Override
    public CancellableCommand addAvatar(MailboxContext mailboxContext, String smallSizeFileName, ProgressObserver<ChangeAvatarCommand.Progress> observer, CommandCompleteListener complete) {
        Application context = getApplicationContext();
        BaseCommand<?, ?> group = new BaseCommand(context, mailboxContext, ChangeAvatarCommand.class);
        ChangeAvatarCommand avatarCommand = new ChangeAvatarCommand(context, new ChangeAvatarCommand.Params(mailboxContext, smallSizeFileName), observer);
        group.addCommand(avatarCommand);
        AvatarUpdateCmd avatarUpdateCmd = new AvatarUpdateCmd(smallSizeFileName);
        group.addCommand(avatarUpdateCmd);
        return submitRequest(group, complete);
    }

    /**
     * Logs out with a context built for this profile and a null logout command, so no server
     * logout request is added to the async part of logout.
     */
    @Override
    public void deleteProfile(@NonNull MailboxProfile profile, LogoutLastAccountListener logoutLastAccountListener) {
        MailboxContext context = new BaseMailboxContext(profile);
        logout(context, null, logoutLastAccountListener);
    }

    /**
     * After the base class switches accounts, account listeners are told about the new login.
     * Passing null, or ending with no origin profile, notifies nobody.
     */
    @Override
    public void setAccount(@Nullable MailboxProfile profile) {
        super.setAccount(profile);
        if (getMailboxContextOrigin().getProfile() != null) {
            notifyAccountLoggedIn(getMailboxContextOrigin().getProfile());
        }
    }

    /**
     * Does nothing when no account is active. Otherwise listeners are told about the logout before
     * any cleanup starts. logout then runs with the current context and an AccountLogoutCommand
     * for the origin profile, which is added at the end of the async removal group.
     */
    @Override
    public void requestLogout(LogoutLastAccountListener logoutLastAccountListener) {
        MailboxContext origin = getMailboxContextOrigin();
        if (origin.getProfile() != null) {
            notifyAccountLoggedOut(origin.getProfile());
            logout(getMailboxContext(), new AccountLogoutCommand(getApplicationContext(), origin.getProfile()), logoutLastAccountListener);
        }
    }

    /**
     * Wraps the base initialization so that accounts left with an unfinished logout are retried
     * during startup.
     */
    @Override
    protected Command<?, Object> createInitializationCommand() {
        return new LogoutRetryCommandGroup(super.createInitializationCommand());
    }

    /**
     * Runs the base initialization first, then one retry group for each account that needs a
     * logout retry. A database shrink is appended once at the end if there was at least one retry.
     */
    private class LogoutRetryCommandGroup extends CompositeCommand implements DataManagerInitializationCommand {

        /**
         * True only when at least one retry command was collected. Cleared once the shrink has
         * been appended, so the shrink is added a single time.
         */
        private boolean mShouldShrink;
        private final Command baseInitializationCommand;

        public LogoutRetryCommandGroup(Command baseInitializationCommand) {
            this.baseInitializationCommand = baseInitializationCommand;
            addCommand(this.baseInitializationCommand);
            List<Command> commands = collectLogoutRetryCommands();
            mShouldShrink = commands.size() > 0;
            for (Command command : commands) {
                addCommand(command);
            }
        }

        /**
         * Looks at every account of the mail type in the account store. An account is picked only
         * when Authenticator reports that its logout must be retried. The profile passed on comes
         * from getAccount for that account's name.
         */
        private List<Command> collectLogoutRetryCommands() {
            List<Command> commands = new ArrayList<>();
            AccountStore accountStore = Authenticator.getAccountStore(getApplicationContext());
            Account[] accounts = accountStore.getAccountsByType("com.my.mail");
            for (Account account : accounts) {
                if (Authenticator.isLogoutRetryNeeded(accountStore, account)) {
                    MailboxProfile profile = getAccount(account.name);
                    Command command = createLogoutRetryCommand(profile);
                    commands.add(command);
                }
            }
            return commands;
        }

        /**
         * Replays the logout steps for one account in order: retry the logout request, delete the
         * stored profile, log out the account, drop its cached data and clear its image cache when
         * a loader exists. It finally switches the current account away from this profile.
         */
        private Command createLogoutRetryCommand(final MailboxProfile profile) {
            return new CompositeCommand() {

                {
                    Application context = getApplicationContext();
                    addCommand(new LogoutRetryCmd(new LogoutRetryCmd.LogoutRetryParams(context, profile.getLogin())));
                    addCommand(new DeleteProfileCommand(context, profile));
                    addCommand(new AccountLogoutCommand(context, profile));
                    addCommand(new RemoveAccountDataFromCacheCommand(getOriginalCache(), profile.getLogin()));
                    MailImageLoader loader = ImageLoader.getInstance(context).forLogin(profile.getLogin());
                    if (loader != null) {
                        addCommand(loader.createClearAccountCacheCommand(context));
                    }
                    addCommand(new SwitchToNextAccountCmd(profile));
                }
            };
        }

        /**
         * Delegates to the wrapped base command. This assumes the base initialization command
         * implements DataManagerInitializationCommand; otherwise the cast throws
         * ClassCastException.
         */
        @Override
        public boolean getAllAccountsInAccountManager() {
            return ((DataManagerInitializationCommand) baseInitializationCommand).getAllAccountsInAccountManager();
        }

        /**
         * After each child command, the group checks whether it has run out of commands while a
         * shrink is still pending. For example, with the base command and two retries, the shrink
         * is added after the third child and runs fourth. By then the flag is false, so nothing
         * more is added.
         */
        @Nullable
        @Override
        protected <T> T onExecuteCommand(Command<?, T> command, CommandContext context) {
            T result = super.onExecuteCommand(command, context);
            if (!hasMoreCommands() && mShouldShrink) {
                addCommand(createShrinkCommand());
                mShouldShrink = false;
            }
            return result;
        }
    }

    /**
     * Runs on the COMPUTATION single-command executor. It removes the profile from the original
     * cache before switching, so switchToNextAccount works from account data without that profile.
     */
    private class SwitchToNextAccountCmd extends Command<MailboxProfile, Void> {

        public SwitchToNextAccountCmd(MailboxProfile params) {
            super(params);
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext context) {
            return context.getSingleCommandExecutor("COMPUTATION");
        }

        @Override
        protected Void onExecute(CommandContext context) {
            MailboxProfile profile = getParams();
            getOriginalCache().remove(MailboxProfile.class, profile.getLogin());
            switchToNextAccount(profile);
            return null;
        }
    }

    /**
     * Forwards each single-command completion to the wrapped callback when there is one, and keeps
     * the login so callers can tell which account the callback belongs to.
     */
    public static class OnSingleCommandCompleted implements SingleCommandCallback {
        private final String mLogin;
        private final SingleCommandCallback mCallback;

        public OnSingleCommandCompleted(String login, SingleCommandCallback callback) {
            mLogin = login;
            mCallback = callback;
        }

        @Override
        public <T> void onSingleComplete(Command<?, T> command, T result) {
            if (mCallback != null) {
                mCallback.onSingleComplete(command, result);
            }
        }

        public String getLogin() {
            return mLogin;
        }
    }

    /**
     * Narrows the Unchecked wrapper: the caller's listener is skipped for cancelled commands.
     * Authorization handling in the superclass still runs for them.
     */
    public static class OnAuthCommandCompletedWithListener extends OnAuthCommandCompletedWithListenerUnchecked {

        public OnAuthCommandCompletedWithListener(AccessCallBackHolder holder, MailboxProfile profile, CommonDataManager dataManager,
                                                  CommandCompleteListener listener) {
            super(holder, profile, dataManager, listener);
        }

        @Override
        protected boolean isAllowed(Command command) {
            return !command.isCancelled();
        }
    }

    /**
     * Always runs the OnAuthorizedCommandCompleted handling first. It then asks isAllowed whether
     * the caller's listener should see the command, and calls it only when the listener is not
     * null.
     */
    @LogConfig(logLevel = Level.D, logTag = "OnAuthCommandCompletedWithListenerUnchecked")
    public static class OnAuthCommandCompletedWithListenerUnchecked extends OnAuthorizedCommandCompleted {

        private static final Log LOG = Log.getLog(OnAuthCommandCompletedWithListenerUnchecked.class);
        private CommandCompleteListener listener;

        public OnAuthCommandCompletedWithListenerUnchecked(AccessCallBackHolder holder, MailboxProfile profile, CommonDataManager dataManager,
                                                           CommandCompleteListener listener) {
            super(holder, profile, dataManager);
            this.listener = listener;
        }

        @Override
        public void onCommandComplete(@NonNull Command completedCommand) {
            super.onCommandComplete(completedCommand);
            if (isAllowed(completedCommand)) {
                LOG.d("onCommandCompleted listener = " + listener);
                if (listener != null) {
                    listener.onCommandComplete(completedCommand);
                }
            }
        }

        /**
         * The default lets every completion through, cancelled ones included. Subclasses override
         * it to filter.
         */
        protected boolean isAllowed(Command command) {
            return true;
        }

    }

    /**
     * Clears the in-memory password on the profile before the request is submitted, whatever the
     * outcome. On an OK result the account store session is also cleared. The complete listener is
     * called for every result, so it must not be null.
     */
    @Override
    public void terminateSession(final String accountName, final CommandCompleteListener complete) {
        final MailboxProfile mailboxProfile = getAccount(accountName);
        MailboxContext mailboxContext = new BaseMailboxContext(mailboxProfile);
        Context context = getApplicationContext();
        final BaseCommand<?, ?> command = new BaseCommand(context, mailboxContext, TerminateSessionsCommand.class);
        command.addCommand(new TerminateSessionsCommand(context, new TerminateSessionsCommand.Params(mailboxContext)));
        mailboxContext.getProfile().clearPassword();
        submitRequest(command, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(@NonNull Command completedCommand) {
                if (CommandStatusUtils.statusOK(command.getResult())) {
                    clearSessionInAccountManager();
                }
                complete.onCommandComplete(completedCommand);
            }

            // Removes the five auth token types listed below and the stored password for this
            // account name. It then writes the same unauthorized marker that refreshUserData
            // writes on NO_AUTH or BAD_SESSION.
            private void clearSessionInAccountManager() {
                AccountStore accountManager = Authenticator.getAccountStore(context.getApplicationContext());
                String accountType = "com.my.mail";
                Account account = new Account(accountName, accountType);
                accountManager.setAuthToken(account, "ru.pelraro", null);
                accountManager.setAuthToken(account, "security_tokens_extra", null);
                accountManager.setAuthToken(account, "ru.pelraro.mpop.token", null);
                accountManager.setAuthToken(account, "ru.pelraro.oauth2.access", null);
                accountManager.setAuthToken(account, "ru.pelraro.oauth2.refresh", null);
                accountManager.setPassword(account, null);
                accountManager.setUserData(account, "key_unauthorized", "value_unauthorized");
            }
        });
    }

    /**
     * Executes the sync command directly on the RequestArbiter with no listener. The caller only
     * starts the sync and gets no result.
     */
    @Override
    public void requestSync(Account account, String authority, Bundle extra) {
        SyncCmd.SyncParams params = new SyncCmd.SyncParams(account, authority, extra);
        SyncCmd cmd = new SyncCmd(getApplicationContext(), params);
        cmd.execute(RequestArbiter.from(getApplicationContext()));
    }

    /**
     * Does nothing when there is no current profile. Otherwise it marks the sync as manual and
     * expedited, which are ContentResolver extras that ask the sync framework to run it now, and
     * passes the given authority through.
     */
    @Override
    public void requestUrgentSync(String authority) {
        MailboxProfile mailboxProfile = getMailboxContext().getProfile();
        if (mailboxProfile != null) {
            Account account = new Account(mailboxProfile.getLogin(), "com.my.mail");
            Bundle bundle = new Bundle();
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            requestSync(account, authority, bundle);
        }
    }

    /**
     * Removes the stored current-account login. cleanCommonData calls it when the last account is
     * gone.
     */
    private void deleteSavedProfile() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("cur_account_login");
        editor.apply();
    }

    /**
     * Writes true under the banners download key with apply, which persists asynchronously.
     */
    private void clearFirstLaunchBannersDownloadFlag() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("banners_download", true);
        editor.apply();
    }

    /**
     * Drops the profile both from the original cache, keyed by class and login, and from the
     * accounts cache, so neither returns it afterwards.
     */
    private void removeAccountFromCache(MailboxProfile mailboxProfile) {
        getOriginalCache().remove(MailboxProfile.class, mailboxProfile.getLogin());
        getCache().getAccountsCache().remove(mailboxProfile.getLogin());
    }

    /**
     * Uses the origin profile, so the choice is made against the real current account rather than
     * any derived context.
     */
    public MailboxProfile getNextMailboxProfile() {
        return getNextMailboxProfile(getMailboxContextOrigin().getProfile());
    }

    /**
     * Returns the first account from getAccounts that is not equal to the given profile, or null
     * if there is none. For example, with accounts A and B and profile A it returns B; with only A
     * it returns null; with a null profile it returns A.
     */
    public MailboxProfile getNextMailboxProfile(MailboxProfile mailboxProfile) {
        MailboxProfile next = null;
        for (MailboxProfile inAccount : getAccounts()) {
            if (!inAccount.equals(mailboxProfile)) {
                next = inAccount;
                break;
            }
        }
        return next;
    }

    /**
     * Wrapping in SerialExecutionCommand runs sends through serial execution instead of alongside
     * other requests. The listener is attached directly.
     */
    @Override
    public void addMessageToQueueForSending(final SendMessagePersistParamsImpl params, final CommandCompleteListener complete) {
        SendMessageCmd sendMessageCmd = new SendMessageCmd(getApplicationContext(), params);
        submitRequest(SerialExecutionCommand.wrap(sendMessageCmd), complete);
    }

    /**
     * Marks the transaction TO_CANCEL locally. On completion, whatever the result, it notifies the
     * money content URI and schedules a persisted SyncCancelledTransactionsJob that waits for
     * charging and an idle device. The caller's listener is called last when present.
     */
    @Override
    public void cancelMoneyTransaction(String transactionId, CommandCompleteListener onCommandCompleted) {
        UpdateAttachMoney.Params params = new UpdateAttachMoney.Params<>(transactionId, AttachMoney.State.TO_CANCEL);
        UpdateAttachMoneyInternalState stateCmd = new UpdateAttachMoneyInternalState(getApplicationContext(), params);
        submitRequest(stateCmd, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(@NonNull Command completedCommand) {
                notifyResourceChanged(AttachMoney.CONTENT_URI);
                SyncCancelledTransactionsJob job = new SyncCancelledTransactionsJob();
                JobScheduler2 js = Locator.from(getApplicationContext()).locate(JobScheduler2.class);
                js.schedule(new JobParams.Builder(job).setPersisted().setRequiresCharging().setRequiresDeviceIdle().build());
                if (onCommandCompleted != null) {
                    onCommandCompleted.onCommandComplete(completedCommand);
                }
            }
        });
    }

    /**
     * Sets the account on the caller's object before the insert, so the passed AttachMoney is
     * changed as well.
     */
    @Override
    public void persistAttachMoney(AttachMoney attachMoney, String account) {
        attachMoney.setAccount(account);
        submitRequest(new InsertAttachMoneyCmd(getApplicationContext(), attachMoney));
    }

    /**
     * The delete of the old stored send params is placed at the front of the send command. The old
     * entry is removed before the new message is queued, inside the same serial request.
     */
    @Override
    public void deleteAndAddMessageToQueueForSending(final long messageIdForDelete, final SendMessagePersistParamsImpl createdParams,
                                                     final CommandCompleteListener listener) {
        SendMessageCmd sendMessageCmd = new SendMessageCmd(getApplicationContext(), createdParams);
        DeleteSendMessageParamsCmd deleteSendMessageParamsCmd = new DeleteSendMessageParamsCmd(getApplicationContext(), messageIdForDelete);
        sendMessageCmd.addCommandAtFront(deleteSendMessageParamsCmd);
        submitRequest(SerialExecutionCommand.wrap(sendMessageCmd), listener);
    }

    /**
     * Besides the usual checks, requires the WRITE_EXTERNAL_STORAGE permission because files are
     * saved under dirForSaving. The returned command allows cancelling the download.
     */
    @Override
    public CancellableCommand loadAttaches(AccessCallBackHolder holder, Collection<AttachInformation> attaches, String from,
                                           String messageId, String dirForSaving, ProgressObserver<AttachmentsDownloadCommand.LoadAttachesCallback> observer, CommandCompleteListener complete) throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess()
                .checkPermissions(Permission.WRITE_EXTERNAL_STORAGE);
        return submitRequest(new AttachmentsDownloadCommand(getApplicationContext(), getMailboxContext(), attaches, from, messageId,
                dirForSaving, observer), complete);
    }

    /**
     * Has no pin check. The load command is built from the message's link group id, sender and
     * message id. It is given to AttachLinkUpdateCommand, which applies the fresh links to this
     * content. Only the update command is submitted.
     */
    @Override
    public void refreshAttachLinks(AccessCallBackHolder holder, MailMessageContent content, CommandCompleteListener complete) throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkAuthorizedAccess();
        AttachLinkLoadCommand.Params params = new AttachLinkLoadCommand.Params(getMailboxContext(), content.getAttachLinkGroupId(),
                content.getFrom(), content.getId());
        AttachLinkLoadCommand loadLinks = new AttachLinkLoadCommand(getApplicationContext(), params);
        AttachLinkUpdateCommand updateCommand = new AttachLinkUpdateCommand(getApplicationContext(), getMailboxContext(), content, loadLinks);
        submitRequest(updateCommand, complete);
    }

    /**
     * The cloud destination comes from a string resource and so depends on the current locale. The
     * listener is attached directly, without the auth wrapper.
     */
    @Override
    public void saveAttachmentToCloud(AccessCallBackHolder holder, CommandCompleteListener complete, Collection<Attach> attaches) throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess();
        final MailboxContext mailboxContext = getMailboxContext();
        BaseCommand command = new BaseCommand(getApplicationContext(), mailboxContext, SaveAttachmentsToCloudCommand.class);
        String cloudDest = getApplicationContext().getString(R.string.cloud_folder_to_save);
        command.addCommand(new SaveAttachmentsToCloudCommand(getApplicationContext(), new SaveAttachmentsToCloudCommand.Params(
                mailboxContext, attaches, cloudDest)));
        submitRequest(command, complete);
    }

    /**
     * Checks access on the folder's account, then groups folder creation by name with the same
     * reload used in updateFolder and deleteFolder, so the new folder appears in the cache.
     */
    @Override
    public void createFolder(AccessCallBackHolder holder, final MailBoxFolder mailBoxFolder, CommandCompleteListener complete) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(mailBoxFolder.getAccountName());
        BaseCommand<?, ?> group = new BaseCommand(getApplicationContext(), mailboxContext, CreateFolder.class);
        group.addCommand(new CreateFolder(getApplicationContext(), new CreateFolder.Params(mailboxContext, mailBoxFolder.getName())));
        LoadMailsParams<Long> params = new LoadMailsParams<>(mailboxContext, 0L, 0, 0);
        SyncCommandBuilder commandBuilder = SyncCommandBuilder.fromContext(getApplicationContext());
        group.addCommand(commandBuilder.createLoadCommand(params));
        OnAuthCommandCompletedWithListener listener = new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, complete);
        submitRequest(group, listener);
    }

    /**
     * Wraps the caller-provided command in a BaseMailboxCommand request for the current context.
     * The Unchecked wrapper reports cancelled results too, and the request is returned for
     * cancelling.
     */
    @Override
    public CancellableCommand shareApp(AccessCallBackHolder holder, Command shareCommand, CommandCompleteListener complete) throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess();
        BaseMailboxCommand command = BaseMailboxCommand.createRequest(getApplicationContext(), getMailboxContext(), shareCommand);
        return submitRequest(command, new OnAuthCommandCompletedWithListenerUnchecked(holder, getMailboxContext().getProfile(), this, complete));
    }

    /**
     * Submits a folder login request for the current mailbox.
     *
     * @param holder accessibility interface available for data manager. Provide access to check such things as available access loading data.
     * @param login  folder login data
     */
    @Override
    public void loginInFolder(AccessCallBackHolder holder, MailboxContext mailboxContext, FolderLoginCommand2 login, CommandCompleteListener listener) throws AccessibilityException {
        getAccessChecker()
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess();
        submitRequest(new FolderLoginSyncCommand(getApplicationContext(), getMailboxContext(), login), listener);
    }

    /**
     * Checks the account, then the folder that the filter moves mail into, before building the
     * command. A missing folder can fail the check after a load has been submitted.
     */
    @Override
    public void createFilter(String accountName, AccessCallBackHolder holder, FilterParameters filterParameters, CommandCompleteListener listener) throws AccessibilityException {
        MailboxContext context = getMailboxContextAndCheckAccess(accountName);
        checkFilterFolder(holder, filterParameters);
        CreateFilterCmd cmd = new CreateFilterCmd(getApplicationContext(), context, filterParameters);
        OnAuthCommandCompletedWithListener wrappedListener = new OnAuthCommandCompletedWithListener(holder, context.getProfile(), this, listener);
        submitRequest(cmd, wrappedListener);
    }

    /**
     * Same checks as createFilter. The wrapper command updates the filter identified by filterId.
     */
    @Override
    public void updateFilter(String accountName, AccessCallBackHolder holder, FilterParameters filterParameters, String filterId, CommandCompleteListener listener) throws AccessibilityException {
        MailboxContext context = getMailboxContextAndCheckAccess(accountName);
        checkFilterFolder(holder, filterParameters);
        UpdateFilterCommandWrapper cmd = new UpdateFilterCommandWrapper(getApplicationContext(), context, filterParameters, filterId);
        OnAuthCommandCompletedWithListener wrappedListener = new OnAuthCommandCompletedWithListener(holder, context.getProfile(), this, listener);
        submitRequest(cmd, wrappedListener);
    }

    /**
     * The move folder is looked up for the current profile. The folder access check runs on the
     * current access checker, not on one built for the filter's account.
     */
    private void checkFilterFolder(AccessCallBackHolder holder, FilterParameters filterParameters) throws AccessibilityException {
        MailBoxFolder folder = getFolder(holder, filterParameters.getMoveFolderId());
        getAccessChecker().checkFolderAccess(folder);
    }

    /**
     * No access check and no auth wrapper; it only queries whether a filter with these parameters
     * exists.
     */
    @Override
    public void checkFilterExisting(FilterParameters filterParameters, CommandCompleteListener listener) {
        submitRequest(new FilterExistenceCommand(getApplicationContext(), getMailboxContext(), filterParameters), listener);
    }

    /**
     * Like the other account and phone requests below, it checks access for accountName, wraps one
     * server command in a BaseMailboxCommand request for that context, and routes completion
     * through a wrapper that drops cancelled results.
     */
    @Override
    public void deleteAccount(AccessCallBackHolder holder, String accountName, CommandCompleteListener listener) throws AccessibilityException {
        MailboxContext context = getMailboxContextAndCheckAccess(accountName);
        DeleteAccountCommand deleteAccountCommand = new DeleteAccountCommand(getApplicationContext(), new DeleteAccountCommand.Params(context));
        BaseMailboxCommand group = BaseMailboxCommand.createRequest(getApplicationContext(), context, deleteAccountCommand);
        OnAuthCommandCompletedWithListener wrappedListener = new OnAuthCommandCompletedWithListener(holder, context.getProfile(), this, listener);
        submitRequest(group, wrappedListener);
    }

    /**
     * Sends the token with the DELETE_ACCOUNT target and the phone number stored for this account
     * by AccountPhoneSettingsActivity.
     */
    @Override
    public void callForDeleteAccount(AccessCallBackHolder holder, String accountName, String token, CommandCompleteListener listener) throws AccessibilityException {
        MailboxContext context = getMailboxContextAndCheckAccess(accountName);
        String phoneNumber = AccountPhoneSettingsActivity.getPhoneNumber(getApplicationContext(), accountName);
        TokensSendCommand cmd = new TokensSendCommand(getApplicationContext(),
                new TokensSendCommand.Params(context, token, TokensSendCommand.Target.DELETE_ACCOUNT, phoneNumber));
        BaseMailboxCommand command = BaseMailboxCommand.createRequest(getApplicationContext(), context, cmd);
        OnAuthCommandCompletedWithListener wrappedListener = new OnAuthCommandCompletedWithListener(holder, context.getProfile(), this, listener);
        submitRequest(command, wrappedListener);
    }

    /**
     * Same as callForDeleteAccount, but with the CHECK_PHONE target. It also uses the stored phone
     * number.
     */
    @Override
    public void callForCheckPhone(AccessCallBackHolder holder, String accountName, String token, CommandCompleteListener listener) throws AccessibilityException {
        MailboxContext context = getMailboxContextAndCheckAccess(accountName);
        String phoneNumber = AccountPhoneSettingsActivity.getPhoneNumber(getApplicationContext(), accountName);
        TokensSendCommand cmd = new TokensSendCommand(getApplicationContext(),
                new TokensSendCommand.Params(context, token, TokensSendCommand.Target.CHECK_PHONE, phoneNumber));
        BaseMailboxCommand command = BaseMailboxCommand.createRequest(getApplicationContext(), context, cmd);
        OnAuthCommandCompletedWithListener wrappedListener = new OnAuthCommandCompletedWithListener(holder, context.getProfile(), this, listener);
        submitRequest(command, wrappedListener);
    }

    /**
     * Uses the CHANGE_PHONE target and sends the new phone passed by the caller instead of the
     * stored one.
     */
    @Override
    public void callForChangePhone(AccessCallBackHolder holder, String accountName, String token, String newPhone, CommandCompleteListener listener) throws AccessibilityException {
        MailboxContext context = getMailboxContextAndCheckAccess(accountName);
        TokensSendCommand cmd = new TokensSendCommand(getApplicationContext(),
                new TokensSendCommand.Params(context, token, TokensSendCommand.Target.CHANGE_PHONE, newPhone));
        BaseMailboxCommand command = BaseMailboxCommand.createRequest(getApplicationContext(), context, cmd);
        OnAuthCommandCompletedWithListener wrappedListener = new OnAuthCommandCompletedWithListener(holder, context.getProfile(), this, listener);
        submitRequest(command, wrappedListener);
    }

    /**
     * Builds the phone check from DeleteAccountCommand.Params, which here only carries the
     * context.
     */
    @Override
    public void checkPhone(AccessCallBackHolder holder, String accountName, CommandCompleteListener listener) throws AccessibilityException {
        MailboxContext context = getMailboxContextAndCheckAccess(accountName);
        CheckPhoneCmd checkPhoneCmd = new CheckPhoneCmd(getApplicationContext(), new DeleteAccountCommand.Params(context));
        BaseMailboxCommand group = BaseMailboxCommand.createRequest(getApplicationContext(), context, checkPhoneCmd);
        OnAuthCommandCompletedWithListener wrappedListener = new OnAuthCommandCompletedWithListener(holder, context.getProfile(), this, listener);
        submitRequest(group, wrappedListener);
    }

    /**
     * Passes code and token through DeleteAccountConfirmCommand.Params, the same params type that
     * changePhoneConfirm and deleteAccountConfirm use.
     */
    @Override
    public void checkPhoneConfirm(AccessCallBackHolder holder, String accountName, String token, String code, CommandCompleteListener listener)
            throws AccessibilityException {
        MailboxContext context = getMailboxContextAndCheckAccess(accountName);
        CheckPhoneConfirmCmd confirmCmd = new CheckPhoneConfirmCmd(getApplicationContext(), new DeleteAccountConfirmCommand.Params(context, code, token));
        BaseMailboxCommand group = BaseMailboxCommand.createRequest(getApplicationContext(), context, confirmCmd);
        OnAuthCommandCompletedWithListener wrappedListener = new OnAuthCommandCompletedWithListener(holder, context.getProfile(), this, listener);
        submitRequest(group, wrappedListener);
    }

    @Override
    public void checkEmailInSystemAddressBook(String email, CommandCompleteListener listener) {
        submitRequest(new ContactCheckCommand(getApplicationContext(), email), listener);
    }

    @Override
    public void changePhone(AccessCallBackHolder holder, String accountName, String token, String phone, CommandCompleteListener listener)
            throws AccessibilityException {
        MailboxContext context = getMailboxContextAndCheckAccess(accountName);
        ChangePhoneCommand changePhoneCommand = new ChangePhoneCommand(getApplicationContext(), new ChangePhoneCommand.Params(context, token, phone));
        BaseMailboxCommand group = BaseMailboxCommand.createRequest(getApplicationContext(), context, changePhoneCommand);
        OnAuthCommandCompletedWithListener wrappedListener = new OnAuthCommandCompletedWithListener(holder, context.getProfile(), this, listener);
        submitRequest(group, wrappedListener);
    }

    @Override
    public void changePhoneConfirm(AccessCallBackHolder holder, String accountName, String token, String code, CommandCompleteListener listener)
            throws AccessibilityException {
        MailboxContext context = getMailboxContextAndCheckAccess(accountName);
        ChangePhoneConfirmCmd confirmCmd = new ChangePhoneConfirmCmd(getApplicationContext(), new DeleteAccountConfirmCommand.Params(context, code, token));
        BaseMailboxCommand group = BaseMailboxCommand.createRequest(getApplicationContext(), context, confirmCmd);
        OnAuthCommandCompletedWithListener wrappedListener = new OnAuthCommandCompletedWithListener(holder, context.getProfile(), this, listener);
        submitRequest(group, wrappedListener);
    }

    @Override
    public void deleteAccountConfirm(AccessCallBackHolder holder, String accountName, String token, String code, CommandCompleteListener listener)
            throws AccessibilityException {
        MailboxContext context = getMailboxContextAndCheckAccess(accountName);
        // The anonymous subclass replaces response parsing: every response that reaches
        // post-processing becomes an empty CommandResult.
        DeleteAccountConfirmCommand deleteAccountCommand = new DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, CommandResult>(getApplicationContext(), new DeleteAccountConfirmCommand.Params(context, code, token)) {
            @Override
            protected CommandResult onPostExecuteRequest(NetworkCommand.Response responseObj) throws NetworkCommand.PostExecuteException {
                return new CommandResult();
            }
        };
        BaseMailboxCommand group = BaseMailboxCommand.createRequest(getApplicationContext(), context, deleteAccountCommand);
        OnAuthCommandCompletedWithListener wrappedListener = new OnAuthCommandCompletedWithListener(holder, context.getProfile(), this, listener);
        submitRequest(group, wrappedListener);
    }

    /**
     * Has no access check. It builds a thread-helper condition with the requested state and lets
     * HelpersRepository update it. The callback reports the outcome directly.
     */
    @Override
    public void setThreadsEnable(String login, boolean isEnabled, HelpersApi.UpdateCallback callback) {
        BaseMailboxContext context = new BaseMailboxContext(getAccount(login));
        HelperCondition condition = new HelperCondition(HelperType.THREAD_HELPER.getIndex()).setEnabled(isEnabled);
        Application app = getApplicationContext();
        HelpersApi helpersRepository = HelpersRepository.from(app);
        helpersRepository.updateStateWithCallback(context, condition, callback);
    }

    /**
     * On an OK status, it requests an offline sync for the login with an empty bundle and then
     * reports the new state. Any other status reports a failure. The listener is called in both
     * cases, so it must not be null.
     */
    @Override
    public void setMetaThreadsEnabled(final boolean isEnabled, final String login, final MetaThreadsOptionChangeListener listener) {
        SetMetaThreadsEnabledCmd cmd = new SetMetaThreadsEnabledCmd(getApplicationContext(), new BaseMailboxContext(getAccount(login)), isEnabled);
        submitRequest(cmd, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(@NonNull Command completedCommand) {
                if (CommandStatusUtils.statusOK(cmd.getResult())) {
                    Bundle bundle = new Bundle();
                    requestSyncOffline(login, bundle);
                    listener.onStateChanged(isEnabled);
                } else {
                    listener.onUpdateOptionFailed();
                }
            }
        });
    }

    /**
     * Syncs settings for the current profile only, through AppSettingsSync.
     */
    @Override
    public void requestSettingsSync() {
        AppSettingsSync.from(getApplicationContext()).syncSettingsForAccount(getMailboxContext().getProfile());
    }

    @Override
    public void getSendMessagePersistParams(long msgForSentId, CommandCompleteListener complete) {
        submitRequest(new SelectSendMessagePersistParamsById(getApplicationContext(), msgForSentId), complete);
    }

    @Override
    public void addAccountsChangeListener(AccountsChangeListener accountsListener) {
        mAccountChangedListener.add(accountsListener);
    }

    @Override
    public void removeAccountsChangeListener(AccountsChangeListener accountsListener) {
        mAccountChangedListener.remove(accountsListener);
    }

    @Override
    public void addOnFolderNotExistsListener(OnFolderNotExistsListener listener) {
        mOnFolderNotExistsListener.add(listener);
    }

    @Override
    public void removeOnFolderNotExistsListener(OnFolderNotExistsListener listener) {
        mOnFolderNotExistsListener.remove(listener);
    }

    @Override
    public void folderNotExists() {
        setFolderId(MailBoxFolder.FOLDER_ID_INBOX);
        notifyFolderNotExists();
    }

    private void notifyFolderNotExists() {
        for (OnFolderNotExistsListener listener : mOnFolderNotExistsListener) {
            listener.onFolderNotExists();
        }
    }

    private void notifyAccountLoggedIn(@NonNull MailboxProfile profile) {
        for (AccountsChangeListener accountsChangedListener : mAccountChangedListener) {
            accountsChangedListener.onAccountLoggedIn(profile);
        }
    }

    private void notifyAccountLoggedOut(@NonNull MailboxProfile profile) {
        for (AccountsChangeListener accountChangedListener : mAccountChangedListener) {
            accountChangedListener.onAccountLoggedOut(profile);
        }
    }

    @Override
    public PinStorage getPinStorage() {
        return mAccountManagerPinStorage;
    }

    /**
     * Wraps the profile edit in MailCheckUserEditCommand for the account's context. Completion
     * drops cancelled results.
     */
    @Override
    public void setDenyPersonalDataProcessing(AccessCallBackHolder holder, String account, final boolean deny, CommandCompleteListener completeListener)
            throws AccessibilityException {
        MailboxContext context = getMailboxContextAndCheckAccess(account);
        UserEditCommand editProfileCmd = new UserEditCmd(getApplicationContext(), context)
                .denyPersonalData(deny);
        MailCheckUserEditCommand userEditCommand = new MailCheckUserEditCommand(getApplicationContext(), context, editProfileCmd);
        submitRequest(userEditCommand, new OnAuthCommandCompletedWithListener(holder, context.getProfile(), this, completeListener));
    }

    @Override
    public void updateLocalPushPollingPeriod(@NonNull Configuration config) {
        submitRequest(new UpdatePushPollingCmd(getApplicationContext(), config));
    }

    /**
     * Carries the listener as its parameter and runs onResumed on the SYNC single-command
     * executor, after the arbiter has been resumed.
     */
    private static class OnRequestArbiterResumedCommand extends Command<RequestArbiterStateListener, Void> {

        public OnRequestArbiterResumedCommand(RequestArbiterStateListener listener) {
            super(listener);
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext context) {
            return context.getSingleCommandExecutor("SYNC");
        }

        @Nullable
        @Override
        protected Void onExecute(CommandContext context) {
            getParams().onResumed(context);
            return null;
        }
    }

    /**
     * Splits logout into two phases around stopping the arbiter. onStopped runs on the main thread
     * while requests are halted. onResumed runs afterwards on the SYNC executor with the arbiter's
     * command context.
     */
    private interface RequestArbiterStateListener {
        void onResumed(CommandContext context);

        @UiThread
        void onStopped();
    }

    /**
     * Acts as both the connection callback and the result callback for one Credentials API client.
     * client and credential must be set before connect, because onConnected uses them.
     */
    @LogConfig(logLevel = Level.D, logTag = "SmartLockLogoutConnectionCallback")
    private static class SmartLockLogoutConnectionCallback implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

        private static final Log LOG = Log.getLog(SmartLockLogoutConnectionCallback.class);
        private GoogleApiClient client;
        private Credential credential;

        /**
         * Issues two calls once connected: saving the credential and disabling automatic sign-in.
         * Each result comes back to onResult, where it is only logged.
         */
        @Override
        public void onConnected(@Nullable Bundle bundle) {
            Auth.CredentialsApi.save(client, credential).setResultCallback(this);
            Auth.CredentialsApi.disableAutoSignIn(client).setResultCallback(this);
            LOG.d("onConnected");
        }

        @Override
        public void onConnectionSuspended(int i) {
            LOG.d("onConnectionSuspended");
        }

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            LOG.d("onConnectionFailed");
        }

        @Override
        public void onResult(@NonNull Status status) {
            LOG.d("onResult, status =" + status);
        }
    }

    /**
     * Builds a credential for the login with a null password and a client that uses the
     * Credentials API. The callback's fields are assigned before connect, so they are in place
     * when onConnected runs.
     */
    private void logoutFromSmartLock(MailboxContext context) {
        String login = context.getProfile().getLogin();
        Credential credential = new Credential.Builder(login).setPassword(null).build();
        SmartLockLogoutConnectionCallback connectionCallback = new SmartLockLogoutConnectionCallback();
        GoogleApiClient client = new GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks(connectionCallback)
                .addOnConnectionFailedListener(connectionCallback)
                .addApi(Auth.CREDENTIALS_API).build();
        connectionCallback.client = client;
        connectionCallback.credential = credential;
        client.connect();
    }

    /**
     * Linear search over the accounts from the database, comparing by login. Returns the first
     * match, or null when none matches. login must not be null.
     */
    @Override
    public MailboxProfile getAccountFromDB(String login) {
        MailboxProfile result = null;
        List<MailboxProfile> accounts = getAccountsFromDB();
        for (MailboxProfile inAccount : accounts) {
            if (login.equals(inAccount.getLogin())) {
                result = inAccount;
                break;
            }
        }
        return result;
    }

    /**
     * Blocks the calling thread on the future until the database command finishes. A failed
     * response, an interruption or an execution error yields an empty list, so callers cannot tell
     * an error from having no accounts.
     */
    @Override
    public List<MailboxProfile> getAccountsFromDB() {
        RequestArbiter from = RequestArbiter.from(getApplicationContext());
        LoadAccountsInMailCacheCmd command = new LoadAccountsInMailCacheCmd(getApplicationContext());
        try {
            CommandFuture future = command.execute(from);
            AsyncDbHandler.CommonResponse<MailboxProfile, String> response = (AsyncDbHandler.CommonResponse) future.get();
            if (!response.isFailed()) {
                return response.getList();
            }
        } catch (InterruptedException | ExecutionException e) {
            LOG.e(e.getMessage(), e);
        }
        return new ArrayList<>();
    }

    /**
     * Builds a new context for the named account on each call and checks data manager, pin and
     * authorization access on it. The context is returned only if every check passes.
     */
    private MailboxContext getMailboxContextAndCheckAccess(String accountName) throws AccessibilityException {
        MailboxContext context = new BaseMailboxContext(getAccount(accountName));
        MailboxAccessChecker accessChecker = new MailboxAccessChecker(getApplicationContext(), context, this);
        accessChecker
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess();
        return context;
    }

    /**
     * Passes an empty bundle straight through, without the sync type and folder extras that the
     * two-argument overload adds.
     */
    public void requestSyncOfflineData(String profileName) {
        requestSyncOffline(profileName, new Bundle());
    }

    /**
     * Picks the threads or messages sync type from the thread-view setting and adds the current
     * folder id before requesting the sync. The caller's bundle is changed in place.
     */
    public void requestSyncOfflineData(String profileName, Bundle bundle) {
        LOG.d("requestSyncOfflineData login=" + profileName);
        Context context = getApplicationContext();
        String syncType = BaseSettingsActivity.isThreadViewEnabled(context) ? "sync_type_threads" : "sync_type_messages";
        bundle.putString("sync_type_extra", syncType);
        bundle.putLong("sync_folder_extra", getCurrentFolderId());
        requestSyncOffline(profileName, bundle);
    }

    /**
     * Adds the manual and expedited flags to the given bundle and requests a sync on the offline
     * authority for the account named by profileName.
     */
    private void requestSyncOffline(String profileName, Bundle bundle) {
        Account account = new Account(profileName, "com.my.mail");
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        requestSync(account, "com.my.mailbox.offline", bundle);
    }

    @Override
    public AdsManager getAdsManager() {
        return mAdsManager;
    }

    @Override
    public ThreadManager getThreadManager() {
        return mThreadManager;
    }

    @Override
    public MailManager getMailManager() {
        return mMailManager;
    }

    @Override
    public UndoCommandHolder getUndoController() {
        return mUndoController;
    }

    /**
     * Submits the lock before starting the operation, so the lock is queued before the operation's
     * own requests. Unlock callbacks run on the main thread.
     */
    @Override
    public <T> void lockSyncUntil(LockSyncUntil<T> operation) {
        // The sync lock is held until operation's future ends; both success and error release it.
        final SyncLockCommand lockTask = new SyncLockCommand();
        submitRequest(lockTask);
        final CommandFuture<T> future = operation.lockUntil();
        future.observe(MainThreadProvider.getMainThread(), new CommandCompleteCallback<T>() {
            @Override
            public void onComplete() {
                lockTask.unlock();
            }

            @Override
            public void onError(Exception e) {
                lockTask.unlock();
                super.onError(e);
            }
        });
    }

    @Override
    public void requestLogoutAll() {
        requestLogoutAll(getAccounts());
    }

    /**
     * Cancels pending requests and stops the arbiter. In onStopped, on the main thread, each
     * profile is cleaned and its removal commands are queued; common data is then cleared and the
     * account is set to null. In onResumed, the queued group runs and is awaited, and then a
     * shrink runs with a one-minute limit; on timeout the shrink future is cancelled. Errors are
     * logged and never rethrown.
     */
    public void requestLogoutAll(final List<MailboxProfile> profiles) {
        LOG.d("Starting async part of login");
        cancelRequests();
        stopRequestArbiter(new RequestArbiterStateListener() {

            // Filled in onStopped and executed in onResumed. stopRequestArbiter always calls
            // onStopped before it schedules onResumed.
            private final CompositeCommand mLogoutGroup = new CompositeCommand();

            @UiThread
            @Override
            public void onStopped() {
                for (MailboxProfile profile : profiles) {
                    cleanProfile(profile);
                    Application context = getApplicationContext();
                    mLogoutGroup.addCommand(new ClearUserProfileDataCommand(context, profile.getLogin()));
                    mLogoutGroup.addCommand(new DeleteProfileCommand(context, profile));
                    mLogoutGroup.addCommand(new AccountLogoutCommand(context, profile));
                    mLogoutGroup.addCommand(new RemoveAccountDataFromCacheCommand(getOriginalCache(), profile.getLogin()));
                    // The image loader can be null for this login; in that case no image cache
                    // command is added.
                    MailImageLoader loader = ImageLoader.getInstance(context).forLogin(profile.getLogin());
                    if (loader != null) {
                        mLogoutGroup.addCommand(loader.createClearAccountCacheCommand(context));
                    }
                }
                cleanCommonData();
                // Calling setAccount with null here notifies no account listeners, because the
                // origin profile is then null.
                setAccount(null);
            }

            @Override
            public void onResumed(CommandContext commandContext) {
                CommandFuture<?> future = null;
                try {
                    // get blocks the SYNC executor thread until the whole removal group finishes,
                    // so the shrink starts only after every row has been deleted.
                    mLogoutGroup.execute(commandContext).observe(MainThreadProvider.getMainThreadAsync(),
                            new CommandCompleteCallback<Object>() {
                                @Override
                                public void onComplete() {
                                    LOG.d("Async part of login is complete");
                                }
                            }).get();
                    DatabaseShrinkCmd cmd = createShrinkCommand();
                    future = cmd.execute(commandContext);
                    future.get(1, TimeUnit.MINUTES);
                } catch (TimeoutException e) {
                    LOG.e("Shrink after logout timeout", e);
                    if (future != null) {
                        future.cancel(true);
                    }
                } catch (Exception e) {
                    LOG.e("Shrink after logout exception", e);
                }
            }
        });
    }

    /**
     * Removes the account from the account store with no callback, so the outcome is not observed.
     */
    private void removeFromAccountManager(MailboxProfile profile) {
        Account account = new Account(profile.getLogin(), "com.my.mail");
        AccountStore accountManager = Authenticator.getAccountStore(getApplicationContext());
        accountManager.removeAccount(account, null, null);
    }

    /**
     * Publishes a LOGOUT status for the account first, so send progress shown for it can react. It
     * then cancels requests and stops the arbiter. In onStopped, on the main thread: Smart Lock
     * logout, the onLogout hook, profile cleanup, then a switch to the next account. In onResumed:
     * delete stored data, clear caches, run the optional logout command, then shrink.
     */
    private void logout(final MailboxContext mailboxContext, final Command logoutCommand, final LogoutLastAccountListener logoutLastAccountListener) {
        LOG.d("Logout begin");
        SendMessageProgressRelay relay = Locator.from(getApplicationContext()).locate(SendMessageProgressRelay.class);
        relay.publishProgress(SendMessageProgressDetachableStatus
                .getBuilder()
                .setMessageAccount(mailboxContext.getProfile().getLogin())
                .setCurrentOperationStatus(NotificationType.LOGOUT)
                .build());
        cancelRequests();
        stopRequestArbiter(new RequestArbiterStateListener() {
            @UiThread
            @Override
            public void onStopped() {
                final MailboxProfile profile = mailboxContext.getProfile();
                logoutFromSmartLock(mailboxContext);
                onLogout(mailboxContext);
                cleanProfile(profile);
                LOG.d("Switching to next account");
                // switchToNextAccount may call setAccount. The new account is therefore active
                // before the async removal group is built in onResumed.
                MailboxProfile next = switchToNextAccount(profile);
                LOG.d("Switched to account " + next);
                // Common data is cleared only when no account is left, and only then is the caller
                // told about a full logout. When another account remains, the listener is not
                // called.
                if (next == null) {
                    cleanCommonData();
                }
                if (next == null && logoutLastAccountListener != null) {
                    LOG.d("Notifying UI full logout");
                    logoutLastAccountListener.onLogout(profile);
                } else {
                    LOG.d("Logout not notified. Listener: " + logoutLastAccountListener + ", nextProfile: " + next);
                }
            }

            @Override
            public void onResumed(CommandContext commandContext) {
                LOG.d("Starting async part of logout");
                // The login is read once so every removal command targets the logged-out account,
                // even though the current account has already changed.
                final String originLogin = mailboxContext.getProfile().getLogin();
                CompositeCommand mLogoutGroup = new CompositeCommand() {
                    {
                        Application context = getApplicationContext();
                        addCommand(new DeleteProfileCommand(context, mailboxContext.getProfile()));
                        addCommand(new ClearUserProfileDataCommand(context, originLogin));
                        addCommand(new RemoveAccountDataFromCacheCommand(getOriginalCache(), originLogin));
                        MailImageLoader loader = ImageLoader.getInstance(context).forLogin(originLogin);
                        if (loader != null) {
                            addCommand(loader.createClearAccountCacheCommand(context));
                        }
                        // This checks the profile after onStopped has already switched accounts,
                        // so the log directory and the image cache are cleared only when no
                        // account is left.
                        if (getMailboxContext().getProfile() == null) {
                            AppComponent component = AppComponent.getComponent(getApplicationContext());
                            addCommand(new ClearFilesCmd(component.getLogDirectory()));
                            addCommand(new ClearCacheCmd(Collections.singletonList(component.getImageCacheDirectory())));
                        }
                        // The optional logout command, added by requestLogout, runs last, after
                        // the local data has been removed.
                        if (logoutCommand != null) {
                            addCommand(logoutCommand);
                        }
                    }
                };
                CommandFuture<?> shrinkFuture = null;
                try {
                    // On the main thread, after the group finishes: when accounts remain, the
                    // widget counter is recomputed from their unread counts. When none remain, the
                    // widget was already reset by cleanCommonData.
                    final CommandCompleteCallback<Object> listener = new CommandCompleteCallback<Object>() {
                        @Override
                        public void onComplete() {
                            LOG.d("Async part of login is complete");
                            List<MailboxProfile> accounts = getAccounts();
                            if (accounts.size() != 0) {
                                LOG.d("Request arbitor not stopped: still have accounts");
                                LOG.d("Recalculation widget counters after logout");
                                AppWidgetHelper.setWidgetCounter(getApplicationContext(), getAccountsUnreadCount());
                            }
                        }
                    };
                    // Waiting on get ensures the removal has finished before the shrink command is
                    // created. The shrink then gets one minute before its future is cancelled.
                    mLogoutGroup.execute(commandContext).observe(MainThreadProvider.getMainThread(), listener).get();
                    DatabaseShrinkCmd cmd = createShrinkCommand();
                    shrinkFuture = cmd.execute(commandContext);
                    shrinkFuture.get(1, TimeUnit.MINUTES);
                } catch (TimeoutException e) {
                    LOG.e("Shrink after logout timeout", e);
                    if (shrinkFuture != null) {
                        shrinkFuture.cancel(true);
                    }
                } catch (Exception e) {
                    LOG.e("Shrink after logout exception", e);
                }
            }
        });
    }

    /**
     * Looks up the database helper for the content authority. It pairs it with a transfer over all
     * SqliteHelper entities, so the shrink covers every entity table.
     */
    private DatabaseShrinkCmd createShrinkCommand() {
        SqliteHelper helper = (SqliteHelper) MailContentProvider.getDataBaseHelper(getApplicationContext(), "com.my.mailbox.content");
        TransferImpl transfer = new TransferImpl(SqliteHelper.getEntities());
        return new DatabaseShrinkCmd(getApplicationContext(), helper, transfer);
    }

    /**
     * Tries to stop all arbiter threads within ten seconds on the logout executor and handles the
     * result on the main thread. A false result is only logged. onStopped runs either way, and the
     * finally block resumes the arbiter and schedules onResumed even if onStopped throws.
     */
    private void stopRequestArbiter(final RequestArbiterStateListener listener) {
        final RequestArbiter requestArbiter = RequestArbiter.from(getApplicationContext());
        new RequestArbiterStopCmd(requestArbiter, 10, TimeUnit.SECONDS).execute(getLogoutExecutorSelector()).observe(MainThreadProvider.getMainThread(),
                new ObservableCallbackAdapter<Boolean>() {
                    @Override
                    public void onDone(Boolean allStopped) {
                        try {
                            if (!allStopped) {
                                LOG.w("One or more threads of RequestArbiter was frozen");
                            }
                            listener.onStopped();
                        } finally {
                            requestArbiter.resume();
                            new OnRequestArbiterResumedCommand(listener).execute(requestArbiter);
                        }
                    }
                });
    }

    /**
     * Clears this login's notifications, cached contacts, account-store state, caches, default
     * subscription, send service state, contact shortcuts and new-message channel. Marking the
     * profile as deleting comes before it is removed from the account store.
     */
    private void cleanProfile(MailboxProfile profile) {
        LOG.d("Clearing notifications");
        NotificationHandler notificationHandler = NotificationHandler.from(getApplicationContext());
        notificationHandler.clearErrorNotification(profile.getLogin());
        notificationHandler.clearNotification(new ClearNotificationParams.Builder(profile.getLogin()).build());
        LOG.d("Cleaning up address book cache");
        AddressBookFragment.removeContactsOfAccount(profile.getLogin());
        LOG.d("Marking profile as deleting");
        markProfileAsDeleting(profile);
        LOG.d("Removing account from cache");
        removeAccountFromCache(profile);
        LOG.d("Removing default subscript");
        BaseSettingsActivity.removeDefaultSubscription(getApplicationContext(), profile.getLogin());
        removeFromAccountManager(profile);
        SendMailService.startLogout(getApplicationContext(), profile.getLogin());
        LOG.d("Removing shortcuts with contacts");
        clearContactShortcuts();
        LOG.d("Removing notification channel for contact");
        NotificationChannelsCompat.from(getApplicationContext()).deleteNewMessageUserChannel(profile.getLogin());
    }

    /**
     * Clears state that exists only while any account is signed in: the widget, push registration,
     * observers, the saved current login and the banners flag. Callers run it only once no
     * accounts are left.
     */
    private void cleanCommonData() {
        LOG.d("Clearing widget counter");
        AppWidgetHelper.resetWidget(getApplicationContext());
        LOG.d("Unregister push transport");
        MailApplication application = (MailApplication) getApplicationContext();
        application.getPushTransport().unregister();
        LOG.d("Unregister observers");
        unregisterAll();
        LOG.d("Deleting saved profiles");
        deleteSavedProfile();
        LOG.d("Clearing banners downloads flag");
        clearFirstLaunchBannersDownloadFlag();
    }

    private void markProfileAsDeleting(MailboxProfile currentProfile) {
        // Marks the account as deleting in the account store, so code that checks this mark, such
        // as the logout retry at initialization, can pick it up.
        AccountStore manager = Authenticator.getAccountStore(getApplicationContext());
        Account account = new Account(currentProfile.getLogin(), "com.my.mail");
        Authenticator.markAccountAsDeleting(manager, account);
    }

    /**
     * Changes the account only when there is a current one and it differs from next. For example,
     * with A current and only A known, next is null and setAccount(null) runs. With no current
     * account, nothing changes. next is returned either way.
     */
    private MailboxProfile switchToNextAccount(MailboxProfile mailboxProfile) {
        MailboxProfile next = getNextMailboxProfile(mailboxProfile);
        MailboxProfile current = getMailboxContextOrigin().getProfile();
        if (current != null && !current.equals(next)) {
            setAccount(next);
        }
        return next;
    }

    /**
     * Ignores cancelled commands, so a cancelled message request never counts as received and the
     * notifier never fires. Otherwise it casts to GetMailMessageCommand.
     */
    private static class GetMessageCompleteListenerWrapper implements CommandCompleteListener {
        private final MessageContentReadyNotifier mNotifier;

        private GetMessageCompleteListenerWrapper(MessageContentReadyNotifier notifier) {
            mNotifier = notifier;
        }

        @Override
        public void onCommandComplete(@NonNull Command completedCommand) {
            if (!completedCommand.isCancelled()) {
                mNotifier.notifyMessageContentReceived((GetMailMessageCommand) completedCommand);
            }
        }
    }

    /**
     * Passes the message and both banners to the listener once all three have arrived.
     */
    private static class MessageContentReadyNotifier {
        /**
         * The banners may stay null when their database response was not OK. The notifier still
         * fires with the nulls.
         */
        private BannersContent mBottomBanner;
        private GetMailMessageCommand mCmd;
        private BannersContent mTopBanner;
        /**
         * Records which of the three results have arrived. Being a set, a repeated event is
         * counted once.
         */
        private final Set<Events> mEvents = new HashSet<>();
        private final GetMessageCompletedListener mListener;

        /**
         * A null listener is allowed; events are still recorded, but nothing is called.
         */
        MessageContentReadyNotifier(@Nullable GetMessageCompletedListener listener) {
            mListener = listener;
        }

        void notifyTopBannerReceived(BannersContent topBanner) {
            mTopBanner = topBanner;
            registerEvent(Events.TOP_BANNER_RECEIVED);
            notifyListener();
        }

        void notifyBottomBannerReceived(BannersContent bottomBanner) {
            mBottomBanner = bottomBanner;
            registerEvent(Events.BOTTOM_BANNER_RECEIVED);
            notifyListener();
        }

        void notifyMessageContentReceived(GetMailMessageCommand cmd) {
            mCmd = cmd;
            registerEvent(Events.MESSAGE_CONTENT_RECEIVED);
            notifyListener();
        }

        private void registerEvent(Events event) {
            mEvents.add(event);
        }

        /**
         * Fires when the set holds every enum value. For example, top banner, then message, then
         * bottom banner: the first two calls see sizes 1 and 2, and the third sees 3 and calls the
         * listener. A further event after that would call it again.
         */
        private void notifyListener() {
            if (mEvents.size() == Events.values().length && mListener != null) {
                mListener.onGetMessageCmdCompleted(mCmd, mTopBanner, mBottomBanner);
            }
        }

        /**
         * The number of constants sets the threshold in notifyListener, so a new constant also
         * needs a matching notify method that records it.
         */
        private enum Events {
            TOP_BANNER_RECEIVED,
            BOTTOM_BANNER_RECEIVED,
            MESSAGE_CONTENT_RECEIVED
        }
    }
}
