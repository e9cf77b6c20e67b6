/*
 * Shows the messages of one mail thread, with a header for that thread, and handles the
 * thread-level actions. The thread representation travels in the fragment arguments, and the
 * header adapter holds its newest copy, which LoadThreadEvent replaces from the thread cache. A
 * ResourceObserver, registered in onCreate and removed in onDestroy, refreshes the header and
 * recounts the messages whenever folder or thread data changes. When a recount finds no messages
 * left, or a thread-level spam, move, remove or archive request succeeds, the hosting activity is
 * finished and any undo extra is forwarded. The quick-action overrides also send analytics events,
 * but only while the fragment is attached.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.adapter.ThreadHeaderAdapter;
import ru.pelraro.fragments.view.ThreadHeaderPopupWindow;
import ru.pelraro.fragments.view.quickactions.QuickActionsAdapter;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.folders.BaseMessagesController;
import ru.pelraro.mailbox.content.folders.ThreadMessagesController;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ClearNotificationParams;

@LogConfig(logTag = "ThreadMessagesFragment", logLevel = Level.V)
public class ThreadMessagesFragment extends SnackbarFragment implements ThreadHeaderPopupWindow.ThreadActionListener {
    private static final Log LOG = Log.getLog(ThreadMessagesFragment.class);
    private ThreadHeaderAdapter headerAdapter;
    /**
     * Receives the read, flag, move, spam, trash and archive requests for this thread; it is built
     * in onCreate, so those requests need onCreate to have run.
     */
    private ThreadsEditModeController threadActions;
    private final View.OnClickListener unreadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleUnread();
        }
    };
    private final View.OnClickListener flagClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            toggleFlagged();
        }
    };
    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showHeaderPopup(v);
        }
    };
    /**
     * Observes folder and thread representation content, so changes to either reach refreshHeader
     * and countThreadMessages.
     */
    private ResourceObserver resourceObserver = new ThreadResourceObserver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        threadActions = new AppServices(this);
        // Registered here and unregistered in onDestroy, so the observer lives exactly as long as
        // the fragment instance.
        getCommonDataManager().registerObserver(resourceObserver);
        // Uses the representation stored in the arguments, because the header adapter does not
        // exist until the controller is created.
        getCommonDataManager().onThreadLoaded(getThreadRepresentation().getMailThread().getId());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume clears the push notifications that belong to this thread, scoped by
        // getThreadId.
        executeAccessEvent(new ResetPushNotificationsEvent(this));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected String getStatisticFolderName() {
        return MailBoxFolder.getStatisticName(getThreadRepresentation().getFolderId());
    }

    @Override
    public void onDestroy() {
        getCommonDataManager().unregisterObserver(resourceObserver);
        super.onDestroy();
    }

    public static ThreadMessagesFragment newInstance(MailThreadRepresentation threadRepresentation) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("mail_thread_representation", threadRepresentation);
        ThreadMessagesFragment fragment = new ThreadMessagesFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @NonNull
    @Override
    public IntentDetachableProvider createIntentHandler() {
        return new IntentDetachableProvider.DefaultImpl<>();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // headerAdapter is only assigned in createController, so the controller must exist before
        // refreshHeader and the other header reads below.
        getMessagesController();
        setupRefresh();
        setupActionBarTitle(getTitleArgument(savedInstanceState));
        setHasOptionsMenu(true);
        loadBanners();
        refreshHeader();
        // Tags the list so code that reads this key can recognise it as a thread list.
        getRecyclerView().setTag(R.id.threads_recycler_tag_key, true);
    }

    private String getTitleArgument(Bundle savedInstanceState) {
        // Gives an empty title on a first creation; after recreation it returns the title saved by
        // onSaveInstanceState.
        return savedInstanceState == null ? "" : savedInstanceState.getString("ab_title");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current action bar title, so setupActionBarTitle can restore it through
        // getTitleArgument when the view is recreated.
        outState.putString("ab_title", ((AppCompatActivity)getActivity()).getSupportActionBar().getTitle().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected BaseMessagesController<?, ?> createMessagesController() {
        BaseMessagesController<?, ?> controller = createController();
        // Wires the adapter's click and item callbacks to this fragment before the controller is
        // handed back for attachment.
        controller.getMailsAdapter().setMailboxCallback(getClickListenerFactory());
        controller.getMailsAdapter().setListener(this);
        getAdapterHost().dispatchCallbacks(this);
        getAdapterHost().dispatchData(new BaseAdvertisingFragment.AdClickListener());
        return controller;
    }

    private BaseMessagesController<?, ?> createController() {
        ThreadMessagesController threadMessagesController = new ThreadMessagesController(this, getSwipeRefresh(),
                new HeadersCallback(), this, new DbConstants(this), getThreadRepresentation(), this);
        // Keeps the controller's header adapter, which every later thread id, folder id, read or
        // flag state lookup goes through.
        headerAdapter = threadMessagesController.getHeaderAdapter();
        headerAdapter.setOverflowClickListener(headerClickListener);
        headerAdapter.setUnreadClickListener(unreadClickListener);
        headerAdapter.setFlagClickListener(flagClickListener);
        return threadMessagesController;
    }

    @Override
    protected void attachController(BaseMessagesController<?, ?> controller) {
        super.attachController(controller);
        // After attaching, reloads the thread from cache so the header shows current read and flag
        // state.
        refreshHeader();
    }

    public void registerMailsObserver(RecyclerView.AdapterDataObserver observer) {
        getMessagesController().getMailsAdapter().registerAdapterDataObserver(observer);
    }

    public void unregisterMailsObserver(RecyclerView.AdapterDataObserver observer) {
        getMessagesController().getMailsAdapter().unregisterAdapterDataObserver(observer);
    }

    @Override
    protected void reloadContent() {
        // Reloading content only refreshes the headers accessor; nothing here touches ads.
        clearAdTracking();
    }

    public void clearAdTracking() {
        getHeadersAccessor().refresh();
    }

    @SuppressWarnings("unchecked")
    public List<MailMessage> getThreadMessages() {
        // Returns a new empty list while no view exists, instead of asking a controller that may
        // not be set up.
        return getView() == null ? new ArrayList<MailMessage>() : (List<MailMessage>) getMessagesController().getMailsAdapter().getMailItems();
    }

    private MailThreadRepresentation getThreadRepresentation() {
        // Returns whatever updateRepresentation stored last, or the value from newInstance if the
        // thread was never reloaded.
        return getArguments().getParcelable("mail_thread_representation");
    }

    public String getThreadId() {
        // Reads from the header adapter, so it reflects the newest representation found by
        // LoadThreadEvent, not only the launch argument.
        return headerAdapter.getThread().getMailThread().getId();
    }

    private long getFolderId() {
        return headerAdapter.getThread().getFolderId();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.thread_messages_fragment;
    }

    @Override
    public String buildTitle(int selectedItems, int checkableItems) {
        // The title is the number of checkable items; the selected count is ignored.
        return String.valueOf(checkableItems);
    }

    @Override
    protected Advertising.Location getAdsLocation() {
        return Advertising.Location.THREAD;
    }

    private void handleUndoExtra(Intent intent) {
        // Relaunches SlideStackActivity with the same undo extra, clearing the activities above it
        // and without animation. The extra is then removed so later handlers of this intent do not
        // act on it again.
        if (intent.hasExtra("extra_undo")) {
            Intent bannerIntent = new Intent(getActivity(), SlideStackActivity.class);
            bannerIntent.putExtra("extra_undo", intent.getStringExtra("extra_undo"));
            bannerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            bannerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(bannerIntent);
            intent.removeExtra("extra_undo");
        }
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // Finishing comes first, so the undo extra is shown by the activity beneath. Example: a
        // thread-level MOVE result with RESULT_OK closes this screen.
        if (resultCode == Activity.RESULT_OK && isThreadActionCode(requestCode)) {
            getActivity().finish();
            handleUndoExtra(data);
        }
        // A mail-level result or READ_MAIL triggers a recount, whatever the result code, because a
        // single mail change can empty the thread.
        if (isMailActionCode(requestCode)) {
            executeAccessEvent(new GetThreadMessagesCountInOrdinaryFoldersEvent(this, data));
        }
        // The superclass always gets the result, including after this activity has been finished.
        super.onRequestResult(requestCode, resultCode, data);
    }

    @Override
    protected void showFolder(MailBoxFolder folder) {
        setupActionBarTitle("");
    }

    @Override
    protected void setEditModeEnabled(boolean editMode) {
        super.setEditModeEnabled(editMode);
        getMessagesController();
        // The header's buttons are disabled while edit mode is on and enabled again when it is
        // off.
        headerAdapter.setEnabled(!editMode);
    }

    public static boolean isThreadActionCode(RequestCode requestCode) {
        EntityAction action = EntityAction.from(requestCode);
        // Only SPAM, MOVE, REMOVE and ARCHIVE qualify; for example MOVE on a MAIL entity fails the
        // entity check and returns false.
        boolean isExpectedActionCode = action == EntityAction.SPAM
                || action == EntityAction.MOVE
                || action == EntityAction.REMOVE
                || action == EntityAction.ARCHIVE;
        boolean isExpectedEntityCode = EntityAction.getEntity(requestCode) == EntityAction.Entity.THREAD;
        return isExpectedActionCode && isExpectedEntityCode;
    }

    public static boolean isMailActionCode(RequestCode requestCode) {
        // True for any mail-entity code and for READ_MAIL, whatever the action.
        return EntityAction.getEntity(requestCode) == EntityAction.Entity.MAIL
                || requestCode == RequestCode.READ_MAIL;
    }

    private void countThreadMessages() {
        // Passes no intent, so a count of zero finishes the activity only while the fragment is
        // resumed.
        executeAccessEvent(new GetThreadMessagesCountInOrdinaryFoldersEvent(this, null));
    }

    @Override
    public void showFolderSelection() {
        threadActions.showFolderSelection(getFolderId(), getThreadId());
    }

    @Override
    public void requestMarkSpam() {
        threadActions.requestMarkSpam(getThreadId());
    }

    @Override
    public void requestMoveToTrash() {
        // Passes an empty list, so only the thread id identifies what goes to trash.
        threadActions.requestMoveToTrash(Collections.emptyList(), getThreadId());
    }

    @Override
    public void requestArchive() {
        threadActions.requestArchive(getThreadId());
    }

    public void toggleUnread() {
        // The choice follows the header's cached state; an unread thread gets UNREAD_UNSET, a read
        // one UNREAD_SET.
        if (headerAdapter.getThread().isUnread()) {
            markRead();
        } else {
            markUnread();
        }
    }

    public void toggleFlagged() {
        // A flagged thread gets FLAG_UNSET and an unflagged one FLAG_SET, judged from the header's
        // cached representation.
        if (headerAdapter.getThread().isFlagged()) {
            unmarkFlagged();
        } else {
            markFlagged();
        }
    }

    private void markUnread() {
        threadActions.markItems(MarkOperation.UNREAD_SET, getThreadId());
    }

    private void markRead() {
        threadActions.markItems(MarkOperation.UNREAD_UNSET, getThreadId());
    }

    private void unmarkFlagged() {
        threadActions.markItems(MarkOperation.FLAG_UNSET, getThreadId());
    }

    private void markFlagged() {
        threadActions.markItems(MarkOperation.FLAG_SET, getThreadId());
    }

    private void updateRepresentation(MailThreadRepresentation representation) {
        // Writing back into the arguments keeps getThreadRepresentation and the header adapter in
        // step, including after the fragment is recreated.
        getArguments().putParcelable("mail_thread_representation", representation);
        headerAdapter.setThread(representation);
    }

    public void showHeaderPopup(View anchor) {
        new ThreadHeaderPopupWindow(getActivity(), this)
                .showAsDropDown(anchor, 0, getResources().getDimensionPixelSize(R.dimen.thread_header_popup_y_offset));
    }

    private void refreshHeader() {
        MailThreadRepresentation oldRepresentation = headerAdapter.getThread();
        // Loads by the id and folder of the representation that is current now; the event swaps in
        // a newer one when the cache has it.
        executeAccessEvent(new LoadThreadEvent(this, oldRepresentation.getMailThread().getId(), oldRepresentation.getFolderId()));
    }

    private static class LoadThreadEvent extends FragmentAccessEvent<ThreadMessagesFragment> {
        private static final long serialVersionUID = 3498030758494357826L;
        private final String mThreadId;
        private final long mFolderId;

        private LoadThreadEvent(ThreadMessagesFragment fragment, String threadId, long folderId) {
            super(fragment);
            mThreadId = threadId;
            mFolderId = folderId;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            @SuppressWarnings("unchecked")
            List<MailThreadRepresentation> representations = getDataManagerOrThrow().getThreadsLoader().getFromCache(mFolderId)
                    .withAccessCallBack(holder)
                    .withCompleteListener(this)
                    .load();
            ThreadMessagesFragment fragment = getFragmentOrThrow();
            // Stops at the first representation with the same thread id; if the cache has none,
            // the header keeps its old representation.
            for (MailThreadRepresentation thread : representations) {
                if (thread.getMailThread().getId().equals(mThreadId)) {
                    fragment.updateRepresentation(thread);
                    break;
                }
            }
        }
    }

    @Analytics
    @Override
    protected void performMarkAction(MarkOperation operation, Comparable<?> comparable) {
        super.performMarkAction(operation, comparable);
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsExempt();
        }
        // LinkedHashMap keeps insertion order; here Thread and metathread come before Action,
        // unlike the other quick-action events.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Thread", String.valueOf(isThreadsEnabled()));
        map.put("metathread", String.valueOf(isMetaThreadFolder()));
        map.put("Action", String.valueOf(operation.getNameForLogger()));
        if (!(activity instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(activity).trackEvent("MessageList_Quick_Action", map);
        }
    }

    @Analytics
    @Override
    protected void performMoveAction(Comparable<?> comparable) {
        super.performMoveAction(comparable);
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsExempt();
        }
        Map<String, String> map = new LinkedHashMap<>();
        // Sends the same event name as the other quick actions, and only the Action value tells
        // them apart.
        map.put("Action", String.valueOf("Move"));
        map.put("Thread", String.valueOf(isThreadsEnabled()));
        map.put("metathread", String.valueOf(isMetaThreadFolder()));
        if (!(activity instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(activity).trackEvent("MessageList_Quick_Action", map);
        }
    }

    @Analytics
    @Override
    protected void performMoveToTrashAction(Comparable<?> comparable) {
        super.performMoveToTrashAction(comparable);
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsExempt();
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Action", String.valueOf("MoveToBin"));
        map.put("Thread", String.valueOf(isThreadsEnabled()));
        map.put("metathread", String.valueOf(isMetaThreadFolder()));
        if (!(activity instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(activity).trackEvent("MessageList_Quick_Action", map);
        }
    }

    @Analytics
    @Override
    protected void performRemoveFromTrashAction(Comparable<?> comparable) {
        super.performRemoveFromTrashAction(comparable);
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsExempt();
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Action", String.valueOf("Delete"));
        map.put("Thread", String.valueOf(isThreadsEnabled()));
        map.put("metathread", String.valueOf(isMetaThreadFolder()));
        if (!(activity instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(activity).trackEvent("MessageList_Quick_Action", map);
        }
    }

    @Analytics
    @Override
    protected void performNoSpamAction(Comparable<?> comparable) {
        super.performNoSpamAction(comparable);
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsExempt();
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Action", String.valueOf("MarkNoSpam"));
        map.put("Thread", String.valueOf(isThreadsEnabled()));
        map.put("metathread", String.valueOf(isMetaThreadFolder()));
        if (!(activity instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(activity).trackEvent("MessageList_Quick_Action", map);
        }
    }

    @Analytics
    @Override
    protected void performSpamAction(Comparable<?> comparable) {
        super.performSpamAction(comparable);
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsExempt();
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Action", String.valueOf("MarkSpam"));
        map.put("Thread", String.valueOf(isThreadsEnabled()));
        map.put("metathread", String.valueOf(isMetaThreadFolder()));
        if (!(activity instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(activity).trackEvent("MessageList_Quick_Action", map);
        }
    }

    @Override
    public void onQuickActionsShown(QuickActionsAdapter.QuickActionHolder holder) {
        super.onQuickActionsShown(holder);
        // Logs only for holders that belong to this fragment's mails adapter, so holders from
        // other adapters are not counted.
        if (getMailsAdapter().isOwnHolder(holder)) {
            logShowAction();
        }
    }

    @Analytics
    private void logShowAction() {
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsExempt();
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Action", String.valueOf("Show"));
        map.put("Thread", String.valueOf(isThreadsEnabled()));
        map.put("metathread", String.valueOf(isMetaThreadFolder()));
        if (!(activity instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(activity).trackEvent("MessageList_Quick_Action", map);
        }
    }

    /**
     * Narrows the push-notification reset to this thread by adding its id to the clear parameters.
     */
    private static class ResetPushNotificationsEvent extends MailsAbstractFragment.BaseResetPushNotificationsEvent<ThreadMessagesFragment> {
        protected ResetPushNotificationsEvent(ThreadMessagesFragment fragment) {
            super(fragment);
        }

        @Override
        protected void appendClearPushParams(ClearNotificationParams.Builder builder, CommonDataManager dataManager,
                ThreadMessagesFragment fragment) {
            builder.setThreadId(fragment.getThreadId());
        }
    }

    public static class GetThreadMessagesCountInOrdinaryFoldersEvent extends FragmentAccessEvent<ThreadMessagesFragment> {

        private static final long serialVersionUID = 8798238734050612092L;

        /**
         * Starts at Integer.MAX_VALUE rather than zero, so before access runs the field never
         * reads as an empty thread.
         */
        private int count = Integer.MAX_VALUE;

        /**
         * Transient, so the intent is not part of the serialized event.
         */
        private final transient Intent intent;

        public GetThreadMessagesCountInOrdinaryFoldersEvent(ThreadMessagesFragment threadMessagesFragment, Intent intent) {
            super(threadMessagesFragment);
            this.intent = intent;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            String threadId = getFragmentOrThrow().getThreadId();
            count = getDataManagerOrThrow().getThreadMessagesLoader().refresh(threadId).countOf();
            LOG.d("GetThreadMessagesCountInOrdinaryFoldersEvent count = " + count);
            // Example: count 0 while the fragment is paused and no undo extra is present leaves
            // the activity open; the same count while resumed closes it.
            if ((getFragmentOrThrow().isResumed() || hasUndoExtra(intent)) && count == 0) {
                getFragmentOrThrow().getActivity().finish();
                LOG.d("GetThreadMessagesCountInOrdinaryFoldersEvent call activity finish. Intent = " + intent);
                // A null intent only comes from countThreadMessages, and it has no undo extra to
                // forward.
                if (intent != null) {
                    getFragmentOrThrow().handleUndoExtra(intent);
                }
            }
            // Completion is signalled on every path, whether or not the activity was finished.
            onEventComplete();
        }

        private boolean hasUndoExtra(Intent intent) {
            return intent != null && this.intent.hasExtra("extra_undo");
        }
    }

    private class HeadersCallback extends BaseAdvertisingFragment.RefreshCallback<MailMessage> {
        @Override
        public void onRefreshHeadersComplete() {
            super.onRefreshHeadersComplete();
            // Once a header refresh finishes, the edit state is restored onto the new list.
            restoreEditState();
        }

        @Override
        public void onUpdateHeadersComplete(List<MailMessage> headers) {
            ((BaseMailMessagesAdapter<MailMessage, ?>) getMailsAdapter()).setMailMessages(headers);
        }
    }

    private class ThreadResourceObserver extends ResourceObserver {
        public ThreadResourceObserver() {
            super(
                    "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder",
                    "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_thread_representation",
                    "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_thread_representation"
            );
        }

        @Override
        public void onChanged() {
            super.onChanged();
            refreshHeader();
            // A data change can remove the last message, so a recount follows the header refresh;
            // invalidation only refreshes the header.
            countThreadMessages();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            refreshHeader();
        }
    }
}
