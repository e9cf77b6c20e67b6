/*
 * Base for the app's mail screens: it ties each activity to the shared CommonDataManager and to a
 * CompositeAccessProcessor, which handles the auth, pin, folder, permission and data-manager
 * failures reported through the AccessibilityErrorDelegate callbacks. onCreate either restores
 * that processor and any pending SetAccountEvent from the saved Bundle or creates a new processor.
 * It then makes this activity the processor's host, and onDestroy unhooks it again. Pin and
 * permission screens started for a result report back to the processor through onRequestResult.
 * Push and open-folder launch intents select the account and folder in the data manager. Resources
 * are served through a theme wrapper built over the application context.
 */
package ru.pelraro.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;

import com.my.mail.R;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.ctrl.dialogs.ResultReceiverDialog;
import ru.pelraro.ctrl.dialogs.UpdateCredentialsDialog;
import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.ThreadHeaderInfo;
import ru.pelraro.fragments.settings.pin.PinStorage;
import ru.pelraro.fragments.settings.pin.PinValidateActivity;
import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.fragments.utils.BackPressDispatcher;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailapp.analytics.MailViewUseCase;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessStateVisitorAcceptor;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsserterLogoutObserver;
import ru.pelraro.mailbox.content.AuthAccessProcessor;
import ru.pelraro.mailbox.content.CompositeAccessProcessor;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.NotificationCleanerLogoutObserver;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.SetAccountEvent;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.SimpleAccessorWrapper;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.util.EventIdRegistry;
import ru.pelraro.util.LaunchCounter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ClearNotificationParams;
import ru.pelraro.util.push.NotificationHandler;
import ru.pelraro.utils.BuildInfo;
import ru.pelraro.utils.lifecycle.host.HostStateListener;

