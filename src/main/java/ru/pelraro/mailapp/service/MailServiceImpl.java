/*
 * Background Android service that carries out actions taken from mail notifications: mark read,
 * flag, delete, spam, archive and voice reply. onStartCommand parses the intent, clears the
 * matching notification, then builds one event per action and hands it to dispatchEvent, which
 * registers it in the watcher and runs it through the accessor. When an event's command completes,
 * the event calls onEventComplete, which removes it and stops the service once none remain. Access
 * failures come back through the event to the service, which shows error notifications and tracks
 * some of them in analytics.
 */
package ru.pelraro.mailapp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.my.mail.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessEvent;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.DataManagerAccessProcessor;
import ru.pelraro.mailbox.content.DetachableWatcher;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.FolderResolveProcessor;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.QuasiHashSetDetachableWatcher;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.SimpleAccessorWrapper;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ClearNotificationParams;
import ru.pelraro.util.push.NotificationHandler;

@LogConfig(logTag = "MailServiceImpl", logLevel = Level.D)
public class MailServiceImpl extends Service implements AccessibilityErrorDelegate, DataManagerAccessProcessor.Host, FolderResolveProcessor.Host {

    private static final Log LOG = Log.getLog(MailServiceImpl.class);
    /**
     * Holds the events currently in flight. When its size drops to zero the service stops, and it
     * is detached in onDestroy.
     */
    private final DetachableWatcher<MailServiceImpl> watcher = new QuasiHashSetDetachableWatcher<>();
	/**
	 * Set true in onCreate and false in onDestroy; dispatchEvent ignores events while it is false,
	 * so no work starts on a destroyed service.
	 */
	private boolean running;
	/**
	 * Runs each event's access step. It is built in onCreate around the application's data
	 * manager.
	 */
	private SimpleAccessor accessor;
	private final DataManagerAccessProcessor accessProcessor = new DataManagerAccessProcessor();
	private final FolderResolveProcessor folderResolveProcessor = new FolderResolveProcessor();

	/**
	 * Id of the latest start request. Android ignores stopSelf(startId) when a newer start has
	 * arrived since, so one finished event cannot stop the service while later work is pending.
	 */
	private int startId;
	/**
	 * The application-wide data manager, taken from MailApplication in onCreate rather than
	 * created here.
	 */
	private CommonDataManager dataManager;

	@Override
	public DataManager getDataManager() {
		return getCommonDataManager();
	}

	@Override
    public void onCreate() {
	    super.onCreate();

		// Must come before the accessor is built, because SimpleAccessor is constructed with this
		// data manager.
		dataManager = ((MailApplication) getApplication()).getDataManager();
		accessProcessor.setHost(this);
		folderResolveProcessor.setHost(this);
		accessor = new SimpleAccessorWrapper(new SimpleAccessor(this, dataManager));
		running = true;
    }

