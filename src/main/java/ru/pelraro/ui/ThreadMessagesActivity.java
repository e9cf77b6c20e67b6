/*
 * Hosts the screen for one mail thread. It reads a thread representation from the launch intent,
 * puts a ThreadMessagesFragment under a fixed tag and looks that fragment up again by tag for most
 * later work. The fragment's message count and edit state drive the reply menu's main button and
 * the toolbar's visibility animator, through an adapter observer registered in onResumeFragments
 * and unregistered in onPause. Reply, reply-all and forward go through an access event that checks
 * folder access before starting the compose activity. When a folder login completes, the thread is
 * reloaded first, and the base class's login handling runs only once that load finishes.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsLogger;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.fragments.mailbox.FloatingMenuFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.fragments.mailbox.ThreadMailHeaderInfo;
import ru.pelraro.fragments.mailbox.ThreadMessagesFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.RelativeLayoutPosition;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ActionBuilder;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.uikit.animation.HeaderVisibilityAnimator;
import ru.pelraro.uikit.animation.VisibilityAnimator;
import ru.pelraro.ui.writemail.WriteActivity;

public class ThreadMessagesActivity extends TwoPanelActivity implements ViewTreeObserver.OnGlobalLayoutListener,
		FloatingMenuFragment.FloatingMenuListener, SnackbarHost, ActivityScreenCallbacks, ContentHost {

	private CustomTabletLandscapeToolbar toolbar;
	private ThreadMessagesFragment threadFragment;
	private ToolbarStateListener toolbarListener;
	private VisibilityAnimator toolbarController;
	private SnackbarUpdater snackbarUpdater;
	/**
	 * A single instance is kept so that onPause unregisters exactly the observer that
	 * onResumeFragments registered.
	 */
	private RecyclerView.AdapterDataObserver adapterObserver = new ItemCountObserver();

	/**
	 * Holds only an action string and Serializable extras, so it can travel inside the
	 * serializable compose access event and be turned into an Intent later. Adding a key that is
	 * already present replaces its earlier value.
	 */
	private static class ComposeIntentBuilder implements Serializable {
		private static final long serialVersionUID = -4253441806827110403L;

		private final String mAction;
		private final Map<String, Serializable> mExtras = new HashMap<>();

		private ComposeIntentBuilder(String action) {
			mAction = action;
		}

		public String getAction() {
			return mAction;
		}

		public Map<String, Serializable> getExtras() {
			return mExtras;
		}

		public void addExtra(String key, Serializable value) {
			mExtras.put(key, value);
		}

		public Intent build() {
			// The base intent comes from the compose screen's factory for the action, and each
			// stored extra is then copied onto it as a Serializable.
			final Intent resultIntent = WriteActivity.createIntentForAction(mAction);
			for (Map.Entry<String, Serializable> extraEntry : mExtras.entrySet()) {
				resultIntent.putExtra(extraEntry.getKey(), extraEntry.getValue());
			}
			return resultIntent;
		}
	}

	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.ui.ThreadMessagesActivity");
		super.onStart();
	}

	/**
	 * Reads the thread representation before inflating the layout, so the fragment can be built
	 * from it on a fresh start. The reply menu's main button starts hidden and is shown later by
	 * updateToolbarState once messages are loaded.
	 */
	@Override
	@Analytics
	protected void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.ui.ThreadMessagesActivity");
		super.onCreate(savedInstanceState);

		// hideReplyMenu only returns the "thread_representation" parcelable from the intent
		// extras.
		MailThreadRepresentation representation = hideReplyMenu();
		setContentView(R.layout.thread_messages_activity);
		toolbar = (CustomTabletLandscapeToolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ViewGroup coordinatorLayout = (ViewGroup) findViewById(R.id.coordinator_layout);
		snackbarUpdater = new SnackbarUpdater(coordinatorLayout, LayoutInflater.from(getContext()), getContext());
		FloatingMenuFragment replyMenu = getReplyMenuFragment();
		if (replyMenu != null) {
			replyMenu.setMainButtonVisible(false);
			replyMenu.updateActions();
		}
		// On recreation the fragment manager has already restored the fragment, so it is only
		// looked up by tag. Creating it again here would add a second fragment to the container.
		if (savedInstanceState == null) {
			threadFragment = ThreadMessagesFragment.newInstance(representation);
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.thread_messages_fragment_container, threadFragment, "thread_messages_fragment")
					.commitAllowingStateLoss();
		} else {
			threadFragment = (ThreadMessagesFragment) getSupportFragmentManager().
					findFragmentByTag("thread_messages_fragment");
		}
		// The reply menu needs the container's measured size, so attaching waits for a layout
		// pass. See onGlobalLayout.
		pauseFragment().getViewTreeObserver().addOnGlobalLayoutListener(this);
		dispatchAccessEvent(new ChangeAccountAccessEvent(getAccessorFragment()));

		Map<String, String> detail = new LinkedHashMap<>();
		// The view event records whether the screen was opened from a push, for example "fromPush"
		// = "true". Nothing is logged when the activity implements AnalyticsExempt.
		detail.put("fromPush", String.valueOf(isLaunchFromPush()));
		if (!((Object) this instanceof AnalyticsExempt)) {
			AnalyticsTracker.from(this).logEvent("ThreadMessages_View", detail);
		}
	}

	@Override
	public void onGlobalLayout() {
		FloatingMenuFragment replyMenu = getReplyMenuFragment();
		View fragContainer = findViewById(R.id.thread_messages_fragment_container);
		if (replyMenu != null && fragContainer != null && fragContainer.getHeight() > 0 &&
				fragContainer.getWidth() > 0) {
			pauseFragment().getViewTreeObserver().removeOnGlobalLayoutListener(this);
			replyMenu.attachToView(fragContainer);
		}
	}

	@Override
	protected void onRequestResult(RequestCode code, int resultCode, Intent data) {
		final ThreadMessagesFragment threadFragment = getThreadFragment();

		if (threadFragment != null) {
			threadFragment.onRequestResult(code, resultCode, data);
		}

		super.onRequestResult(code, resultCode, data);
	}

	private MailThreadRepresentation hideReplyMenu() {
		final Intent intent = getIntent();
		final Bundle arguments = intent.getExtras();
		return (MailThreadRepresentation) arguments.getParcelable("thread_representation");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		dispatchAccessEvent(new ChangeAccountAccessEvent(getAccessorFragment()));
	}

	@Override
	protected void processLaunchIntent() throws AccessibilityException {
		if (isLaunchFromPush()) {
			MailThreadRepresentation representation = hideReplyMenu();
			if (representation != null) {
				openAccountFolder(representation.getMailThread().getAccountName(), representation.getFolderId());
			}
		}
	}

	@Override
	public void onFolderLoginCompleted() {
		ThreadMessagesFragment fragment = getThreadFragment();
		if (fragment != null) {
			dispatchAccessEvent(new RefreshMessagesAccessEvent(fragment));
		}
	}

	/**
	 * Runs the base class's onFolderLoginCompleted, which this class overrides. It is reached only
	 * from RefreshMessagesAccessEvent.onComplete.
	 */
	private void updateReplyMenu() {
		super.onFolderLoginCompleted();
	}

	@Override
	protected boolean handleDialogResult(RequestCode code, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			EntityAction action = EntityAction.from(code);
			if (action == EntityAction.MOVE) {
				// Moving into a folder with threads enabled keeps the thread screen open
				long folderId = data.getLongExtra("destination_folder_id", -1);
				return !MailBoxFolder.isThreadEnabled(folderId);
			} else if (action == null) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Nullable
	@Override
	protected RelativeLayoutPosition findLayoutPosition() {
		View view = findViewById(R.id.fragment_root_view);
		return view instanceof RelativeLayoutPosition ? (RelativeLayoutPosition) view : null;
	}

	@NonNull
	protected View pauseFragment() {
		return findViewById(R.id.fragment_root_view);
	}

	@Nullable
	@Override
	protected ViewGroup findSecondaryContainer() {
		return (ViewGroup) findViewById(R.id.message_fragment_container);
	}

	@Nullable
	@Override
	protected FloatingMenuFragment createReplyMenuFragment() {
		return new FloatingMenuFragment();
	}

	@Nullable
	@Override
	protected ViewGroup findReplyMenuContainer() {
		return (ViewGroup) findViewById(R.id.floating_menu_fragment);
	}

	@Override
	protected MailsAbstractFragment getListFragment() {
		return threadFragment;
	}

	@Override
	protected boolean isTwoPanelEnabled() {
		return super.isTwoPanelEnabled() && !threadFragment.isEditState();
	}

	@Override
	protected void onHeaderShown(MailViewFragment.HeaderInfo headerInfo) {
		super.onHeaderShown(headerInfo);
		if (threadFragment != null) {
			threadFragment.setHeaderInfo(headerInfo);
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		getThreadFragment().registerMailsObserver(adapterObserver);
		updateToolbarState();
	}

	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.ui.ThreadMessagesActivity");
		super.onResume();
		// Schedules the animator's first visibility update and re-lays out the panels on every
		// resume.
		getVisibilityAnimator().scheduleInitialUpdate();
		refreshPanels();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getThreadFragment().unregisterMailsObserver(adapterObserver);
	}

	@Override
	public void onBackPressed() {
		FloatingMenuFragment replyMenu = getReplyMenuFragment();
		// When the check on the reply menu's floating menu is true, back only collapses the menu
		// and the screen stays open.
		boolean sheetIsOpened = replyMenu != null && replyMenu.getFloatingMenu().e();
		if (sheetIsOpened) {
			replyMenu.collapseMenu();
		} else if (isLaunchFromPush()) {
			Intent activityIntent = new Intent(this, SlideStackActivity.class);
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(activityIntent);
			finish();
		} else {
			super.onBackPressed();
			overridePendingTransition(0, R.anim.fade_out);
		}
	}

	// Refreshes the toolbar when the thread becomes empty or non-empty
	private class ItemCountObserver extends RecyclerView.AdapterDataObserver {
		/**
		 * Starts at 0, so the first non-empty load always triggers an update. For example, counts
		 * 0→3 update, 3→5 do not, and 5→0 update.
		 */
		private int lastCount = 0;

		@Override
		public void onChanged() {
			int newCount = getThreadFragment().getThreadMessages().size();
			if (lastCount == 0 && newCount > 0 || lastCount > 0 && newCount == 0) {
				updateToolbarState();
			}
			lastCount = newCount;
		}
	}

	/**
	 * The main button shows only when there are messages and neither edit mode nor a selection is
	 * active. The header's second visibility flag is true when there are messages or edit mode is
	 * on. For example, 4 messages and no edit gives button shown and flag true, while 0 messages
	 * with a selection gives button hidden and flag true.
	 */
	public void updateToolbarState() {
		ThreadMessagesFragment fragment = getThreadFragment();
		boolean itemCountGreaterZero = !fragment.getThreadMessages().isEmpty();
		boolean isEditMode = fragment.isEditState() || fragment.hasSelection();
		boolean toolbarEnabled = itemCountGreaterZero && !isEditMode;

		FloatingMenuFragment replyMenu = getReplyMenuFragment();
		if (replyMenu != null) {
			replyMenu.setMainButtonVisible(toolbarEnabled);
			replyMenu.updateActions();
		}

		// The animator's current primary visibility is passed back unchanged, so only the second
		// flag is updated.
		boolean isVisible = getVisibilityAnimator().isPrimaryVisible();
		getVisibilityAnimator().setVisibleState(isVisible, itemCountGreaterZero || isEditMode);
	}

	@Override
	protected boolean handleContentHeightNeeded() {
		return getCurrentHeaderInfo() != null || !getThreadFragment().getThreadMessages().isEmpty();
	}

	/**
	 * Each call looks up the fragment registered under the tag from onCreate, and returns null
	 * when none is registered.
	 */
	private ThreadMessagesFragment getThreadFragment() {
		return (ThreadMessagesFragment) getSupportFragmentManager().
				findFragmentByTag("thread_messages_fragment");
	}

	/**
	 * When the header becomes visible, the secondary part is shown only if the thread has
	 * messages. When it becomes hidden, both parts are hidden.
	 */
	public class ToolbarStateListener extends VisibilityAnimator.AbstractVisibilityHost {
		@Override
		public void setState(boolean visible) {
			getVisibilityAnimator().setVisibleState(visible,
					visible && !getThreadFragment().getThreadMessages().isEmpty());
		}
	}

	@Override
	public void onEditModeChanged(boolean isShown) {
		super.onEditModeChanged(isShown);
		if (isShown) {
			getVisibilityAnimator().setVisibleState(true, true);
			FloatingMenuFragment replyMenu = getReplyMenuFragment();
			if (replyMenu != null) {
				replyMenu.collapseMenu();
			}
		}
		setMenuEnabled(!isShown);
		toolbar.setMenuVisible(!isShown);
	}

	@Override
	public void onUpPressed() {
		// A push-launched screen goes up through the same path as back, which reopens
		// SlideStackActivity. Otherwise the screen just finishes.
		if (isLaunchFromPush()) {
			onBackPressed();
		} else {
			finish();
		}
	}

	@Override
	public boolean hasAttachments() {
		return hasSecondaryContainer();
	}
	
	@Override
	public int getMessageCount() {
		return getResources().getDimensionPixelSize(R.dimen.toolbar_min_height);
	}

	@Override
	public VisibilityAnimator getVisibilityAnimator() {
		// The animator is created on first use and then cached. The animation mode is therefore
		// read from settings only once for each activity instance.
		if (toolbarController == null) {
			toolbarController = HeaderVisibilityAnimator.
					create(findViewById(R.id.fragment_root_view), findViewById(R.id.toolbar_layout),
							BaseSettingsActivity.getToolbarAnimationMode(this));
		}

		return toolbarController;
	}

	@Override
	public VisibilityAnimator.VisibilityController getVisibilityController() {
		if (toolbarListener == null) {
			toolbarListener = new ToolbarStateListener();
		}
		return toolbarListener;
	}

	@Override
	public void showTitle(String tag) {
		View toolbarView = findViewById(R.id.toolbar);
		if(toolbarView != null){
			toolbarView.setTag(tag);
		}
	}

	@Override
	public View getAnchorView() {
		// Prefers the secondary container. Otherwise it uses the fragment's recycler view, and
		// returns null when the fragment or its view does not exist yet.
		if (hasSecondaryContainer()) {
			return findSecondaryContainer();
		} else {
			ThreadMessagesFragment fragment = getThreadFragment();
			View view = fragment == null ? null : fragment.getView();
			return view == null ? null : view.findViewById(R.id.recycler_view);
		}
	}

	@Override
	public void onReplyClick() {
		// Reply uses only the header currently shown and does nothing without one. Reply-all and
		// forward fall back to the first message.
		MailViewFragment.HeaderInfo<?> headerInfo = getCurrentHeaderInfo();
		if (headerInfo != null) {
			trackMessageAction(headerInfo.getMailMessageId(),"Reply", headerInfo.getAccountName());
			ComposeIntentBuilder builder = new ComposeIntentBuilder(getString(R.string.action_reply));
			builder.addExtra("reply_all", false);
			// The previous folder is always the first thread message's folder, whichever message
			// is being replied to.
			builder.addExtra("previous_folder", getFirstMessageFolderId());
			builder.addExtra("extra_new_mail_params", isDifferentMail(headerInfo));
			startComposeAction(headerInfo, builder);
		}
	}

	@Override
	public void onReplyAllClick() {
		MailViewFragment.HeaderInfo<?> headerInfo = getActiveHeaderInfo();
		if (headerInfo != null) {
			trackMessageAction(headerInfo.getMailMessageId(),"ReplyAll", headerInfo.getAccountName());
			ComposeIntentBuilder builder = new ComposeIntentBuilder(getString(R.string.action_reply));
			builder.addExtra("reply_all", true);
			builder.addExtra("previous_folder", getFirstMessageFolderId());
			builder.addExtra("extra_new_mail_params", isDifferentMail(headerInfo));
			startComposeAction(headerInfo, builder);
		}
	}

	@Override
	public void onForwardClick() {
		MailViewFragment.HeaderInfo<?> headerInfo = getActiveHeaderInfo();
		if (headerInfo != null) {
			trackMessageAction(headerInfo.getMailMessageId(),"Forward", headerInfo.getAccountName());
			ComposeIntentBuilder builder = new ComposeIntentBuilder(getString(R.string.action_forward));
			builder.addExtra("extra_new_mail_params", isDifferentMail(headerInfo));
			startComposeAction(headerInfo, builder);
		}
	}

	@Analytics
	private void trackMessageAction(String id, String action, String accountName) {
		Map<String, String> params = new LinkedHashMap<>();
		Map<String, String> details = new LinkedHashMap<>();

		params.put("Thread", String.valueOf(true));
		details.put("Thread", String.valueOf(true));

		details.put("message_id", String.valueOf(id));
		params.put("Action", String.valueOf(action));
		details.put("Action", String.valueOf(action));
		details.put("account", String.valueOf(accountName));
		if (!((Object) this instanceof AnalyticsExempt)) {
			AnalyticsLogger logger = AnalyticsTracker.from(this);
			logger.logEvent("Message_Action", params);
			logger.logDetailedEvent("Message_Action", details);
		}
	}

	/**
	 * Carries the header and the intent builder, so the compose activity starts only after the
	 * access check on the header's folder passes.
	 */
	private static class StartComposeAccessEvent extends FragmentAccessEvent<BaseMailboxFragment> {
		private static final long serialVersionUID = 2072031423763589698L;

		private MailViewFragment.HeaderInfo<?> mHeaderInfo;
		private ComposeIntentBuilder mIntentBuilder;

		protected StartComposeAccessEvent(BaseMailboxFragment fragment, MailViewFragment.HeaderInfo<?> headerInfo,
				ComposeIntentBuilder intentBuilder) {
			super(fragment);
			mHeaderInfo = headerInfo;
			mIntentBuilder = intentBuilder;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			// The intent is built only when the action runs, and it is started only if the
			// fragment is still attached to an activity. onEventComplete is called right after
			// doAction is set up.
			new ActionBuilderImpl<>(getFragmentOrThrow().getContext(), getDataManagerOrThrow())
					.withAccessCallBack(holder)
					.withFolderAccessCheck(mHeaderInfo.getFolderId())
					.doAction(new ActionBuilder.AccessAction() {
						@Override
						public void run() {
							BaseMailboxFragment fragmentOrThrow = getFragmentOrThrow();
							if (fragmentOrThrow.getActivity() != null) {
								fragmentOrThrow.getActivity().startActivity(mIntentBuilder.build());
							}
						}
					});
			onEventComplete();
		}

		@Override
		public boolean onCancelled() {
			return false;
		}

	}

	/**
	 * Builds the new-mail parameters from the given header, whatever its name suggests.
	 */
	private NewMailParameters isDifferentMail(MailViewFragment.HeaderInfo headerInfo) {
		return new NewMailParameters.Builder().setHeaderInfo(headerInfo).build();
	}

	private void startComposeAction(MailViewFragment.HeaderInfo<?> headerInfo, ComposeIntentBuilder intentBuilder) {
		dispatchAccessEvent(new StartComposeAccessEvent(getAccessorFragment(), headerInfo, intentBuilder));
	}

	private MailViewFragment.HeaderInfo<?> getActiveHeaderInfo() {
		// Falls back to the first thread message when no header is currently shown.
		MailViewFragment.HeaderInfo headerInfo = getCurrentHeaderInfo();
		return headerInfo == null ? getFirstMessageHeaderInfo() : headerInfo;
	}

	private MailViewFragment.HeaderInfo getFirstMessageHeaderInfo() {
		List<MailMessage> mails = getThreadFragment().getThreadMessages();
		// With an empty thread, the header info wraps a null message.
		MailMessage mailMessage = mails.isEmpty() ? null : mails.get(0);
		return new MailViewFragment.MailMessageHeaderInfo(mailMessage);
	}

	@Override
	protected <T extends Parcelable> MailViewFragment.HeaderInfo<T> prepareHeaderInfo(MailViewFragment.HeaderInfo<T> info) {
		// Wraps each prepared header with its own thread id, so the header is tagged as part of a
		// thread.
		return new ThreadMailHeaderInfo<>(info, info.getThreadId());
	}

	public long getFirstMessageFolderId() {
		return getFirstMessageHeaderInfo().getFolderId();
	}

	@Override
	public boolean showSnackbar(SnackbarMessage message) {
		ThreadMessagesFragment fragment = getThreadFragment();
		boolean result;
		if (fragment != null) {
			result = fragment.showSnackbar(message);
		} else {
			snackbarUpdater.show(message);
			result = true;
		}
		return result;
	}

	/**
	 * Reloads the thread's messages as a manual request, capped at 60, and reports completion back
	 * to itself.
	 */
	private static class RefreshMessagesAccessEvent extends FragmentAccessEvent<ThreadMessagesFragment> {

		protected RefreshMessagesAccessEvent(ThreadMessagesFragment fragment) {
			super(fragment);
		}

		@Override
		public void onComplete(@NonNull ThreadMessagesFragment fragment, Command cmd) {
			FragmentActivity activity = fragment.getActivity();
			if (activity != null) {
				((ThreadMessagesActivity) activity).updateReplyMenu();
			}
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			getDataManagerOrThrow().getThreadMessagesLoader()
					.refresh(getFragmentOrThrow().getThreadId())
					.requestInitiator(RequestInitiator.MANUAL)
					.withCompleteListener(this)
					.limit(60)
					.load();
		}
	}
}