@LogConfig(logLevel = Level.D, logTag = "BaseMailActivity")
public abstract class BaseMailActivity extends AnalyticActivity implements
        ResultReceiverDialog.DialogResultReceiver,
        AccessibilityErrorDelegate,
        CompositeAccessProcessor.HostComposition,
        FolderLoginCallbacks,
        HostStateListener {

    private static final Log LOG = Log.getLog(BaseMailActivity.class);
    /**
     * Runs access actions and events for this activity; its SimpleAccessor is built over this
     * activity and the data manager in onCreate.
     */
    private SimpleAccessor accessor;
    private CommonDataManager commonDataManager;
    private CompositeAccessProcessor accessProcessor;
    @Nullable
    private ContextThemeWrapper themeWrapper;
    /**
     * -1 means setTheme has not been called, and ensureThemeWrapper then falls back to
     * R.style.Mail_Theme.
     */
    private int themeResId = -1;
    /**
     * The account event waiting on the sign-in dialog: it survives recreation through the saved
     * state, is attached in onCreate and detached in onDestroy, and is cleared in onDialogResult
     * once the dialog answers.
     */
    private SetAccountEvent accountEvent;

    @Override
    public DataManager getDataManager() {
        return getCommonDataManager();
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        LOG.d("onCreate " + this);
        // The data manager, accessor and processor are set before super.onCreate, so fragments
        // restored inside super.onCreate can already reach them through the getters.
        commonDataManager = CommonDataManager.from(getApplicationContext());
        accessor = new SimpleAccessorWrapper(new SimpleAccessor(this, commonDataManager));
        LOG.d("onCreate, saveInstanceState = " + saveInstanceState);
        if (saveInstanceState != null) {
            // Reads back the objects stored under the same keys by onSaveInstanceState; a restored
            // account event is re-attached to this new activity instance.
            accessProcessor = (CompositeAccessProcessor) saveInstanceState.getSerializable("access_processor");
            accountEvent = (SetAccountEvent) saveInstanceState.getSerializable("set_account_event");
            if (accountEvent != null) {
                accountEvent.onAttach(this);
            }
        } else {
            // Counted only on a fresh start, not when the activity is recreated from saved state.
            LaunchCounter.countLaunch(this);
            accessProcessor = new CompositeAccessProcessor();
        }
        ensureThemeWrapper();
        super.onCreate(saveInstanceState);

        if (saveInstanceState != null) {
            // Runs after super.onCreate because only then are the restored fragments present to be
            // visited by the processor.
            restoreAccessStates();
        }

        // From here until onDestroy the processor calls back into this activity through
        // HostComposition.
        getAccessProcessor().setHost(this);
        if (isLaunchFromPush()) {
            clearPushNotification();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyOrientationSetting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.d("onResume");
        // The processor is told about the resume before and after the screen protection is
        // applied.
        getAccessProcessor().notifyHostStateChanged();
        // Applied on every resume, so pin and screenshot settings changed on another screen take
        // effect when the user returns.
        applyProtection(this);
        getAccessProcessor().onActivityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getAccessProcessor().notifyHostStateChanged();

    }

    @Override
    protected void onStop() {
        super.onStop();
        LOG.d("onStop " + isFinishing() + " " + this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the host so that the processor, which can outlive this instance in the saved
        // state, holds no reference to the destroyed activity.
        getAccessProcessor().setHost(null);
        if (accountEvent != null) {
            accountEvent.onDetach();
        }
        LOG.d("onDestroy " + this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LOG.d("onSaveInstanceState " + this);
        outState.putSerializable("access_processor", getAccessProcessor());
        if (accountEvent != null) {
            outState.putSerializable("set_account_event", accountEvent);
        }
        super.onSaveInstanceState(outState);
    }

    private void restoreAccessStates() {
        // The support FragmentManager can return null here, hence the check below.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof AccessStateVisitorAcceptor) {
                    AccessStateVisitorAcceptor acceptor = (AccessStateVisitorAcceptor) fragment;
                    acceptor.acceptVisitor(getAccessProcessor());
                }
            }
        }
    }

    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public SimpleAccessor getAccessor() {
        return accessor;
    }

    public CommonDataManager getCommonDataManager() {
        return commonDataManager;
    }

    /**
     * An AccessibilityException from the data manager's pin check propagates unchanged to the
     * caller, such as PinCheckAccessibilityAction.
     */
    protected void checkPinAccess() throws AccessibilityException {
        getCommonDataManager().checkPinAccess();
    }

    @TargetApi(23)
    protected void requestPermissionList(List<Permission> permissions, RequestCode requestCode) {
        requestPermissions(Permission.permissionsToNames(this, permissions), requestCode.id());
    }

    /**
     * Selects the account and folder named by the launch intent. An error push uses its profile_id
     * and folder_id extras, where a missing folder_id gives 0. Other pushes use the parcelled
     * header info and do nothing without it. Non-push intents count only with the
     * open-messages-folder action and a non-null account extra. For example, an error push with
     * profile_id "a" and no folder_id opens folder 0 of account "a".
     */
    protected void processLaunchIntent() throws AccessibilityException {
        Intent launchIntent = getIntent();
        if (isPushIntent(this, launchIntent)) {
            clearPushNotification();
            if (isErrorPush()) {
                String profileId = launchIntent.getStringExtra("profile_id");
                long folderId = launchIntent.getLongExtra("folder_id", 0L);
                openAccountFolder(profileId, folderId);
            } else {
                MailViewFragment.HeaderInfo<?> headerInfo = getHeaderInfo();
                if (headerInfo != null) {
                    openAccountFolder(headerInfo.getAccountName(), headerInfo.getFolderId());
                }
            }
        } else {
            if (isOpenMessagesFolderIntent(launchIntent)) {
                Bundle bundle = launchIntent.getExtras();
                if (bundle != null && bundle.containsKey("account") && bundle.getString("account") != null) {
                    // Bundle.getLong returns 0 when folder_id is absent.
                    openAccountFolder(bundle.getString("account"), bundle.getLong("folder_id"));
                }
            }

        }
    }

    private boolean isOpenMessagesFolderIntent(Intent intent) {
        return intent != null && intent.getAction() != null && intent.getAction().equals(getString(R.string.action_open_messages_folder));
    }

    /**
     * Throws when the data manager knows no account by that name, and leaves its state untouched
     * in that case; otherwise the account is set before the folder id.
     */
    protected void openAccountFolder(String accountName, long folderId) throws AccessibilityException {
        MailboxProfile account = commonDataManager.getAccount(accountName);
        if (account == null) {
            throw new AccessibilityException();
        } else {
            commonDataManager.setAccount(account);
            commonDataManager.setFolderId(folderId);
        }
    }

    @Nullable
    private MailViewFragment.HeaderInfo<?> getHeaderInfo() {
        Intent i = getIntent();
        return (MailViewFragment.HeaderInfo<?>) i.getParcelableExtra("extra_mail_header_info");
    }

    public static void applyProtection(final Activity activity) {
        // The secure flag is requested only when a pin is enabled and screenshots are not allowed:
        // with a pin on and screenshots allowed, false is passed.
        BuildInfo.setSecureFlag(activity, ProtectionSettingsActivity.isPinEnabled(activity) && !ProtectionSettingsActivity.isScreenshotsAllowed(activity));
    }

    /**
     * Error pushes clear the error notification of the profile_id account. Other pushes clear by
     * the header info's account name, and nothing is cleared when the header info is absent.
     */
    private void clearPushNotification() {
        Intent i = getIntent();
        if (isErrorPush()) {
            final String accountName = i.getStringExtra("profile_id");
            NotificationHandler.from(BaseMailActivity.this)
                    .clearErrorNotification(accountName);
        } else {
            MailViewFragment.HeaderInfo<?> headerInfo = getHeaderInfo();
            if (headerInfo != null) {
                final ClearNotificationParams.Builder builder = new ClearNotificationParams.Builder(headerInfo.getAccountName());
                NotificationHandler.from(getContext()).clearNotification(builder.build());
            }
        }
    }

    private boolean isErrorPush() {
        return getIntent().getBooleanExtra("error_push", false);
    }

    protected void setAccountEvent(SetAccountEvent accountEvent) {
        // Stored first so the sign-in dialog result can reach the event; the event is then passed
        // to the accessor as both the action and its callback.
        this.accountEvent = accountEvent;
        getAccessor().access(accountEvent, accountEvent);
    }

    @Keep
    protected boolean isLaunchFromPush() {
        return isPushIntent(this, getIntent());
    }

    /**
     * Returns true when the action equals any of the three push action strings or the from_push
     * extra is true; a null intent gives false.
     */
    public static boolean isPushIntent(Context context, Intent intent) {
        if (intent != null) {
            final boolean isPushAction = context.getString(R.string.action_show_push_message).equals(intent.getAction());
            final boolean isPushInFolderAction = context.getString(R.string.action_show_push_message_in_folder).equals(intent.getAction());
            final boolean isPushThreadAction = context.getString(R.string.action_show_push_thread_message).equals(intent.getAction());
            return isPushInFolderAction || isPushAction || isPushThreadAction || intent.getBooleanExtra("from_push", false);
        }
        return false;
    }

    @Override
    public void finish() {
        LOG.d("finish() ");
        super.finish();
        // Called after finish with 0 and 0 so the closing screen plays no transition animation.
        overridePendingTransition(0, 0);

    }

    protected void addFragmentToContainer(int containerId, Fragment fragment) {
        // Uses commit, which fails once the state has been saved; addFragment below uses
        // commitAllowingStateLoss instead.
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.add(containerId, fragment);
        t.commit();
    }

    public void resetAccessProcessor() {
        getAccessProcessor().clear();
    }

    @Override
    public void startRequestPermissions(List<Permission> permissions) {
        LOG.d("---------- startRequestPermissions() activity= " + this);
        Intent intent = new Intent(this, VitalPermissionsActivity.class);
        // The cast requires the given list to be a Serializable implementation.
        intent.putExtra("extra_permissions", (Serializable) permissions);
        startActivityForRequest(intent, RequestCode.GET_BASE_PERMISSIONS);
    }

    @Override
    public void startPinActivity() {
        startActivityForRequest(new Intent(this, PinValidateActivity.class), RequestCode.VALIDATE_PIN);
    }

    @Override
    public boolean isActivityOnTop() {
        return isLifecycleActive(this);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public PinStorage getPinStorage() {
        return getCommonDataManager().getPinStorage();
    }

    @Override
    public void onBackPressed() {
        // Handlers registered with the dispatcher get the back press first; the default runs the
        // platform behaviour through onBackPressedSuper, because the anonymous Runnable cannot
        // call super directly.
        BackPressDispatcher.from(this)
                .onDefault(new Runnable() {
                    @Override
                    public void run() {
                        onBackPressedSuper();
                    }
                })
                .dispatch();
    }

    private void onBackPressedSuper() {
        super.onBackPressed();
    }

    @Override
    public void resetToStartScreen() {
        // Logs out all accounts, opens the splash screen in a new cleared task, then closes this
        // screen.
        CommonDataManager.from(getApplication()).requestLogoutAll();
        startSplashScreen();
        finish();
    }

    @Override
    public void clearTask() {
        final Intent intent = new Intent(this, ClearTaskActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK, so both
        // flags are added.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    void startSplashScreen() {
        Intent intent = SplashScreenActivity.createIntent((Context) this);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // The pin result passes the raw result code, the permissions screen result is reduced to
        // RESULT_OK or not, and every other request code goes to the superclass.
        switch (requestCode) {
            case VALIDATE_PIN:
                getAccessProcessor().onPinActivityResult(resultCode);
                break;
            case GET_BASE_PERMISSIONS:
                getAccessProcessor().onPermissionGrantedResult(resultCode == RESULT_OK);
                break;
            default:
                super.onRequestResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // True if at least one permission was granted; an empty grantResults array, which comes
        // back when the request is interrupted, gives false.
        boolean granted = false;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                granted = true;
                break;
            }
        }
        notifyPermissionGranted(granted);
    }

    CompositeAccessProcessor getAccessProcessor() {
        return accessProcessor;
    }

    @Override
    public void onAuthAccessDenied(AccessCallBack callBack, MailboxProfile profile) {
        // Denial reports that arrive while the activity is finishing are dropped, so the processor
        // starts no follow-up from a closing screen; the same check guards the next four
        // callbacks.
        if (!isFinishing()) {
            getAccessProcessor().onAuthAccessDenied(callBack, profile);
        }
    }

    @Override
    public void onDataManagerNotReady(AccessCallBack callBack, DataManager dataManager) {
        if (!isFinishing()) {
            getAccessProcessor().onDataManagerNotReady(callBack, dataManager);
        }
    }

    @Override
    public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder) {
        if (!isFinishing()) {
            getAccessProcessor().onFolderAccessDenied(callBack, folder);
        }
    }

    @Override
    public void onPinAccessDenied(AccessCallBack callBack) {
        if (!isFinishing()) {
            getAccessProcessor().onPinAccessDenied(callBack);
        }
    }

    @Override
    public void onPermissionDenied(AccessCallBack callBack, List<Permission> permissions) {
        if (!isFinishing()) {
            getAccessProcessor().onPermissionDenied(callBack, permissions);
        }
    }


    @Override
    public void onAccessibilityException(AccessCallBack callBack) {
        // Forwarded without the isFinishing check used by the denial callbacks above, as are the
        // folder-login callbacks below.
        getAccessProcessor().onAccessibilityException(callBack);
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        getAccessProcessor().onFolderLoginCancelled(folder);
    }

    @Override
    public void onActivityNotResumed(AccessCallBack callBack) {
        getAccessProcessor().onActivityNotResumed(callBack);
    }

    @Override
    public void onCannotResolveFolder(AccessCallBack callBack, long id) {
        getAccessProcessor().onCannotResolveFolder(callBack, id);
    }

    @Override
    public void onFolderLoginDenied() {
        getAccessProcessor().onFolderLoginDenied();
    }

    @Override
    public void onFolderLoginCompleted() {
        getAccessProcessor().onFolderLoginCompleted();
    }

    /**
     * Serializable access event for a mailbox fragment. It runs the standard checks, then
     * re-applies the hosting activity's launch intent, then reports completion. The cast requires
     * that activity to be a BaseMailActivity. An AccessibilityException from the checks or from
     * processLaunchIntent skips onEventComplete.
     */
    public static class ChangeAccountAccessEvent extends FragmentAccessEvent<BaseMailboxFragment> {

        private static final long serialVersionUID = 7203419412310358565L;

        public ChangeAccountAccessEvent(BaseMailboxFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder callBack) throws AccessibilityException {
            new ActionBuilderImpl<>(getFragmentOrThrow().getContext(), getDataManagerOrThrow())
                    .withAccessCallBack(callBack)
                    .performChecks();
            BaseMailActivity baseMailActivity = (BaseMailActivity) getFragmentOrThrow().getActivity();
            baseMailActivity.processLaunchIntent();
            onEventComplete();
        }

    }

    /**
     * Inner class so it can call this activity's checkPinAccess; it is queued through the accessor
     * by onAccessCheckRequested.
     */
    protected class PinCheckAccessibilityAction implements AccessibilityAction{
        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
           checkPinAccess();
        }
    }

    public void notifyPermissionGranted(boolean granted) {
        getAccessProcessor().onPermissionGrantedResult(granted);
    }

    @Override
    public Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void addFragment(Fragment fragment, String tag) {
        // commitAllowingStateLoss lets the processor add fragments even after onSaveInstanceState
        // has run.
        getSupportFragmentManager().beginTransaction().add(fragment, tag).commitAllowingStateLoss();
    }

    public boolean openMailView(MailViewFragment.HeaderInfo<?> headerInfo, HeaderInfoState headerInfoState) {
        return openMailViewInternal(headerInfo, null, headerInfoState);
    }

    public boolean openMailViewFromEvent(MailViewFragment.GetMessageEvent event, HeaderInfoState headerInfoState) {
        return openMailViewInternal(event.getHeaderInfo(), event, headerInfoState);
    }

    /**
     * Folder id 500001 opens WriteActivity with the draft action and the header info as new-mail
     * parameters, and returns false. Any other folder opens the view screen for a READ_MAIL
     * result, adding the event's transition id when an event is given and always the header state,
     * and returns true.
     */
    private boolean openMailViewInternal(MailViewFragment.HeaderInfo<?> headerInfo, MailViewFragment.GetMessageEvent event, HeaderInfoState headerInfoState) {
        boolean entered;
        if (headerInfo.getFolderId() == 500001L) {
            startActivity(WriteActivity.createIntentForAction(getString(R.string.action_draft))
                    .addCategory("android.intent.category.DEFAULT")
                    .putExtra("extra_new_mail_params", (Serializable) new NewMailParameters.Builder()
                            .setHeaderInfo(headerInfo)
                            .build()));
            entered = false;
        } else {
            Intent intent = createMailViewIntent(headerInfo);
            if (event != null) {
                intent.putExtras(createMessageBundle(event));
            }
            intent.putExtra("current_header_state", headerInfoState);
            startReadMailActivity(intent);
            entered = true;
        }
        return entered;
    }

    @UseCaseAnalytics
    private Intent createMailViewIntent(MailViewFragment.HeaderInfo<?> headerInfo) {
        Intent intent = headerInfo.getViewActivityIntent(this);
        HeaderInfoTracker tracker = new HeaderInfoTracker();
        String id = String.valueOf(tracker.extractMessageId(headerInfo));
        boolean isMultiMessageThread = tracker.isMultiMessageThread();
        if (!((Object) this instanceof AnalyticsExempt) && !isMultiMessageThread) {
            AnalyticsTracker.from(this).track(MailViewUseCase.MESSAGES_LIST_CLICK, id);
        }
        return intent;
    }

    private Bundle createMessageBundle(MailViewFragment.GetMessageEvent event) {
        // Runs the event through the accessor and detaches it from this activity. It then
        // registers the event in EventIdRegistry, and the returned id travels to the opened screen
        // as a string extra.
        getAccessor().access(event, event);
        event.onDetach();
        Bundle bundle = new Bundle();
        int id = EventIdRegistry.from(getContext()).getId(event);
        bundle.putString("extra_mail_view_transition", String.valueOf(id));
        return bundle;
    }

    private void startReadMailActivity(Intent intent) {
        startActivityForRequest(intent, RequestCode.READ_MAIL);
        // Gives the opened screen a fade-in entry animation.
        overridePendingTransition(R.anim.fade_in, R.anim.stub_anim);
    }

    public void showSignInDialog(MailboxProfile profile) {
        // the dialog's buttons act on the account it asks about, also when no account switch set it
        if (accountEvent == null) {
            accountEvent = new SetAccountEvent<>(this, profile);
        }
        // The dialog answers through onDialogResult with SIGN_IN_DIALOG, which is what routes its
        // buttons to accountEvent.
        UpdateCredentialsDialog updateCredentials = UpdateCredentialsDialog.newInstance(this, profile);
        updateCredentials.setRequestCode(RequestCode.SIGN_IN_DIALOG);
        getSupportFragmentManager().beginTransaction().add(updateCredentials, "SignIn").commitAllowingStateLoss();
    }

    @Override
    public void onDialogResult(RequestCode requestCode, int resultCode, Intent data) {
        // Results with other request codes, or with no pending event, are ignored. On RESULT_OK,
        // data must carry the clicked action, and any other result code counts as cancel. The
        // event is cleared either way, so the next dialog starts without it.
        if (requestCode == RequestCode.SIGN_IN_DIALOG && accountEvent != null) {
            if (resultCode == RESULT_OK) {
                UpdateCredentialsDialog.UpdateCredentialsActions actions = (UpdateCredentialsDialog.UpdateCredentialsActions) data.getSerializableExtra("extra_item_click_action");
                handleSignInAction(actions);
            } else {
                accountEvent.onCancelButtonClick();
            }
            accountEvent = null;
        }
    }

    private void handleSignInAction(UpdateCredentialsDialog.UpdateCredentialsActions actions) {
        // Any action other than SIGN_IN or DISCONNECT is handled as a cancel.
        switch (actions) {
            case SIGN_IN:
                accountEvent.onSignInButtonClick();
                break;
            case DISCONNECT:
                accountEvent.onDisconnectButtonClick();
                break;
            default:
                accountEvent.onCancelButtonClick();
                break;
        }
    }

    public boolean isLifecycleActive(Activity activity) {
        // Requires the application object to be MailApplication, whose lifecycle handler decides
        // whether the given activity is on top.
        return ((MailApplication) getApplication()).getLifecycleHandler().isOnTop(activity);
    }

    @Override
    public void onAccessCheckRequested() {
        // Queues the pin check through the accessor, then tells the processor the host state
        // changed.
        getAccessor().access(new PinCheckAccessibilityAction());
        getAccessProcessor().notifyHostStateChanged();
    }

    @Override
    public void onHostIdle() {

    }

    @Override
    public AccountStore getAccountManager() {
        return Authenticator.getAccountStore(getApplicationContext());
    }

    @Override
    public BaseMailActivity getActivity() {
        return this;
    }

    public boolean hasPendingFolderAccess() {
        return getAccessProcessor().hasPendingFolderAccessEvents();
    }

    public void cancelFolderAccess() {
        getAccessProcessor().cancelFolderAccess();
    }

    @Override
    public Collection<AuthAccessProcessor.LogoutObserver> getLogoutObservers() {
        // Builds new observer instances on every call.
        return Arrays.asList(
                new NotificationCleanerLogoutObserver(),
                new AsserterLogoutObserver(this)
        );
    }

    @Override
    public Resources getResources() {
        // The wrapper is built lazily, so any call gets one, whether or not onCreate has run.
        ensureThemeWrapper();
        return themeWrapper.getResources();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change, the wrapper's resources receive the activity's new
        // configuration.
        updateResourcesConfiguration();
    }

    public void ensureThemeWrapper() {
        if (themeWrapper == null) {
            // The theme is chosen only when the wrapper is first built; a setTheme call after that
            // updates themeResId but does not rebuild the wrapper.
            int theme = themeResId == -1 ? R.style.Mail_Theme : themeResId;
            themeWrapper = new ResourceContextThemeWrapper(this.getApplicationContext(), theme);
            updateResourcesConfiguration();
        }
    }

    private void updateResourcesConfiguration() {
        // super.getResources returns the activity's own resources; their configuration and display
        // metrics are copied into the resources returned by the overridden getResources, which
        // come from the application context.
        Resources appDefaultResources = super.getResources();
        Configuration configuration = appDefaultResources.getConfiguration();

        getResources().updateConfiguration(configuration, appDefaultResources.getDisplayMetrics());
    }

    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);
        LOG.d("set theme");
        // Recorded so that ensureThemeWrapper uses this theme if the wrapper has not been built
        // yet.
        themeResId = resid;
    }

    @Override
    public boolean isActivityResumed() {
        return ((MailApplication)getApplicationContext()).getLifecycleHandler().isResumed(this);
    }

    /**
     * Theme wrapper whose getResources returns the base context's application-level Resources
     * rather than a per-wrapper instance.
     */
    private static class ResourceContextThemeWrapper extends ContextThemeWrapper {
        private final Context context;
        private final int themeRes;

        public ResourceContextThemeWrapper(Context base, int themeres) {
            super(base, themeres);
            context = base;
            themeRes = themeres;
        }

        @Override
        public Resources getResources() {
            return context.getApplicationContext().getResources();
        }
    }

    /**
     * One-use helper: extractMessageId sets the multi-message flag as a side effect, and
     * isMultiMessageThread reads it afterwards.
     */
    private static class HeaderInfoTracker {
        private boolean hasMultipleMessages;

        HeaderInfoTracker() {
        }

        public String extractMessageId(MailViewFragment.HeaderInfo<?> headerInfo) {
            hasMultipleMessages = (headerInfo instanceof ThreadHeaderInfo) && !((ThreadHeaderInfo) headerInfo).hasOnlyOneMessage();
            return headerInfo.getMailMessageId();
        }

        public boolean isMultiMessageThread() {
            return hasMultipleMessages;
        }
    }
}
