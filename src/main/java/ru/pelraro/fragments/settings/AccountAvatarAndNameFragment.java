/*
 * Lists the mail accounts and lets the user change each account's avatar and its first and last
 * name. Clicks in the accounts adapter open a dialog whose target is this fragment, and each
 * dialog, picker, camera or crop screen reports back through onRequestResult, which dispatches on
 * the request code. Work that needs the data manager runs as access events passed to
 * executeAccessEvent, and each event's onComplete calls back into the fragment. A name edit is
 * written to the local account store before the server call and rolled back if the call fails. The
 * profile chosen for the avatar and the camera photo path are shared fields that are kept across
 * recreation in the saved state.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.ctrl.dialogs.ChangeNameDialog;
import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.fragments.mailbox.PermissionCheckEvent;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.cmd.AvatarUploadCommand;
import ru.pelraro.mailbox.cmd.CancellableCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.resize.FileInputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.InputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.UriInputStreamWrapper;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.validator.NameValidator;
import ru.pelraro.registration.validator.SurnameValidator;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.share.handlers.IntentParametersHandler;
import ru.pelraro.ui.CropAvatarActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.LoadingDialog;
import ru.pelraro.util.ErrorAnalyzer;
import ru.pelraro.util.ErrorNotifier;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.utils.NetworkUtils;
import ru.pelraro.utils.safeutils.SafeIntentResolver;
import ru.pelraro.widget.ProgressDialogView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AccountAvatarAndNameFragment")
public class AccountAvatarAndNameFragment extends BaseMailboxFragment implements SnackbarHost, AvatarSourceListener {
	private static final Log log = Log.getLog(AccountAvatarAndNameFragment.class);
	private AccountsAdapter mAccountsAdapter;
	/**
	 * Path of the photo the camera writes to, set through setPhotoFilePath and read only when a
	 * TAKE_PHOTO result arrives, since that result carries no file path of its own.
	 */
	private String mPhotoFilePath;
	private SnackbarUpdater mSnackbarUpdater;
    protected CommonDataManager mDataManager;
	/**
	 * Profile whose avatar is being changed; set when a photo source is chosen and read later by
	 * sendAvatar and getDomain.
	 */
	private MailboxProfile mMailboxProfile;
	private AccountStore mAuthenticator;
	/**
	 * Holds at most one progress dialog and is null when none is shown; showProgress dismisses any
	 * earlier dialog before replacing it.
	 */
	protected LoadingDialog mProgressDialog;

	@Override
	@Analytics
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDataManager = CommonDataManager.from(getContext());
		mAuthenticator = Authenticator.getAccountStore(getActivity().getApplicationContext());
		// Starts the user-data refresh before any view exists; the completion goes through
		// refreshAccountsList, which does nothing unless the fragment is added.
		loadAccounts();

		// The camera and crop screens can outlive this fragment instance, so the chosen profile
		// and photo path are restored here for the results that come back later.
		if (savedInstanceState != null) {
			mMailboxProfile = (MailboxProfile) savedInstanceState.getSerializable("state_profile");
			mPhotoFilePath = savedInstanceState.getString("photo_file_path");
		}

		// Analytics are only sent while the fragment is attached: otherwise an AnalyticsExempt
		// context is used and the instanceof check skips tracking. The same pattern repeats in
		// every tracking method below.
		Context analyticsContext = isAdded() ? getActivity() : new AnalyticsExempt();
		Map<String, String> values = new LinkedHashMap<>();
		if (!(analyticsContext instanceof AnalyticsExempt)) {
			AnalyticsTracker.getInstance(analyticsContext).track("Settings_NameAvatar_View", values);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.account_avatar_name_fragment, container, false);
		ViewGroup layout = (ViewGroup) view.findViewById(R.id.coordinator_layout);
		// Every snackbar this fragment shows goes through this updater, which is bound to the
		// coordinator layout, so it must exist before showSnackbar is called.
		mSnackbarUpdater = new SnackbarUpdater(layout, inflater, getContext());
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.name_and_avatar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		ListView accountsList = (ListView) view.findViewById(R.id.accounts_list);
		// The footer shows the change-avatar label; it is handed to setupAccountsList, which adds
		// it before setting the adapter.
		View footer = ChooseAccountActivity.createFooterView(getActivity(), getString(R.string.change_avatar_label), 0);
		setupAccountsList(accountsList, footer);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("state_profile", mMailboxProfile);
		outState.putString("photo_file_path", mPhotoFilePath);
	}

	private void setupAccountsList(ListView listView, View footer) {
		// The adapter gets the account list at creation time; later refreshes only call
		// notifyDataSetChanged and never replace the list.
		mAccountsAdapter = new AccountsAdapter(getActivity(), mDataManager.getAccounts());
		mAccountsAdapter.setActionListener(new AccountsAdapter.AccountActionListener() {

			@Override
			public void onAvatarClick(MailboxProfile profile) {
				showAvatarChooser(profile);
			}

			@Override
			public void onFirstNameClick(MailboxProfile profile, String firstName) {
				NameValidator nameValidator = new NameValidator(getActivity());
				showChangeNameDialog(R.string.first_name_title, profile, firstName, RequestCode.INPUT_FIRST_NAME, nameValidator);
			}

			@Override
			public void onLastNameClick(MailboxProfile profile, String lastName) {
				showChangeNameDialog(R.string.last_name_title, profile, lastName, RequestCode.INPUT_LAST_NAME, new SurnameValidator(getActivity()));
			}
		});
		// The footer is added before setAdapter, because older ListView versions reject
		// addFooterView once an adapter is set.
		listView.addFooterView(footer);
		listView.setAdapter(mAccountsAdapter);
	}

	@Override
	public boolean showSnackbar(SnackbarMessage message) {
		mSnackbarUpdater.show(message);
		return true;
	}

	private void showChangeNameDialog(int title, MailboxProfile profile, String currentValue, RequestCode requestCode, UserDataValidator validator) {
		// A missing name is shown as an empty field, so the dialog always receives a non-null
		// string.
		if (currentValue == null) {
			currentValue = "";
		}
		ChangeNameDialog nameDialog = ChangeNameDialog.create(title, profile.getLogin(), currentValue, validator);
		// The request code tells onRequestResult whether the edited value is the first or the last
		// name.
		nameDialog.setTarget(this, requestCode);
		nameDialog.show(getFragmentManager(), "tag_change_name_dialog");
	}

	private void refreshAccountsList() {
		if (isAdded()) {
			mAccountsAdapter.notifyDataSetChanged();
		}
	}

	public static boolean hasCamera(Context context) {
		// Probes the camera feature with a fallback of false, so a failed lookup reads as "no
		// camera".
		return SafeIntentResolver.from(context).hasSystemFeature("android.hardware.camera").orDefault(false).resolve();
	}

	public static boolean hasFrontCamera(Context context) {
		return SafeIntentResolver.from(context).hasSystemFeature("android.hardware.camera.front").orDefault(false).resolve();
	}

	private void showAvatarChooser(MailboxProfile mailboxProfile) {
		log.d("changeAvatar" + mailboxProfile);
		// The offered sources depend on whether a camera and a front camera are present.
		ChoosePhotoDialog dialog = ChoosePhotoDialog.newInstance(R.string.mapp_choose_photo, mailboxProfile, ChoosePhotoActions.getActions(hasCamera(getActivity()), hasFrontCamera(getActivity())));
		dialog.setTargetFragment(this, RequestCode.SELECT_AVATAR_SOURCE.id());
		// commitAllowingStateLoss lets the chooser be added even after the state is saved, at the
		// cost that the transaction may be dropped on recreation.
		getFragmentManager().beginTransaction().add(dialog, "TAG_SELECT_AVATAR_COURCE").commitAllowingStateLoss();
	}

	@Override
	public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
		log.d("onActivityResult requestCode=" + requestCode + " resultCode= " + resultCode);
		super.onRequestResult(requestCode, resultCode, data);

		// Cancelled or failed results stop here, so the intent extras below are only read for
		// RESULT_OK.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case SELECT_AVATAR_SOURCE:
			// The profile travels through the chooser dialog and comes back in its result intent.
			onPhotoActionChosen((ChoosePhotoActions) data.getSerializableExtra("extra_item_click_action"), (MailboxProfile) data.getSerializableExtra("EXTRA_PROFILE"));
			break;
		case TAKE_PHOTO:
			// The camera result carries no path, so the path stored before launch is used.
			sendAvatarFile(mPhotoFilePath);
			break;
		case FILE_FROM_GALLERY_BROWSER:
			HashSet<String> filePaths = (HashSet<String>) data.getSerializableExtra("EXT_FILE_SET");
			// The gallery returns a set of paths, and only one of them becomes the avatar.
			onFilesSelected(filePaths);
			break;
		case FILE_FROM_ANOTHER_APP:
			attachFilesFromIntent(data, getActivity(), this);
			break;
		case CROP_AVATAR:
			String filePath = data.getStringExtra("extra_file_path");
			onCropAvatarResult(filePath);
			break;
		case INPUT_FIRST_NAME:
		case INPUT_LAST_NAME:
			handleNameInput(requestCode, data);
			break;
		default:
			break;
		}
	}

	/**
	 * HashSet has no defined order, so when several paths are returned, which one is sent is not
	 * fixed. Null or empty sets are ignored.
	 */
	private void onFilesSelected(HashSet<String> filePaths) {
		if (filePaths != null && filePaths.size() > 0) {
			sendAvatarFile(filePaths.iterator().next());
		}
	}

	/**
	 * An empty path from the crop screen means cropping produced no file, and an error is shown
	 * instead of uploading.
	 */
	private void onCropAvatarResult(String filePath) {
		if (!TextUtils.isEmpty(filePath)) {
			sendAvatar(filePath);
		} else {
			ErrorNotifier.from(getContext()).builder()
				.setMessage(R.string.avatar_operation_fail)
				.attachTo(this)
				.show();
		}
	}

	/**
	 * When offline, nothing is stored and only an error is shown. When online, the new value is
	 * stored locally first so the list shows it at once, then sent to the server. The previous
	 * value from the dialog is kept for rollback.
	 */
	private void handleNameInput(RequestCode requestCode, Intent data) {
		String login = data.getStringExtra("arg_login");
		String inputValue = data.getStringExtra("arg_name");
		String prevValue = data.getStringExtra("arg_prev_name");

		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			ErrorNotifier.from(getContext()).builder()
					.setMessage(R.string.changing_name_operation_fail)
					.attachTo(this)
					.show();
		} else {
			switch (requestCode) {
				case INPUT_FIRST_NAME:
					// The first name is saved before changeFirstName, which only reads the last
					// name from the store and passes it along unchanged.
					saveAccountString(login, "account_key_first_name", inputValue);
					changeFirstName(login, inputValue, prevValue);
					break;
				case INPUT_LAST_NAME:
					saveAccountString(login, "account_key_last_name", inputValue);
					changeLastName(login, inputValue, prevValue);
					break;
			}
			refreshAccountsList();
		}
	}

	/**
	 * Static so that other screens implementing AvatarSourceListener can reuse it. An unparsable
	 * intent yields no attachments. For each attachment a file path is preferred over a URI, and
	 * entries with neither are skipped.
	 */
	public static void attachFilesFromIntent(Intent data, Context context, AvatarSourceListener listener) {
		NewMailParameters newMailParameters = IntentParametersHandler.from(context).parseIntent(data);
		List<MailAttacheEntry> attachments = newMailParameters == null ? new ArrayList<MailAttacheEntry>(): newMailParameters.getAttachments();
		for (MailAttacheEntry entry : attachments) {
			if (!TextUtils.isEmpty(entry.getFilePath())) {
				listener.sendAvatarFile(entry.getFilePath());
			} else if (!TextUtils.isEmpty(entry.getUri())) {
				listener.sendAvatarUri(entry.getUri(), entry.getFileSizeInBytes());
			}
		}
	}

	@Override
	public void sendAvatarFile(String filePath) {
		startAvatarCrop(new FileInputStreamWrapper(filePath));
	}

	@Override
	public void sendAvatarUri(String uri, long byteSize) {
		startAvatarCrop(new UriInputStreamWrapper(uri, byteSize));
	}

	/**
	 * Cropping goes through an access event, so the PIN check in CropAvatarEvent runs before the
	 * crop screen opens.
	 */
	private void startAvatarCrop(InputStreamWrapper wrapper) {
		executeAccessEvent(new CropAvatarEvent(this, wrapper));
	}

	/**
	 * Called with the cropped file. The upload is tied to the login of the profile chosen earlier
	 * in onPhotoActionChosen.
	 */
	void sendAvatar(String filePath) {
		log.d("sendAvatar");
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			ErrorNotifier.from(getContext()).builder()
					.setMessage(R.string.send_avatar_restore_inet)
					.attachTo(this)
					.show();
		} else {
			executeAccessEvent(new SendAvatarEvent(this, mMailboxProfile.getLogin(), filePath));
		}
	}

	/**
	 * The unchanged half is passed as both its new and previous value, so only the edited half can
	 * differ. For example, changing "Ann" to "Anna" with the last name "Lee" gives first=Anna,
	 * prevFirst=Ann, last=Lee, prevLast=Lee.
	 */
	private void changeFirstName(String login, String newFirstName, String prevFirstName) {
		String lastName = loadAccountString(login, "account_key_last_name");
		changeName(login, newFirstName, prevFirstName, lastName, lastName);
	}

	private void changeLastName(String login, String newLastName, String prevLastName) {
		String firstName = loadAccountString(login, "account_key_first_name");
		changeName(login, firstName, firstName, newLastName, prevLastName);
	}

	private void changeName(String login, String firstName, String prevFirstName, String lastName, String prevLastName) {
		AccountNameInfo accountNameInfo = new AccountNameInfo();
		accountNameInfo.setLogin(login);
		accountNameInfo.setFirstName(firstName);
		accountNameInfo.setLastName(lastName);
		accountNameInfo.setPrevFirstName(prevFirstName);
		accountNameInfo.setPrevLastName(prevLastName);
		executeAccessEvent(new ChangeNameEvent(this, accountNameInfo));
	}

	/**
	 * A successful status leads only to tracking; any other status rolls back the stored names and
	 * reports the error.
	 */
	private void onNameChangeResult(AccountNameInfo accountNameInfo, Command command) {
		if (CommandStatusUtils.statusOK(command.getResult())) {
			trackNameChanged(accountNameInfo);
		} else {
			onNameChangeFailed(accountNameInfo, command.getResult(), getDomainFor(accountNameInfo));
		}
	}

	@Analytics
	private void trackNameChanged(AccountNameInfo accountNameInfo) {
		refreshAccountsList();

		// refreshAccountsList runs before this check, so the list updates even when analytics are
		// skipped.
		Context analyticsContext = isAdded() ? getActivity() : new AnalyticsExempt();
		Map<String, String> values = new LinkedHashMap<String, String>();
		// describeChange sets the flag that hasNoChanges reads, so it must be called first; a save
		// with no change in either name is not tracked.
		NameChangeDetector nameChangeDetector = new NameChangeDetector();
		values.put("Action", String.valueOf(nameChangeDetector.describeChange(accountNameInfo)));
		boolean noChanges = nameChangeDetector.hasNoChanges();
		if (!(analyticsContext instanceof AnalyticsExempt) && !noChanges) {
			AnalyticsTracker.getInstance(analyticsContext).track("Settings_NameAvatar_Action", values);
		}
	}

	@Analytics
	private void onNameChangeFailed(AccountNameInfo accountNameInfo, Object error, String domain) {
		// Roll the locally stored names back to their previous values
		if (accountNameInfo.getFirstName() != null) {
			// Only non-null new values are rolled back. Both names are always set by
			// changeFirstName and changeLastName, although a name read from the store may be null.
			saveAccountString(accountNameInfo.getLogin(), "account_key_first_name", accountNameInfo.getPrevFirstName());
		}
		if (accountNameInfo.getLastName() != null) {
			saveAccountString(accountNameInfo.getLogin(), "account_key_last_name", accountNameInfo.getPrevLastName());
		}
		// The store is rolled back even when the fragment is detached; only the snackbar needs it
		// attached.
		if (isAdded()) {
			SnackbarFactory.from(getContext()).builder()
					.setMessage(R.string.network_error)
					.setError()
					.attachTo(this)
					.show();
		}

		Context analyticsContext = isAdded() ? getActivity() : new AnalyticsExempt();
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("Error", String.valueOf(error));
		values.put("Domain", String.valueOf(domain));
		if (!(analyticsContext instanceof AnalyticsExempt)) {
			AnalyticsTracker.getInstance(analyticsContext).track("Settings_NameAvatar_Error", values);
		}
	}

	private void saveAccountString(String login, String key, String value) {
		// The account is identified by the login and a fixed account type. Reads and writes use
		// the same pair, so a value saved here is what loadAccountString returns.
		mAuthenticator.saveString(new Account(login, "com.my.mail"), key, value);
	}

	private String loadAccountString(String login, String key) {
		return mAuthenticator.readString(new Account(login, "com.my.mail"), key);
	}

	private void onPhotoActionChosen(ChoosePhotoActions action, MailboxProfile profile) {
		// Remembered here because the chosen source result is the last point where the profile is
		// known; later steps only see file paths.
		mMailboxProfile = profile;
		executeAccessEvent(new ChoosePhotoEvent(this, action));
	}

	@Keep
	private String getDomain(){
		// Depends on mMailboxProfile, so it only reflects the account chosen for the avatar flow.
		return Authenticator.getDomainFromLogin(mMailboxProfile.getLogin());
	}

	/**
	 * Name changes never set mMailboxProfile, so their domain comes from the login carried in the
	 * info.
	 */
	private String getDomainFor(AccountNameInfo accountNameInfo) {
		return Authenticator.getDomainFromLogin(accountNameInfo.getLogin());
	}

	private void loadAccounts() {
		executeAccessEvent(new RefreshAccountsEvent(this));
	}

	protected void dismissProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * The cancel button cancels the given command, so the command must already be started when
	 * this is called.
	 */
	private void showProgress(CharSequence title, final CancellableCommand command) {
		if (mProgressDialog != null) {
			dismissProgress();
		}
		mProgressDialog = new ProgressDialogView(getActivity(), title.toString(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				command.cancel();
			}
		});
		mProgressDialog.show();
	}

	private void updateProgress(long progress, long total) {
		if (mProgressDialog != null) {
			// Both values are cast to int for the dialog. The max is set before the progress so
			// the progress is applied against the current total.
			mProgressDialog.setMax((int) total);
			mProgressDialog.setProgress((int) progress);
		}
	}

	@Analytics
	private void trackAvatarChanged() {
		// The progress dialog is closed before the list refresh and tracking.
		dismissProgress();
		refreshAccountsList();

		Context analyticsContext = isAdded() ? getActivity() : new AnalyticsExempt();
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("Action", String.valueOf("AvatarChanged"));
		if (!(analyticsContext instanceof AnalyticsExempt)) {
			AnalyticsTracker.getInstance(analyticsContext).track("Settings_NameAvatar_Action", values);
		}
	}

	/**
	 * A detailed error code gets its own message; otherwise the command result picks a generic
	 * message.
	 */
	private void onAvatarResult(AvatarUploadCommand cmd) {
		dismissProgress();
		if (cmd.getErrorCode() != null) {
			showAvatarError(cmd.getErrorCode());
		} else {
			showAvatarFailure(cmd);
		}
	}

	@Analytics
	private void showAvatarError(ChangeAvatarCommand.DetailErrorCode errorCode) {
		int errorMessage = errorCode.getResId();
		SnackbarFactory.from(getContext())
				.builder().setMessage(errorMessage)
                .attachTo(this)
				.show();

        Context analyticsContext = isAdded() ? getActivity() : new AnalyticsExempt();
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("Domain", String.valueOf(getDomain()));
        values.put("Error", String.valueOf(errorCode.name()));
		if (!(analyticsContext instanceof AnalyticsExempt)) {
			AnalyticsTracker.getInstance(analyticsContext).track("Settings_NameAvatar_Error", values);
		}
	}

	@Analytics
	private void showAvatarFailure(AvatarUploadCommand cmd) {
		// A result of the retry-limit type shows the timeout text; every other failure shows the
		// generic failure text.
		int messageResId = cmd.getResult() instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED ? R.string.avatar_operation_timeout : R.string.avatar_operation_fail;
		ErrorNotifier.from(getContext()).builder()
				.setMessage(messageResId)
				.attachTo(this)
				.show();

		Context analyticsContext = isAdded() ? getActivity() : new AnalyticsExempt();
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("Domain", String.valueOf(getDomain()));
		// analyze must run before isHandled. Errors the analyzer reports as handled are not
		// tracked.
		ErrorAnalyzer errorAnalyzer = new ErrorAnalyzer();
		values.put("Error", String.valueOf(errorAnalyzer.analyze(cmd)));
        if (!(analyticsContext instanceof AnalyticsExempt) && !errorAnalyzer.isHandled()) {
            AnalyticsTracker.getInstance(analyticsContext).track("Settings_NameAvatar_Error", values);
        }
	}

	private void onAvatarComplete(AvatarUploadCommand cmd) {
		if (cmd.statusOK()) {
			trackAvatarChanged();
		} else {
			onAvatarResult(cmd);
		}
	}

	/**
	 * Refreshes user data only for accounts whose context supports the USER_DATA feature, and
	 * passes itself as the callback so that completion redraws the list.
	 */
	private static class RefreshAccountsEvent extends FragmentAccessEvent<AccountAvatarAndNameFragment> {

		private static final long serialVersionUID = -3389445571407097832L;

		protected RefreshAccountsEvent(AccountAvatarAndNameFragment fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			CommonDataManager dataManager = getDataManagerOrThrow();
			List<MailboxProfile> accounts = dataManager.getAccounts();
			for (MailboxProfile account : accounts) {
				BaseMailboxContext mailboxContext = new BaseMailboxContext(account);
				if (mailboxContext.isFeatureSupported(MailFeature.USER_DATA)) {
					dataManager.refreshUserData(mailboxContext, this);
				}
			}
		}

		@Override
		public void onComplete(@NonNull AccountAvatarAndNameFragment receiver, Command cmd) {
			receiver.refreshAccountsList();
		}
	}

	/**
	 * Forwards upload progress to whichever fragment instance is attached, so the progress dialog
	 * keeps updating after recreation.
	 */
	protected static class AvatarProgressHandler extends ProgressDetachable<AccountAvatarAndNameFragment, ChangeAvatarCommand.Progress> {

		private static final long serialVersionUID = -5891099423199282629L;

		public AvatarProgressHandler(AccountAvatarAndNameFragment fragment) {
			super(fragment);
		}

		@Override
		protected void onProgressUpdate(ChangeAvatarCommand.Progress progress) {
			getProgressTarget().updateProgress(progress.getProgress(), progress.getTotal());
		}
	}
	
	private static class SendAvatarEvent extends FragmentAccessEvent<AccountAvatarAndNameFragment> { 

		private static final long serialVersionUID = 4584502788038919899L;
		/**
		 * Attached and detached together with the event through the overrides below.
		 */
		private final AvatarProgressHandler mProgressHandler;
		private final String mFilePath;
		private final String mLogin;

		protected SendAvatarEvent(AccountAvatarAndNameFragment accountAvatarAndNameFragment, String mLogin, String filePath) {
			super(accountAvatarAndNameFragment);
			mProgressHandler = new AvatarProgressHandler(accountAvatarAndNameFragment);
			this.mLogin = mLogin;
			this.mFilePath = filePath;
		}
		
		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			// The upload starts first because the progress dialog needs the returned command for
			// its cancel button.
			CancellableCommand cmd = getDataManagerOrThrow().startSendingAvatarImage(mLogin, holder, mFilePath, mProgressHandler, this);
			AccountAvatarAndNameFragment fragment = getFragmentOrThrow();
			fragment.showProgress(fragment.getResources().getText(R.string.mailbox_sending_avatar), cmd);
		}
		
		@Override
		public void onComplete(@NonNull AccountAvatarAndNameFragment receiver, Command cmd) {
			receiver.onAvatarComplete((AvatarUploadCommand) cmd);
		}

		/**
		 * Keeps the progress handler bound to the same fragment instance as the event.
		 */
		@Override
		public void onAttach(AccountAvatarAndNameFragment fragment) {
			super.onAttach(fragment);
			mProgressHandler.onAttach(fragment);
		}

		@Override
		public void onDetach() {
			super.onDetach();
			mProgressHandler.onDetach();
		}
		
	}

	private static class CropAvatarEvent extends FragmentAccessEvent<AccountAvatarAndNameFragment> {

		private static final long serialVersionUID = 726511433465721411L;
		InputStreamWrapper streamWrapper;

		protected CropAvatarEvent(AccountAvatarAndNameFragment fragment, InputStreamWrapper streamWrapper) {
			super(fragment);
			this.streamWrapper = streamWrapper;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			// PIN access is checked before the crop screen is launched.
			getDataManagerOrThrow().checkPinAccess();
			startCrop(streamWrapper, getFragmentOrThrow());
			// The crop outcome comes back through onRequestResult as CROP_AVATAR, not as a
			// command, so the event finishes here and onComplete is left empty.
			onEventComplete();
		}

		private void startCrop(InputStreamWrapper streamWrapper, AccountAvatarAndNameFragment settingsFragment) {
			Intent intent = new Intent(settingsFragment.getActivity(), CropAvatarActivity.class);
			intent.putExtra("extra_input_stream_wrapper", streamWrapper);
			settingsFragment.startActivityForRequest(intent, RequestCode.CROP_AVATAR);
		}

		@Override
		public void onComplete(@NonNull AccountAvatarAndNameFragment receiver, Command cmd) {

		}
	}

	/**
	 * Runs the chosen photo action inside a permission-checking event, passing the fragment as
	 * both arguments, and then marks the event complete.
	 */
	private static class ChoosePhotoEvent extends PermissionCheckEvent<AccountAvatarAndNameFragment> {

		private ChoosePhotoActions mAction;

		protected ChoosePhotoEvent(AccountAvatarAndNameFragment fragment, ChoosePhotoActions action) {
			super(fragment);
			mAction = action;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			mAction.takePhoto(getFragmentOrThrow(), getFragmentOrThrow());
			onEventComplete();
		}

	}

	private static class ChangeNameEvent extends FragmentAccessEvent<AccountAvatarAndNameFragment> {
	    private static final long serialVersionUID = 158913435985876474L;
		private final AccountNameInfo mAccountInfo;
	
	    protected ChangeNameEvent(AccountAvatarAndNameFragment accountAvatarAndNameFragment, AccountNameInfo accountInfo) {
	        super(accountAvatarAndNameFragment);
	        mAccountInfo = accountInfo;
	    }
	
	    @Override
	    public void access(AccessCallBackHolder holder) throws AccessibilityException {
            CommonDataManager dataManager = getDataManagerOrThrow();
            // Only the new names go to the server; the previous names stay in mAccountInfo for the
            // rollback in onNameChangeFailed.
            dataManager.changeName(mAccountInfo.getLogin(), holder, mAccountInfo.getFirstName(), mAccountInfo.getLastName(), this);
	    }
	
	    @Override
	    public void onComplete(@NonNull AccountAvatarAndNameFragment receiver, Command cmd) {
            receiver.onNameChangeResult(mAccountInfo, cmd);
	    }
	}

	/**
	 * Serializable so that it can be held inside ChangeNameEvent, which carries it to the server
	 * call and back to onComplete. It pairs each new name with its previous value for tracking and
	 * rollback.
	 */
	private static class AccountNameInfo implements Serializable {
		private static final long serialVersionUID = 4395207482865150840L;
		private String mLogin;
        private String mFirstName;
        private String mLastName;
		private String mPrevFirstName;
		private String mPrevLastName;

        public void setLogin(String login) {
            mLogin = login;
        }

        public void setFirstName(String firstName) {
            mFirstName = firstName;
        }

        public void setLastName(String lastName) {
            mLastName = lastName;
        }

        public String getLogin() {
            return mLogin;
        }

        public String getFirstName() {
            return mFirstName;
        }

        public String getLastName() {
            return mLastName;
        }

		public String getPrevFirstName() {
			return mPrevFirstName;
		}

		public void setPrevFirstName(String prevFirstName) {
			this.mPrevFirstName = prevFirstName;
		}

		public String getPrevLastName() {
			return mPrevLastName;
		}

		public void setPrevLastName(String prevLastName) {
			this.mPrevLastName = prevLastName;
		}
	}

	@Override
	public void setPhotoFilePath(String photoFilePath) {
		mPhotoFilePath = photoFilePath;
	}

	// Tells which part of the name changed, for analytics
	static class NameChangeDetector {
		/**
		 * Reset on each describeChange call; it is true only when that call found no change.
		 */
		private boolean unchanged;


		/**
		 * The first name is checked first, so when both names change only "FirstNameChanged" is
		 * returned. A null new name counts as unchanged. For example, first "Anna" vs prev "Ann"
		 * gives "FirstNameChanged", while equal pairs give "" and set the flag.
		 */
		public String describeChange(AccountNameInfo accountInfo) {
			unchanged = false;
			if (accountInfo.getFirstName() != null && !accountInfo.getFirstName().equals(accountInfo.getPrevFirstName())) {
				return "FirstNameChanged";
			}
			if (accountInfo.getLastName() != null && !accountInfo.getLastName().equals(accountInfo.getPrevLastName())) {
				return "LastNameChanged";
			}
			unchanged = true;
			return "";
		}

		public boolean hasNoChanges() {
			return unchanged;
		}
	}
}
