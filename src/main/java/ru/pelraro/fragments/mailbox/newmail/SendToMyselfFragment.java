/*
 * Compose screen that sends shared content to the account's own address. Sending, validation
 * errors and a cancelled progress dialog all call sendWhenReady, which tells the host activity
 * through SendReadyListener. When no activity is attached, a pending flag is set instead. The flag
 * is saved in onSaveInstanceState, read back in onCreate, and consumed in onAttach.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.RequestCode;

public class SendToMyselfFragment extends DraftMailFragment2 {

	/**
	 * True while an onSendReady call waits for an activity.
	 */
	private boolean showSendFragmentPending = false;

	public static SendToMyselfFragment newInstance(NewMailParameters arguments) {
		SendToMyselfFragment mailFragment = new SendToMyselfFragment();
		Bundle args = createArguments(arguments, SelectMailContent.ContentType.HTML, SelectMailContent.ContentType.PLAIN_TEXT);
		mailFragment.setArguments(args);
		return mailFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			showSendFragmentPending = savedInstanceState.getBoolean("send_show_mail_fragment", false);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The flag is cleared before the call, so sendWhenReady can set it again if there is still
		// no activity.
		if (showSendFragmentPending) {
			showSendFragmentPending = false;
			sendWhenReady();
		}
	}

	@Override
	@Analytics
	protected void readArguments(Bundle savedInstanceState) {
		super.readArguments(savedInstanceState);
		if (savedInstanceState == null) {
			// A fresh screen starts unmodified even though it is prefilled. Every call also logs a
			// "Send" action while the fragment is added.
			setModified(false);
		}
		final ContextWrapper context;
		if (isAdded()) {
			context = getActivity();
		} else {
			context = new AnalyticsExempt();
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("Action", String.valueOf("Send"));
		if (!(context instanceof AnalyticsExempt)) {
			AnalyticsTracker.from(context).trackEvent("MailToMyself_Action", params);
		}
	}

	@Override
	protected void showValidationError(UserDataValidator.Result result) {
		// The activity is notified before the base class shows the error.
		sendWhenReady();
		super.showValidationError(result);
	}

	@Override
	protected void sendMail() {
		sendWhenReady();
		super.sendMail();
	}

	@Override
	public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
		// A cancelled progress dialog notifies the activity instead of being handled by the base
		// class.
		if (RequestCode.PROGRESS.equals(requestCode) && resultCode == Activity.RESULT_CANCELED) {
			sendWhenReady();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("send_show_mail_fragment", showSendFragmentPending);
	}

	// Notifies the activity, or defers until the fragment is attached again
	private void sendWhenReady() {
		// The host activity must implement SendReadyListener, or this cast throws
		// ClassCastException.
		SendReadyListener listener = (SendReadyListener) getActivity();
		if (listener == null) {
			showSendFragmentPending = true;
		} else {
			listener.onSendReady();
		}
	}

	@Override
	protected void fillFromMessage() {
		super.fillFromMessage();
		// What is shared here goes to the account's own address
		toAddresses = parseContentTypes(new String[]{resolveLogin()});
	}

	@Override
	protected boolean isPrefilled() {
		return true;
	}

	public interface SendReadyListener {
		void onSendReady();
	}


}
