/*
 * Lists the user's valid mail accounts, each with an action that signs out its other sessions on
 * the server. Tapping an account first checks the network, then shows TerminateSessionsDialog. The
 * dialog's OK result comes back through onRequestResult with the login, which starts a
 * TerminateSessionEvent through the data manager. When the command finishes, and only if the
 * fragment is still added, onTerminateRequestComplete refreshes the list and asks for an auth
 * token on success, or shows an error on failure. Analytics events for the action and for errors
 * are sent only while the fragment is attached to an activity.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.EmptyContext;
import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.ErrorNotifier;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.NetworkUtils;

@LogConfig(logLevel = Level.D, logTag = "SecuritySettingsFragment")
public class SecuritySettingsFragment extends BaseMailboxFragment implements SnackbarHost {

	/**
	 * Fragment-manager tag under which the terminate dialog is shown.
	 */
	private static String terminateSessionsTag = "TERMINATE_SESSIONS_TAG";
	private static final Log log = Log.getLog(AccountAvatarAndNameFragment.class);
	protected CommonDataManager dataManager;
	/**
	 * Always SMS here; it supplies the permission text for the footer and is also handed to the
	 * adapter.
	 */
	private ChooseAccountActivity.VisibilityController visibilityController;
	private SecurityAccountsAdapter accountsAdapter;
	private AccountStore authenticator;
	private SnackbarUpdater snackbarUpdater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both the data manager and the account store must be set here, before onCreateView,
		// because getValidAccounts reads both when the list is built.
		dataManager = CommonDataManager.from(getActivity());
		authenticator = Authenticator.getAccountStore(getContext());
		visibilityController = ChooseAccountActivity.VisibilityController.SMS;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.security_settings_fragment, container, false);
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.security);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		// showSnackbar relies on this updater, so it is created together with the view and
		// anchored in the coordinator layout.
		snackbarUpdater = new SnackbarUpdater((ViewGroup) view.findViewById(R.id.coordinator_layout), inflater, getContext());

		ListView listView = (ListView) view.findViewById(R.id.accounts_list);
		// Footer text is the tap hint, a blank line, then the permission text that the visibility
		// controller builds for this activity.
		String footerText = getString(R.string.tap_to_terminate) + "\n\n" + visibilityController.getPermissionsStr(getActivity());
		int footerMargin = getResources().getDimensionPixelSize(R.dimen.account_security_footer_margin);
		View footerView = ChooseAccountActivity.createFooterView(getActivity(), footerText, footerMargin);
		setupAccountsList(listView, footerView);
		return view;
	}

	/**
	 * Keeps only the profiles whose isValid check passes against the account store, in
	 * data-manager order; the result is an empty list when none pass.
	 */
	private List<MailboxProfile> getValidAccounts() {
		List<MailboxProfile> list = new ArrayList();
		for (MailboxProfile account : dataManager.getAccounts()) {
			if (account.isValid(authenticator)) {
				list.add(account);
			}
		}
		log.d("getValidAccounts() " + list);
		return list;
	}

	private void setupAccountsList(ListView accountsList, View footerView) {
		accountsAdapter = new SecurityAccountsAdapter(getActivity(), getValidAccounts(), new SecurityAccountsAdapter.OnTerminateClickListener() {
			@Override
			public void onTerminateClick(MailboxProfile profile) {
				// With no network the dialog is never shown; the base class shows the network
				// error instead.
				if (NetworkUtils.isNetworkAvailable(getActivity())) {
					showTerminateDialog(profile.getLogin());
				} else {
					SecuritySettingsFragment.this.showErrorForNetworkState(SecuritySettingsFragment.this);
				}
			}
		}, visibilityController);
		// The footer is added before setAdapter because older ListView versions only accept
		// footers added before an adapter is set.
		accountsList.addFooterView(footerView);
		accountsList.setAdapter(accountsAdapter);
	}

	private void showTerminateDialog(String login) {
		log.d("terminateClicked " + login);
		TerminateSessionsDialog dialog = TerminateSessionsDialog.newInstance(login);
		// The dialog's result is routed back to onRequestResult under
		// RequestCode.TERMINATE_SESSIONS.
		dialog.setResultReceiver(this, RequestCode.TERMINATE_SESSIONS);
		dialog.show(getFragmentManager(), terminateSessionsTag);
	}

	@Override
	public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
		// Only a confirmed result starts termination, and the dialog must have put the login under
		// "EXTRA_PROFILE". Every result still reaches the base class afterwards.
		if ((requestCode == RequestCode.TERMINATE_SESSIONS) && (resultCode == Activity.RESULT_OK)) {
			log.d("onActivityResult REQUEST_TERMINATE_SESSIONS ");
			String login = data.getStringExtra("EXTRA_PROFILE");
			terminateSessions(login);
		}
		super.onRequestResult(requestCode, resultCode, data);
	}

	@Analytics
	private void terminateSessions(String login) {
		log.d("terminateSessions " + login);
		// The event runs the server command, and its completion is delivered back through
		// TerminateSessionEvent.onComplete, not through this method.
		executeAccessEvent(new TerminateSessionEvent(this, login));
		ContextWrapper context;
		// A detached fragment has no activity, so an EmptyContext is used instead and the check
		// below then skips the analytics event.
		if (isAdded()) {
			context = getActivity();
		} else {
			context = new EmptyContext();
		}
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", String.valueOf("Terminate"));
		if (!(context instanceof EmptyContext)) {
			AnalyticsTracker.from(context).sendEvent("Security_Action", params);
		}
	}

	public void updateList() {
		log.d("updateList()");
		// Rebuilds the list from the current valid accounts, so accounts that became invalid after
		// termination drop out.
		accountsAdapter.setAccounts(getValidAccounts());
		accountsAdapter.notifyDataSetInvalidated();
	}

	private void onTerminateRequestComplete(String login, CommandStatus<?> status) {
		log.d("onTerminateRequestComplete " + login);
		// On success the list is refreshed, an auth token is requested for the login, and a
		// success snackbar is shown.
		if (CommandStatusUtils.statusOK(status)) {
			updateList();
			Account account = new Account(login, "com.my.mail");
			MailApplication app = (MailApplication)getActivity().getApplicationContext();
			// The token request passes no callback or handler, so its result is not observed here.
			app.getAccountManagerWrapper().getAuthToken(account, "ru.pelraro", null, getActivity(), null, null);
			SnackbarFactory.from(getContext()).builder().message(R.string.terminate_sessions_success).show();
		} else {
			showTerminateError(status);
		}
	}

	@Analytics
	private void showTerminateError(CommandStatus<?> status) {
		// A retry-limit failure is reported as a network timeout through ErrorNotifier; every
		// other failure gets the generic terminate-error snackbar.
		if (status instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
			ErrorNotifier.from(getContext()).builder().message(R.string.network_error_timeout).show();
		} else {
			SnackbarFactory.from(getContext()).builder().message(R.string.terminate_sessions_error).show();
		}
		ContextWrapper context;
		if (isAdded()) {
			context = getActivity();
		} else {
			context = new EmptyContext();
		}
		Map<String, String> params = new LinkedHashMap<>();
		// The status's string form is sent as the error parameter.
		params.put("Error", String.valueOf(status));
		if (!(context instanceof EmptyContext)) {
			AnalyticsTracker.from(context).sendEvent("Security_Error", params);
		}
	}

	@Override
	public boolean showSnackbar(SnackbarMessage message) {
		snackbarUpdater.show(message);
		return true;
	}

	/**
	 * Command event that carries the login, so the completion callback knows which account was
	 * processed. The fragment is handed to the superclass.
	 */
	private static class TerminateSessionEvent extends FragmentAccessEvent<SecuritySettingsFragment> {
        private static final long serialVersionUID = 9122344236379489979L;
        private final String mLogin;

		protected TerminateSessionEvent(SecuritySettingsFragment fragment, String login) {
			super(fragment);
			mLogin = login;
		}

		@Override
		public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
			// Starts the server-side terminate command for the stored login and passes this event
			// along with it.
			getDataManagerOrThrow().terminateSession(mLogin, this);
		}

		@Override
		public void onComplete(@NonNull SecuritySettingsFragment fragment, Command command) {
			super.onComplete(fragment, command);
			// The command can finish after the fragment has been detached; in that case the result
			// is dropped and no UI is touched.
			if (fragment.isAdded()) {
				fragment.onTerminateRequestComplete(mLogin, (CommandStatus<?>) command.getResult());
			}
		}

	}
}
