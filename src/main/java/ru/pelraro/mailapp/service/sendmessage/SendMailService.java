/*
 * Sends queued outgoing mail in the background and keeps system notifications in step with the
 * send. The static start helpers deliver intents. onStartCommand handles edit, cancel, logout and
 * send actions at once: it marks params as cancelled, stops a matching running send and clears
 * notifications, then calls super. handleIntent applies the matching database change, loads the
 * pending params, posts waiting notifications and runs a SendMessagesCommandGroup, which reports
 * back through the listener callbacks implemented here. The running group and its future are
 * shared between those paths under lock, and notification ids per login sit in a static map that
 * outlives any single service instance.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;

import ru.pelraro.SendMessageProgressRelay;
import ru.pelraro.mailapp.service.background.BackgroundService;
import ru.pelraro.mailapp.service.background.ForegroundStarter;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.CancelledException;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.sendmessage.ChangeMessagePersistParamsStateCmd;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteAllSendMessageParamsCmdByLogin;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteAllSendMessageParamsCmdByState;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteSendMessageParamsCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SelectSendMessageParamsForNotifications;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageState;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.sound.SoundEffects;
import ru.pelraro.sound.SoundService;
import ru.pelraro.ui.writemail.EditNewMailActivity;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.util.ErrorNotifier;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.BuildInfo;
import ru.pelraro.utils.Locator;

@LogConfig(logTag = "SendMailService", logLevel = Level.D)
public class SendMailService extends BackgroundService implements SendMessageListener {

	private static final Log log = Log.getLog(SendMailService.class);
	/**
	 * Static, so the ids survive from one service instance to the next. It is read and written
	 * only through the synchronized helpers near the end of the class, and each helper works on a
	 * copy or a single set.
	 */
	private static final Map<String, Set<Integer>> notificationIdsByAccount = new HashMap<String, Set<Integer>>();
	/**
	 * Records which message and login own the shared notification id 1111 and with what type, so
	 * postNotification and cancelNotifications agree on who may use that id.
	 */
	private static final NotificationState notificationState = new NotificationState();
	/**
	 * Created once; all three static start helpers send their intents through it.
	 */
	private static final ForegroundStarter foregroundStarter = new ForegroundStarter(!BuildInfo.isBackgroundStartRestricted());
	/**
	 * Guards sendTask and sendCommand. handleIntent sets and clears them, while the action
	 * handlers read them to cancel a send that is in progress.
	 */
	private final Object lock = new Object();
	/**
	 * Params ids the user cancelled or reopened for editing, exposed to the send group through
	 * isCancelled. A concurrent set is used because onStartCommand adds ids while a send may be
	 * checking them.
	 */
	private final ConcurrentSkipListSet<Long> cancelledParamIds = new ConcurrentSkipListSet<Long>();
	private SendMessagesCommandGroup sendTask;
	private CommandFuture sendCommand;

	public SendMailService() {
		super("SendMailService", true, true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log.d("onStartCommand()" + intent + " " + flags);
		// An intent without an action, such as the one from start(), skips all action handling and
		// goes straight to super.
		if (intent != null && intent.getAction() != null) {
			if (intent.getAction().equals("com.my.mail.EDIT_NEW_MAIL")) {
				handleEditNewMail(intent);
			} else if (intent.getAction().equals("com.my.mail.CANCEL_MAIL")) {
				handleCancelMail(intent);
			} else if (intent.getAction().equals("com.my.mail.ACCOUNT_LOGOUT")) {
				handleAccountLogout(intent);
			} else if (intent.getAction().equals("com.my.mail.SEND_NEW_MAIL")) {
				handleSendNewMail(intent);
			}
		}
		// Called after the action-specific work, so cancellation and notification cleanup are
		// already done by this point. START_REDELIVER_INTENT asks the system to restart the
		// service and deliver the last intent again if the process dies.
		super.onStartCommand(intent, flags, startId);
		return START_REDELIVER_INTENT;
	}

	/**
	 * Acts only while some notification is already recorded. It clears this message's ERROR
	 * notification and posts a WAITING one with isAllParamsNonSkippable true. When nothing is
	 * showing, nothing is posted here.
	 */
	private void handleSendNewMail(Intent intent) {
		Serializable t = intent.getSerializableExtra("notification_header");
		if (t != null && !getAllNotificationIds().isEmpty()) {
			NotificationHeader notificationHeader = (NotificationHeader) t;
			final NotificationOptions notificationOptions = NotificationOptions.builder().setDraft(notificationHeader.getSendMessageReason() == SendMessageReason.DRAFT).build();
			cancelNotifications(notificationHeader.getUniqMessageId(), notificationHeader.getLogin(), true, NotificationType.ERROR);
			postNotification(notificationHeader, NotificationType.WAITING, notificationOptions, true);
		}
	}

	/**
	 * Runs the queued work for one intent. It applies the per-message or per-account database
	 * change and waits for it, loads the pending params, shows waiting notifications, then blocks
	 * on the send group until it finishes.
	 */
	@Override
	protected void handleIntent(Intent intent) {
		log.d("onHandleIntent()" + intent);
		try {
			RequestArbiter requestArbiter = RequestArbiter.from(getApplicationContext());
			long paramsId = intent.getLongExtra("params_id", -1);
			if (intent.getAction() != null) {
				// -1 is the default when the params_id extra is absent, and it skips the
				// per-message commands. The id leaves the cancelled set here, so a mark made in
				// onStartCommand lasts only until this intent arrives.
				if (paramsId >= 0) {
					clearCancelled(paramsId);
					if (intent.getAction().equals("com.my.mail.EDIT_NEW_MAIL")) {
						ChangeMessagePersistParamsStateCmd.Params editParams = new ChangeMessagePersistParamsStateCmd.Params(paramsId, SendMessageState.EDIT);
						CommandFuture executedCommand = new ChangeMessagePersistParamsStateCmd(getApplicationContext(), editParams).execute(requestArbiter);
						// Waits for the write so the state change is stored before pending params
						// are loaded below.
						executedCommand.get();
					} else if (intent.getAction().equals("com.my.mail.CANCEL_MAIL")) {
						CommandFuture executedCommand = new DeleteSendMessageParamsCmd(getApplicationContext(), paramsId).execute(requestArbiter);
						executedCommand.get();
					}
				}

				if (intent.getAction().equals("com.my.mail.ACCOUNT_LOGOUT")) {
					String login = intent.getStringExtra("account");
					CommandFuture executedCommand = new DeleteAllSendMessageParamsCmdByLogin(getApplicationContext(), login).execute(requestArbiter);
					executedCommand.get();
				}
			}

			List<SendMessagePersistParamsImpl> params = loadPendingParams();
			showWaitingNotifications(params);
			// Both fields are set under lock, so cancelSendingIf sees either no task or a task
			// together with its future.
			synchronized (lock) {
				sendTask = new SendMessagesCommandGroup(getApplicationContext(), this, params.size());
				sendCommand = sendTask.execute(requestArbiter);
			}

			// Blocks outside the lock, so cancel handlers can take the lock and cancel the command
			// during the wait. The result is treated as an Integer, and the sent sound plays only
			// when it is above zero.
			Object result = sendCommand.get();
			if (result != null && (Integer) result > 0) {
				Context context = SendMailService.this;
				SoundService.from(context).play(SoundEffects.messageSent());
			}

			// Exception paths skip this clearing, which lets markSendingError still read sendTask
			// in the catch below.
			synchronized (lock) {
				sendTask = null;
				sendCommand = null;
			}
		} catch (CancelledException e) {
			// A cancelled command is only logged, and no error state is written for it.
			log.e("Command was cancelled during send", e);
		} catch (Exception e) {
			log.e("Exception during send", e);
			synchronized (lock) {
				markSendingError();
			}
		} finally {
			// Runs on every outcome. It deletes every params row in SENDING_EXCEPTION_ERROR state,
			// including one that markSendingError just marked.
			clearFailedParams();
		}
	}

	/**
	 * Skips everything when no notification is recorded and exactly one param is pending.
	 * Otherwise, for each param without a recorded WAITING or ERROR id, it clears its ERROR
	 * notification and posts WAITING. It posts SKIPPABLE_ERROR instead for BAD_MESSAGE_ERROR
	 * (setSkippable) and NO_AUTH_ERROR (setNoAuthError). Only the last param passes true, so at
	 * most that one can take the shared id 1111.
	 */
	private void showWaitingNotifications(List<SendMessagePersistParamsImpl> params) {
		// A snapshot taken once; ids that postNotification adds during the loop are not in it.
		Set<Integer> allNotificationIds = getAllNotificationIds();
		boolean singleAndNoAnotherNotifications = allNotificationIds.isEmpty() && params.size() == 1;
		if (!singleAndNoAnotherNotifications) {
			for (int index = 0; index < params.size(); index++) {
				SendMessagePersistParamsImpl param = params.get(index);
				NotificationHeader notificationHeader = NotificationHeader.from(param);
				int sendingNotificationId = getNotificationId(notificationHeader.getUniqMessageId(), NotificationType.WAITING);
				int errorNotificationId = getNotificationId(notificationHeader.getUniqMessageId(), NotificationType.ERROR);
				boolean isLast = index == params.size() - 1;
				if (!allNotificationIds.contains(sendingNotificationId) &&
						!allNotificationIds.contains(errorNotificationId)) {
					cancelNotifications(notificationHeader.getUniqMessageId(), notificationHeader.getLogin(), false, NotificationType.ERROR);
					NotificationType sendMessageNotificationType = NotificationType.WAITING;
					NotificationOptions notificationOptions = NotificationOptions.createDefault();

					if (param.getState() == SendMessageState.BAD_MESSAGE_ERROR) {
						sendMessageNotificationType = NotificationType.SKIPPABLE_ERROR;
						notificationOptions = NotificationOptions.builder().setSkippable()
								.setErrorMessage(param.getSendingErrorMessage()).build();
					} else if (param.getState() == SendMessageState.NO_AUTH_ERROR) {
						sendMessageNotificationType = NotificationType.SKIPPABLE_ERROR;
						notificationOptions = NotificationOptions.builder().setNoAuthError(true)
								.setErrorMessage(param.getSendingErrorMessage()).build();
					}
					postNotification(notificationHeader, sendMessageNotificationType, notificationOptions, isLast);
				}
			}
		}
	}

	/**
	 * Returns an empty list when the status is not OK or the response has no list, so callers
	 * never get null.
	 */
	private List<SendMessagePersistParamsImpl> loadPendingParams() {
		List<SendMessagePersistParamsImpl> params = new ArrayList<SendMessagePersistParamsImpl>();
		RequestArbiter requestArbiter = RequestArbiter.from(getApplicationContext());
		CommandFuture<?> command = new SelectSendMessageParamsForNotifications(
				getApplicationContext()).execute(requestArbiter);
		AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> response;
		try {
			// An interrupt or execution failure becomes unchecked and reaches the generic catch in
			// handleIntent.
			response = (AsyncDbHandler.CommonResponse) command.get();
		} catch (InterruptedException | ExecutionException e) {
			throw new RuntimeException(e);
		}

		if (DatabaseCommand.statusOK(response) && response.getList() != null) {
			params = response.getList();
		}
		return params;
	}

	@Override
	public boolean isCancelled(Long paramsId) {
		return cancelledParamIds.contains(paramsId);
	}

	private void clearCancelled(Long paramsId) {
		cancelledParamIds.remove(paramsId);
	}

	private void cancelAccountNotifications(String login) {
		// Iterates over a copy from getNotificationIds, so removeNotificationId inside the loop
		// does not disturb the iteration.
		Set<Integer> notificationIdSet = getNotificationIds(login);
		for (Integer notificationId : notificationIdSet) {
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
			notificationManager.cancel(notificationId);
			removeNotificationId(login, notificationId);
		}
	}

	/**
	 * An empty or null login is ignored. Otherwise it stops a running send whose params belong to
	 * that login, then cancels every notification recorded for it. The database rows are deleted
	 * later in handleIntent.
	 */
	private void handleAccountLogout(Intent intent) {
		String logoutAccount = intent.getStringExtra("account");
		if (!TextUtils.isEmpty(logoutAccount)) {
			cancelSendingIf(new LoginFilter(logoutAccount));
			cancelAccountNotifications(logoutAccount);
		}
	}

	private void handleEditNewMail(Intent intent) {
		String sendingMessageId = intent.getStringExtra("sending_message_id");
		String login = intent.getStringExtra("account");
		// A missing extra becomes -1, which markCancelled does not store and which IdFilter
		// compares by value.
		Long paramsId = intent.getLongExtra("params_id", -1);
		markCancelled(paramsId);
		NotificationType notificationType = (NotificationType) intent.getSerializableExtra("notification_type");
		int notificationId = intent.getIntExtra("notification_id", 0);
		// Notification cleanup runs only when all three extras are present; a notification id of 0
		// counts as absent.
		if (sendingMessageId != null && notificationType != null && notificationId != 0) {
			removeNotificationId(login, notificationId);
			NotificationManagerCompat.from(getApplicationContext()).cancel(notificationId);
			cancelNotifications(sendingMessageId, login, true, notificationType);
			Locator.from(this).locate(SendMessageProgressRelay.class).clearLastProgress();
			// ACTION_CLOSE_SYSTEM_DIALOGS closes the notification shade, so the editor opened
			// below is visible.
			sendCloseSystemDialogs();
		}

		// cancelSendingIf returns false only when the running task matches this id and is already
		// done. In that case only the toast shows. With no task, or a task for a different id, the
		// editor opens.
		if (!cancelSendingIf(new IdFilter(paramsId))) {
			// message was already sent.
			showMessageSentToast();
		} else {
			openEditActivity(paramsId, login);
		}
	}

	private void showMessageSentToast() {
		Toast.makeText(this, com.my.mail.R.string.message_sent, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Does the same cancellation and notification cleanup as handleEditNewMail, without closing
	 * the shade or opening the editor. The sent toast appears only when the matching send has
	 * already finished.
	 */
	private void handleCancelMail(Intent intent) {
		String sendingMessageId = intent.getStringExtra("sending_message_id");
		Long paramsId = intent.getLongExtra("params_id", -1);
		String login = intent.getStringExtra("account");
		markCancelled(paramsId);
		NotificationType notificationType = (NotificationType) intent.getSerializableExtra("notification_type");
		int notificationId = intent.getIntExtra("notification_id", 0);
		if (sendingMessageId != null && notificationType != null && notificationId != 0) {
			removeNotificationId(login, notificationId);
			NotificationManagerCompat.from(getApplicationContext()).cancel(notificationId);
			cancelNotifications(sendingMessageId, login, true, notificationType);
			Locator.from(this).locate(SendMessageProgressRelay.class).clearLastProgress();
		}

		if (!cancelSendingIf(new IdFilter(paramsId))) {
			showMessageSentToast();
		}
	}

	/**
	 * Returns true unless the running group's params match the filter and the group is already
	 * done. On a match that is not done, it cancels the future and then calls startSending on the
	 * same group. With no task or no params it returns true and changes nothing.
	 */
	private boolean cancelSendingIf(MessageFilter<SendMessagePersistParamsImpl> filter) {
		boolean filterResult = true;
		synchronized (lock) {
			SendMessagesCommandGroup sendMessagesCommandGroup = sendTask;
			if (sendMessagesCommandGroup != null) {
				SendMessagePersistParamsImpl sendMessagePersistParams = sendMessagesCommandGroup.getParams();
			    if (sendMessagePersistParams != null && filter.matches(sendMessagePersistParams)) {
				    filterResult = !sendMessagesCommandGroup.isAlreadyDone();
			    if (filterResult) {
				    sendCommand.cancel();
					sendMessagesCommandGroup.startSending();
				    }
				}
			}
		}
		return filterResult;
	}

	/**
	 * The Long is unboxed and compared with -1, so the missing-extra default never enters the set.
	 */
	private void markCancelled(Long paramsId) {
		if (paramsId != -1) {
			cancelledParamIds.add(paramsId);
		}
	}

	private void sendCloseSystemDialogs() {
		Intent tapIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		sendBroadcast(tapIntent);
	}

	@Override
	public void showNotification(SendMessagePersistParamsImpl params, NotificationType notificationType, NotificationOptions notificationOptions) {
		// An ERROR type also triggers ErrorNotifier before the notification is posted.
		if (notificationType == NotificationType.ERROR) {
			ErrorNotifier.from(this).notifyError();
		}
		// A param whose state is skippable passes false, so it can take id 1111 only when the type
		// is SENDING.
		boolean isAllParamsNonSkippable = !params.getState().isSkippable();
		NotificationHeader notificationHeader = NotificationHeader.from(params);
		postNotification(notificationHeader, notificationType, notificationOptions, isAllParamsNonSkippable);
	}

	/**
	 * Picks the id and posts the notification. SENDING, or a non-skippable post while no SENDING
	 * owns the state, takes 1111 and records this header and type. For example, after a SENDING
	 * post, a WAITING post with true gets its own hash id because the state type is SENDING.
	 * SKIPPABLE_ERROR uses its hash id and resets the state. The id is recorded under the login
	 * before posting, so logout and cancel can find it.
	 */
	private void postNotification(NotificationHeader notificationHeader, NotificationType notificationType, NotificationOptions notificationOptions, boolean isAllParamsNonSkippable) {
		final int notificationId;
		if (notificationType == NotificationType.SENDING ||
				(isAllParamsNonSkippable && notificationState.getType() != NotificationType.SENDING)) {
			// one foreground notification for all params
			notificationId = 1111;
			notificationState.setHeader(notificationHeader);
			notificationState.setType(notificationType);
		} else if (notificationType == NotificationType.SKIPPABLE_ERROR) {
			notificationId = getNotificationId(notificationHeader.getUniqMessageId(), notificationType);
			notificationState.reset();
		} else {
			notificationId = getNotificationId(notificationHeader.getUniqMessageId(), notificationType);
		}
		addNotificationId(notificationHeader.getLogin(), notificationId);
		Context applicationContext = getApplicationContext();
		Notification notification = notificationType.buildNotification(applicationContext, notificationHeader, notificationOptions, notificationId);
		final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(applicationContext);

		// Only SENDING goes through startForeground. A later notify with id 1111 replaces that
		// content under the same id.
		if (notificationType == NotificationType.SENDING) {
			startForeground(notificationId, notification);
		} else {
			notificationManager.notify(notificationId, notification);
		}
	}

	/**
	 * For each type, if the state says 1111 belongs to this message and login, it resets the state
	 * and targets 1111; otherwise it uses the hash id. SENDING only stops the foreground, and only
	 * when owned or sameAsNotification is true. Other types are cancelled, except an owned 1111
	 * when sameAsNotification is false. Because the reset happens before that skip, later types in
	 * the same call fall back to their hash ids.
	 */
	@Override
	public void cancelNotifications(String sendingMessageId, String login, boolean sameAsNotification, NotificationType... notificationTypes) {
		final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
		for (NotificationType type : notificationTypes) {
			boolean isAlreadyShown = notificationState.isForegroundFor(sendingMessageId, login);
			final int notificationId;
			if (!isAlreadyShown) {
				notificationId = getNotificationId(sendingMessageId, type);
			} else {
				notificationState.reset();
				notificationId = 1111;
			}
			if (type == NotificationType.SENDING) {
				if (isAlreadyShown || sameAsNotification) {
					removeNotificationId(login, 1111);
					stopForeground(true);
				}
			} else {
				if (isAlreadyShown && !sameAsNotification) {
					continue;
				}
				removeNotificationId(login, notificationId);
				notificationManager.cancel(notificationId);
			}
		}
	}

	private void openEditActivity(long paramsId, String login) {
		Class<? extends WriteActivity> writeClass = EditNewMailActivity.class;
		Intent writeIntent = WriteActivity.createIntent(getApplicationContext(), writeClass);
		writeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		writeIntent.setData(Uri.parse("mail://" + paramsId));
		writeIntent.putExtra("send_mail_persist_params_id", paramsId);
		writeIntent.putExtra("account", login);
		Context applicationContext = getApplicationContext();
		applicationContext.startActivity(writeIntent);
	}

	/**
	 * An interrupt is swallowed. An execution failure is rethrown unchecked, and since this runs
	 * in handleIntent's finally, that exception leaves handleIntent.
	 */
	private void clearFailedParams() {
		RequestArbiter requestArbiter = RequestArbiter.from(getApplicationContext());
		try {
			CommandFuture<?> command = new DeleteAllSendMessageParamsCmdByState(getApplicationContext(),
					SendMessageState.SENDING_EXCEPTION_ERROR).execute(requestArbiter);
			command.get();
		} catch (InterruptedException ignored) {
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Called with lock held from handleIntent's catch. It stores SENDING_EXCEPTION_ERROR for the
	 * current group's params and does nothing when there is no task or no params.
	 */
	private void markSendingError() {
		if (sendTask != null) {
			SendMessagePersistParamsImpl params = sendTask.getParams();
			if (params != null) {
				ChangeMessagePersistParamsStateCmd.Params markErrorParams = new ChangeMessagePersistParamsStateCmd.Params(params.getId(), SendMessageState.SENDING_EXCEPTION_ERROR);
				RequestArbiter requestArbiter = RequestArbiter.from(getApplicationContext());
				try {
					CommandFuture<?> command = new ChangeMessagePersistParamsStateCmd(getApplicationContext(),
							markErrorParams).execute(requestArbiter);
					command.get();
				} catch (InterruptedException ignored) {
				} catch (ExecutionException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Hashes the message id joined with the type's string form, so the same message gets a
	 * different id for each type, and repeated calls give the same id.
	 */
	static int getNotificationId(String sendingMessageId, NotificationType notificationType) {
		return (sendingMessageId + notificationType).hashCode();
	}

	private synchronized void addNotificationId(String login, Integer notificationId) {
		Set<Integer> loginNotificationIds = notificationIdsByAccount.get(login);
		if (loginNotificationIds == null) {
			// The set is created the first time a login records an id.
			loginNotificationIds = new HashSet<Integer>();
			notificationIdsByAccount.put(login, loginNotificationIds);
		}
		loginNotificationIds.add(notificationId);
	}

	private synchronized void removeNotificationId(String login, Integer notificationId) {
		Set<Integer> loginNotificationIds = notificationIdsByAccount.get(login);
		if (loginNotificationIds != null) {
			loginNotificationIds.remove(notificationId);
		}
	}

	/**
	 * Returns a copy, empty for an unknown login, so callers can iterate it and remove ids at the
	 * same time.
	 */
	private synchronized Set<Integer> getNotificationIds(String login) {
		Set<Integer> loginNotificationIds = new HashSet<Integer>();
		if (notificationIdsByAccount.get(login) != null) {
			loginNotificationIds.addAll(notificationIdsByAccount.get(login));
		}
		return loginNotificationIds;
	}

	/**
	 * Returns the union of all logins as a fresh set. Emptiness here stands for no send
	 * notification being recorded.
	 */
	private synchronized Set<Integer> getAllNotificationIds() {
		Set<Integer> allNotificationIds = new HashSet<Integer>();
		for (Map.Entry<String, Set<Integer>> entry : notificationIdsByAccount.entrySet()) {
			allNotificationIds.addAll(entry.getValue());
		}
		return allNotificationIds;
	}

	public static void startLogout(Context context, String logoutAccount) {
		// setPackage limits delivery to this app's own package. The login extra is read by both
		// handleAccountLogout and handleIntent.
		Intent intent = new Intent(context, SendMailService.class).setAction("com.my.mail.ACCOUNT_LOGOUT")
				.putExtra("account", logoutAccount).setPackage(context.getPackageName());
		foregroundStarter.start(context, intent);
	}

	public static void startSend(Context context, SendMessagePersistParamsImpl params) {
		// The header travels as a Serializable extra and is read back by handleSendNewMail.
		Intent intent = new Intent(context, SendMailService.class).setAction("com.my.mail.SEND_NEW_MAIL")
				.putExtra("notification_header", NotificationHeader.from(params))
				.setPackage(context.getPackageName());
		foregroundStarter.start(context, intent);
	}

	public static void start(Context context) {
		// No action is set, so only the base-class start path and handleIntent's load-and-send
		// steps apply.
		Intent intent = new Intent(context, SendMailService.class);
		foregroundStarter.start(context, intent);
	}

	private interface MessageFilter<T> {
		boolean matches(@NonNull T t);
	}

	private static class IdFilter implements MessageFilter<SendMessagePersistParamsImpl> {
		private final Long id;

		IdFilter(Long id) {
			this.id = id;
		}

		@Override
		public boolean matches(@NonNull SendMessagePersistParamsImpl param) {
			// Long.equals compares by value, so a boxed id built from the intent matches the
			// params id even when the two are different objects.
			return param.getId().equals(id);
		}
	}

	private static class LoginFilter implements MessageFilter<SendMessagePersistParamsImpl> {
		private final String login;

		private LoginFilter(String login) {
			this.login = login;
		}

		@Override
		public boolean matches(@NonNull SendMessagePersistParamsImpl param) {
			// TextUtils.equals handles null, so a null login matches params whose login is also
			// null.
			return TextUtils.equals(param.getLogin(), login);
		}
	}
}