	/**
	 * Starts an event only while the service is running. The event is attached and run only if
	 * addOrThrow returns this same instance; any other result leaves it unrun.
	 */
	void dispatchEvent(ServiceAccessEvent event) {
		if(running){
			if(watcher.addOrThrow(event) == event) {
				event.onAttach(this);
				accessor.access(event, event);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.startId = startId;
		if (intent != null) {
			handleIntent(intent);
		} else {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	/**
	 * The account is read first, so an intent without one throws before any notification is
	 * touched. The notification for the listed mails is cleared before the action is examined, so
	 * it is cleared even when the action turns out to be unknown and throws.
	 */
	void handleIntent(Intent intent) {
		String account = getAccount(intent);
		// Remembered for the pin, permission and accessibility error notifications, whose
		// callbacks carry no account of their own.
		currentAccount = account;
		// May be null here. Each action branch reads the mails again through getMails, which
		// rejects a null or empty array.
		String[] mails = intent.getStringArrayExtra("mails");

		ClearNotificationParams params = new ClearNotificationParams.Builder(account).setMessageIds(mails).build();
		NotificationHandler.from(getContext()).clearNotification(params);

		String action = intent.getAction();
		LOG.d("action = " + action);
		// Action strings must match exactly. REPLY_MAIL differs from the rest in taking its text
		// from RemoteInput results instead of plain extras.
		if ("ru.pelraro.mailapp.service.MARK_READ_MAIL".equals(action)) {
			markRead(account, getMails(intent));
		} else if ("ru.pelraro.mailapp.service.MARK_READ_MAIL_SINGLE".equals(action)) {
			markSingleMail(account, getMails(intent));
		} else if ("ru.pelraro.mailapp.service.REMOVE_MAIL".equals(action)) {
			deleteMails(account, getMails(intent));
		} else if ("ru.pelraro.mailapp.service.MARK_FLAG_MAIL".equals(action)) {
			flagMails(account, getMails(intent));
		} else if ("ru.pelraro.mailapp.service.MARK_SPAM_MAIL".equals(action)) {
			markSpam(account, getMails(intent));
		} else if ("ru.pelraro.mailapp.service.ARCHIVE_MAIL".equals(action)) {
			archiveMails(account, getMails(intent));
		} else if ("ru.pelraro.mailapp.service.REPLY_MAIL".equals(action)) {
			replyFromIntent(intent, account);
		} else {
			throw new IllegalArgumentException("unknown action in intent " + action);
		}
	}

	/**
	 * A reply needs exactly one mail id, and any other count throws. An empty or missing voice
	 * result dispatches no reply event at all.
	 */
	private void replyFromIntent(Intent intent, String account) {
		String[] mails = getMails(intent);
		if (mails.length == 1) {
			String voiceInput = getVoiceReply(intent);
			if (!TextUtils.isEmpty(voiceInput)) {
				replyToMail(account, mails[0], voiceInput);
			}
		} else {
			throw new IllegalArgumentException("Can reply only 1 message, mails.length=" + mails.length);
		}
	}

	/**
	 * TextUtils.isEmpty treats null and "" alike, so both count as a missing account.
	 */
	String getAccount(Intent intent) {
		String account = intent.getStringExtra("account");
		if (TextUtils.isEmpty(account)) {
			throw new IllegalArgumentException("Empty account in intent " + intent);
		}
		return account;
	}

	/**
	 * Guarantees callers a non-empty array: a missing or zero-length "mails" extra throws
	 * IllegalArgumentException.
	 */
	String[] getMails(Intent intent) {
		String[] mails = intent.getStringArrayExtra("mails");
		if (mails == null || mails.length == 0) {
			throw new IllegalArgumentException("Empty mails array in intent " + intent);
		}
		return mails;
	}

	/**
	 * Reads the text entered in the notification's RemoteInput under the key extra_voice_reply. It
	 * returns "" when the intent carries no RemoteInput results.
	 */
	private static String getVoiceReply(Intent intent) {
		String voiceInput = "";
		Bundle results = RemoteInput.getResultsFromIntent(intent);
		if (results != null) {
			CharSequence result = results.getCharSequence("extra_voice_reply");
			voiceInput = result.toString();
		}
		return voiceInput;
	}

	/**
	 * Called by an event once its command finishes. The service stops only when no events remain,
	 * and stopSelf(startId) is further ignored if a newer start has arrived.
	 */
	void onEventComplete(AccessEvent<MailServiceImpl> event) {
		watcher.remove(event);
		if (watcher.size() == 0) {
			stopSelf(startId);
		}
	}

	@Analytics
	public void markSingleMail(String account, String... mails){
		markMails(account, mails);
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", "MarkSingle");
		// Each tracked action sends the same Push_Action event with a one-entry map naming the
		// action. Instances that implement AnalyticsExempt skip tracking.
		if (!((Object) this instanceof AnalyticsExempt)) {
			AnalyticsTracker.from(this).trackEvent("Push_Action", params);
		}
	}

	@Analytics
	public void markRead(String account, String... mails) {
		markMails(account, mails);
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", "MarkRead");
		if (!((Object) this instanceof AnalyticsExempt)) {
			AnalyticsTracker.from(this).trackEvent("Push_Action", params);
		}
	}

	/**
	 * Sets the flag with MarkOperation.FLAG_SET. Unlike markRead or deleteMails, it sends no
	 * analytics event.
	 */
	public void flagMails(String account, String... mails) {
		dispatchEvent(new MarkMailEvent(this, account, MarkOperation.FLAG_SET, mails));
	}

	/**
	 * Shared by delete and archive, which differ only in the target folder id.
	 */
	private void moveMails(String account, long folderIndex, String... mails) {
		dispatchEvent(new MoveMailEvent(this, account, folderIndex, mails));
	}

	@Analytics
	public void deleteMails(String account, String... mails) {
		moveMails(account, 500002L, mails);
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", "Delete");
		if (!((Object) this instanceof AnalyticsExempt)) {
			AnalyticsTracker.from(this).trackEvent("Push_Action", params);
		}
	}

	/**
	 * Marks mail as read by clearing the unread mark (UNREAD_UNSET).
	 */
	private void markMails(String account, String[] mails) {
		dispatchEvent(new MarkMailEvent(this, account, MarkOperation.UNREAD_UNSET, mails));
	}

	@Analytics
	public void markSpam(String account, String... mails) {
		dispatchEvent(new SpamMailEvent(this, account, mails));
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", "MarkSpam");
		if (!((Object) this instanceof AnalyticsExempt)) {
			AnalyticsTracker.from(this).trackEvent("Push_Action", params);
		}
	}

	/**
	 * The same move as deleteMails but to folder 500009L, and without an analytics event.
	 */
	public void archiveMails(String account, String... mails) {
		moveMails(account, 500009L, mails);
	}

	@Analytics
	public void replyToMail(String account, String mailId, String message) {
		dispatchEvent(new ReplyMailEvent(this, account, mailId, message));
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", "Reply");
		if (!((Object) this instanceof AnalyticsExempt)) {
			AnalyticsTracker.from(this).trackEvent("Push_Action", params);
		}
	}

	public CommonDataManager getCommonDataManager() {
		return dataManager;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Last account read by handleIntent. It is shared by all in-flight events, so after several
	 * start requests it holds only the most recent account.
	 */
	private String currentAccount;

	@Analytics
	@Override
	public void onAuthAccessDenied(AccessCallBack listener, MailboxProfile profile) {
		LOG.d("onAuthAccessDenied");
		final String notificationTitle = getString(R.string.notification_error_title);
		final String notificationMessage = getString(R.string.notification_error_need_login);
		final String account = profile != null ? profile.getLogin() : null;
		NotificationHandler.from(this).showErrorNotification(notificationTitle, notificationMessage, account, 0L);
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		if (!((Object) this instanceof AnalyticsExempt)) {
			AnalyticsTracker.from(this).trackEvent("LoginRequired_Error", params);
		}
	}

	@Analytics
	@Override
	public void onFolderAccessDenied(AccessCallBack listener, MailBoxFolder folder) {
		LOG.d("onFolderAccessDenied");
		final String notificationTitle = getString(R.string.notification_error_title);
		final String notificationMessage = getString(R.string.notification_error_need_open_folder);
		NotificationHandler.from(this).showErrorNotification(notificationTitle, notificationMessage, folder.getAccountName(), folder.getId());
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		if (!((Object) this instanceof AnalyticsExempt)) {
			AnalyticsTracker.from(this).trackEvent("FolderPassRequired_Error", params);
		}
	}

	@Override
	public void onPinAccessDenied(AccessCallBack listener) {
		LOG.d("onPinAccessDenied");
		final String notificationTitle = getString(R.string.notification_error_title);
		final String notificationMessage = getString(R.string.pin_required);
		NotificationHandler.from(this).showErrorNotification(notificationTitle, notificationMessage, currentAccount, 0L);
	}

	@Override
	public void onPermissionDenied(AccessCallBack listener, List<Permission> mailPermission) {
		LOG.d("onPermissionDenied");
		final String notificationTitle = getString(R.string.notification_error_title);
		final String notificationMessage = getString(R.string.permission_required);
		NotificationHandler.from(this).showErrorNotification(notificationTitle, notificationMessage, currentAccount, 0L);
	}

	@Override
	public void onDataManagerNotReady(AccessCallBack listener, DataManager dataManager) {
		LOG.w("Data manager not ready");
		accessProcessor.onDataManagerNotReady(listener, dataManager);
	}

	@Override
	public void onCannotResolveFolder(AccessCallBack listener, long folderId) {
		folderResolveProcessor.onCannotResolveFolder(folderId);
	}

	@Override
	public void onAccessibilityException(AccessCallBack listener) {
		LOG.d("onFolderAccessDenied");
		final String notificationTitle = getString(R.string.notification_error_title);
		final String notificationMessage = getString(R.string.accessibility_error);
		NotificationHandler.from(this).showErrorNotification(notificationTitle, notificationMessage, currentAccount, 0L);
	}

	@Override
	public void onActivityNotResumed(AccessCallBack listener) {
		onAccessibilityException(listener);
	}

	@Override
	public void onDestroy() {
		running = false;
		watcher.detach();
		super.onDestroy();
	}

	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Base for the four event types below. It forwards every access failure and command completion
	 * to the service returned by getService, and does nothing when that is null. Completion is
	 * what removes the event from the watcher and may stop the service.
	 */
	abstract static class ServiceDelegatingEvent extends ServiceAccessEvent {

		private static final long serialVersionUID = 3207271937949135504L;

		public ServiceDelegatingEvent(MailServiceImpl accessor) {
			super(accessor);
		}

		@Override
		public void onAuthAccessDenied(AccessCallBack listener, MailboxProfile profile) {
			if (getService() != null) {
				getService().onAuthAccessDenied(listener, profile);
			}
		}

		@Override
		public void onFolderAccessDenied(AccessCallBack listener, MailBoxFolder folder) {
			if (getService() != null) {
				getService().onFolderAccessDenied(listener, folder);
			}
		}

		@Override
		public void onPinAccessDenied(AccessCallBack listener) {
			if (getService() != null) {
				getService().onPinAccessDenied(listener);
			}
		}

		@Override
		public void onPermissionDenied(AccessCallBack listener, List<Permission> mailPermission) {
			if (getService() != null) {
				getService().onPermissionDenied(listener, mailPermission);
			}
		}

		@Override
		public void onAccessibilityException(AccessCallBack listener) {
			if (getService() != null) {
				getService().onAccessibilityException(listener);
			}
		}

		@Override
		public void onCommandComplete(Command command) {
			if (getService() != null) {
				getService().onEventComplete(this);
			}
		}

		@Override
		public void onDataManagerNotReady(AccessCallBack listener, DataManager dataManager) {
			if (getService() != null) {
				getService().onDataManagerNotReady(listener, dataManager);
			}
		}

		@Override
		public void onActivityNotResumed(AccessCallBack listener) {
			if (getService() != null) {
				getService().onAccessibilityException(listener);
			}
		}

		@Override
		public void onCannotResolveFolder(AccessCallBack listener, long folderIndex) {
			if (getService() != null) {
				getService().onCannotResolveFolder(listener, folderIndex);
			}
		}
	}

	/**
	 * Moves the listed mails of one account to a target folder id through the mails editor.
	 */
	static class MoveMailEvent extends ServiceDelegatingEvent {

		private static final long serialVersionUID = -8883068541021731300L;
		private final String mAccount;
		private final String[] mMails;
		private final long mFolder;

		MoveMailEvent(MailServiceImpl accessor,String account, long folder, String... mails) {
			super(accessor);
			mAccount = account;
			mFolder = folder;
			mMails = mails;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			new EditorFactory.MailsEditorFactory(mMails)
					.edit(getService().getCommonDataManager())
					.withCustomProfile(new MailboxProfile(mAccount, null))
					.withCompleteListener(this)
					.withAccessCallBack(holder)
					.withoutAccessCheck(getService().getCommonDataManager().getCurrentFolderId())
					.move(mFolder);
		}

		@Override
		public void onCommandComplete(Command command) {
			super.onCommandComplete(command);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof MoveMailEvent)) return false;

			MoveMailEvent that = (MoveMailEvent) o;

			if (mFolder != that.mFolder) return false;
			if (mAccount != null ? !mAccount.equals(that.mAccount) : that.mAccount != null)
				return false;
			return Arrays.equals(mMails, that.mMails);

		}

		@Override
		public int hashCode() {
			int result = mAccount != null ? mAccount.hashCode() : 0;
			result = 31 * result + (int) (mFolder ^ (mFolder >>> 32));
			result = 31 * result + Arrays.hashCode(mMails);
			return result;
		}
	}

	/**
	 * Applies one MarkOperation to the listed mails, built like the move event. It defines no
	 * equals or hashCode of its own.
	 */
	static class MarkMailEvent extends ServiceDelegatingEvent {
		private static final long serialVersionUID = -4420548905855566467L;
		private final String mAccount;
		private final String[] mMails;
		private final MarkOperation mMethod;

		MarkMailEvent(MailServiceImpl accessor,String account, MarkOperation method, String... mails) {
			super(accessor);
			mAccount = account;
			mMails = mails;
			mMethod = method;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			new EditorFactory.MailsEditorFactory(mMails)
					.edit(getService().getCommonDataManager())
					.withCustomProfile(new MailboxProfile(mAccount, null))
					.withCompleteListener(this)
					.withAccessCallBack(holder)
					.withoutAccessCheck(getService().getCommonDataManager().getCurrentFolderId())
					.mark(mMethod);
		}
	}

	/**
	 * Marks the listed mails as spam. The builder calls come in a different order than in the
	 * other events but set the same options.
	 */
	static class SpamMailEvent extends ServiceDelegatingEvent {
		private static final long serialVersionUID = -6677868099468523929L;
		private final String mAccount;
		private final String[] mMails;

		SpamMailEvent(MailServiceImpl accessor,String account, String... mails) {
			super(accessor);
			mAccount  = account;
			mMails = mails;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			new EditorFactory.MailsEditorFactory(mMails)
					.edit(getService().getCommonDataManager())
					.withCustomProfile(new MailboxProfile(mAccount, null))
					.withoutAccessCheck(getService().getCommonDataManager().getCurrentFolderId())
					.withAccessCallBack(holder)
					.withCompleteListener(this)
					.spam();
		}
	}

	/**
	 * Sends a reply directly through the data manager rather than through an editor, passing the
	 * access holder and this event along.
	 */
	static class ReplyMailEvent extends ServiceDelegatingEvent {

		private static final long serialVersionUID = -1973671174357659153L;
		private final String mAccount;
		private final String mMailId;
		private final String mReplyVoiceInput;

		ReplyMailEvent(MailServiceImpl accessor,String account, String mailId, String replyVoiceInput) {
			super(accessor);
			mAccount = account;
			mMailId = mailId;
			mReplyVoiceInput = replyVoiceInput;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			getService().getCommonDataManager().replyMailMessage(holder, mAccount, mMailId, mReplyVoiceInput, this);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof ReplyMailEvent)) return false;

			ReplyMailEvent that = (ReplyMailEvent) o;

			if (mAccount != null ? !mAccount.equals(that.mAccount) : that.mAccount != null)
				return false;
			if (mMailId != null ? !mMailId.equals(that.mMailId) : that.mMailId != null)
				return false;
			return mReplyVoiceInput != null ? mReplyVoiceInput.equals(that.mReplyVoiceInput) : that.mReplyVoiceInput == null;
		}

		@Override
		public int hashCode() {
			int result = mAccount != null ? mAccount.hashCode() : 0;
			result = 31 * result + (mMailId != null ? mMailId.hashCode() : 0);
			result = 31 * result + (mReplyVoiceInput != null ? mReplyVoiceInput.hashCode() : 0);
			return result;
		}
	}

}
