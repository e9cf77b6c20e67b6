/*
 * Runs the final step of phone-based registration and lets the user add an avatar to the new
 * account. The Next action sends RegistrationByPhoneCmd with the account data and the phone token
 * from the host intent. On success it hands the returned password to the host
 * RegistrationPhoneActivity. The avatar travels through several screens: chooser dialog, then
 * camera, gallery or another app, then CropAvatarActivity, then a decode step that records
 * compressedPath. Once finishRegistration is called, that path is uploaded through
 * CommonDataManager.addAvatar, and a weak listener either finishes the host or switches the form
 * into a retry state. The paths and the avatarAdded flag are kept in saved state so the flow
 * survives recreation.
 */
package ru.pelraro.fragments.mailbox;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;
import com.my.tracker.MyTracker;

import java.lang.ref.WeakReference;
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
import ru.pelraro.auth.request.AuthorizeRequestCommand;
import ru.pelraro.fragments.settings.AccountAvatarAndNameFragment;
import ru.pelraro.fragments.settings.AvatarSourceListener;
import ru.pelraro.fragments.settings.ChoosePhotoActions;
import ru.pelraro.fragments.settings.ChoosePhotoDialog;
import ru.pelraro.mailapp.RegistrationPhoneActivity;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.CancellableCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteCallback;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.resize.FileInputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.InputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.UriInputStreamWrapper;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PermissionAccess;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.request.CheckEmailCmd;
import ru.pelraro.registration.request.GetAltEmailByNameCmd;
import ru.pelraro.registration.request.RegistrationByPhoneCmd;
import ru.pelraro.registration.ui.AbstractRegistrationFragment;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.BaseRegistrationConfirmActivity;
import ru.pelraro.registration.ui.ErrorValue;
import ru.pelraro.ui.CropAvatarActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.LoadingDialog;
import ru.pelraro.util.ErrorNotifier;
import ru.pelraro.util.bitmapfun.upgrade.ImageTarget;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.ImageLoader;
import ru.pelraro.utils.NetworkUtils;

@LogConfig(logTag = "RegistrationMyComFragment", logLevel = Level.V)
public class RegistrationMyComFragment extends AbstractRegistrationFragment implements AvatarSourceListener {

    /**
     * Static so that the static ProgressHandler class can log progress without holding a fragment
     * reference.
     */
    private static final Log log = Log.getLog(RegistrationMyComFragment.class);

    /**
     * Created anew for each upload and kept so onDetach can detach it from this fragment.
     */
    protected ProgressHandler progressHandler;
    /**
     * Output file chosen for a camera shot, set through setPhotoFilePath before the camera starts
     * and read back when TAKE_PHOTO returns; it is saved in the instance state because the result
     * may arrive after recreation.
     */
    private String selectedPath;
    /**
     * Path of the cropped image, set only after the decode step completes while the view exists;
     * null or empty means no avatar, so finishRegistration skips the upload.
     */
    private String compressedPath;
    /**
     * Becomes true in finishRegistration; when it is restored as true, onViewStateRestored puts
     * the form straight back into the avatar retry state.
     */
    private boolean avatarAdded = false;
    private ImageView avatarView;
    private LoadingDialog progressDialog;
    /**
     * Host activity, cast in onAttach and nulled in onDetach; WeakCommandCompleteListener checks
     * it for null before using it.
     */
    private RegistrationPhoneActivity phoneActivity;
    /**
     * Pixel size used both when decoding the cropped preview and when reloading it after
     * recreation.
     */
    private int avatarSize;
    /**
     * Source action picked in the chooser; kept so takePhotoWithPermission can be run again after
     * storage permission is granted.
     */
    private ChoosePhotoActions choosePhotoActions;

    /**
     * Enter (IME_NULL), Done and Next on the email field all behave like the Next button;
     * returning true consumes the event, and other actions fall through to default handling.
     */
    private TextView.OnEditorActionListener editorActionListener =
            new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean result = false;
                    if (actionId == EditorInfo.IME_NULL
                            || actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_ACTION_NEXT) {
                        onNextButtonClicked();
                        result = true;
                    }

                    return result;
                }

            };

    /**
     * Installed on the Next button by showAvatarRetryState, so that in the retry state Next
     * re-sends the already prepared avatar instead of registering again.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            uploadAvatar(compressedPath);
        }
    };

    private View.OnClickListener addAvatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showAddAvatarDialog();
        }
    };


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the fragment is attached to any other activity type.
        phoneActivity = (RegistrationPhoneActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The upload may still be running, so its progress handler is detached before the host
        // reference is cleared.
        if (progressHandler != null) {
            progressHandler.onDetach();
        }
        phoneActivity = null;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Read here because both the preview decode and the restored preview need it before any
        // view exists.
        avatarSize = getResources().getDimensionPixelSize(R.dimen.registration_add_account_size);
        if (savedState != null) {
            selectedPath = savedState.getString("selected_path");
            compressedPath = savedState.getString("compressed_path");
            avatarAdded = savedState.getBoolean("added");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = super.onCreateView(inflater, container, savedInstanceState);

        view.findViewById(R.id.add_account_avatar)
                .setOnClickListener(addAvatarClickListener);

        avatarView = (ImageView)view.findViewById(R.id.account_avatar);

        EditText email = (EditText)view.findViewById(R.id.email);
        email.setOnEditorActionListener(editorActionListener);

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Registration already happened, so the form is rebuilt in retry state. The preview is
        // reloaded only when a cropped path exists, but the retry state is shown either way.
        if (avatarAdded) {
            if (compressedPath != null) {
                final ImageTarget target = new ImageTarget(avatarView);
                ImageLoader.from(getContext())
                        .getBitmapLoader()
                        .loadImage(compressedPath, target, avatarSize, avatarSize, getActivity());
                showEditAvatarText();
            }
            showAvatarRetryState();
        }
    }

    @Override
    protected void setEmailSuggestions(List<String> emails) {
        List<String> trimmedEmails = new ArrayList<>();
        for (String email : emails) {
            trimmedEmails.add(email.replace("@" + getString(R.string.main_domain), ""));
        }
        super.setEmailSuggestions(trimmedEmails);
    }

    @Override
    protected String getDomain() {
        return getString(R.string.main_domain);
    }

    private void showAvatarPreparingDialog() {
        progressDialog = LoadingDialog.show(getActivity(), "", getString(R.string.registration_avatar_prepare));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCode.TAKE_PHOTO.id()) {
                // The camera writes to the path registered earlier through setPhotoFilePath, so
                // the path comes from state rather than from the intent.
                sendAvatarFile(selectedPath);
            } else if (requestCode == RequestCode.FILE_FROM_ANOTHER_APP.id()) {
                AccountAvatarAndNameFragment.attachFilesFromIntent(data, getActivity(), this);
            } else if (requestCode == RequestCode.FILE_FROM_GALLERY_BROWSER.id()) {
                // The gallery returns a set of file paths; only the first element the iterator
                // yields is used, and an empty or missing set does nothing.
                HashSet<String> buf = (HashSet<String>) data.getSerializableExtra("EXT_FILE_SET");
                if (buf != null && buf.size() > 0) {
                    String newPhotoPath = buf.iterator().next();
                    sendAvatarFile(newPhotoPath);
                }
            } else if (requestCode == RequestCode.SELECT_AVATAR_SOURCE.id()) {
                // The chooser returns its selected action as a serialized extra; storing it lets
                // the permission callback retry the same action.
                choosePhotoActions = (ChoosePhotoActions) data.getSerializableExtra("extra_item_click_action");
                takePhotoWithPermission();
            } else if (requestCode == RequestCode.CROP_AVATAR.id()) {
                String path = data.getStringExtra("extra_file_path");
                compressAvatar(path);
            }
        }
    }

    /**
     * If the chosen action needs external storage it throws PermissionException; the permission is
     * then requested, and onRequestPermissionsResult calls this method again once it is granted.
     */
    private void takePhotoWithPermission() {
        try {
            if (choosePhotoActions != null) {
                choosePhotoActions.takePhoto(this, this);
            }
        } catch (PermissionAccess.PermissionException e) {
            List<Permission> permissions = new ArrayList<>();
            permissions.add(Permission.WRITE_EXTERNAL_STORAGE);
            requestPermissions(
                    Permission.permissionsToNames(getActivity(), permissions),
                    RequestCode.GET_EXTERNAL_STORAGE_PERMISSION.id());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a single-permission request for external storage is expected here; an interrupted
        // request with no results is ignored, and anything else throws IllegalStateException.
        if (permissions.length == 0) {
            return;
        }
        if (permissions.length == 1 && Permission.WRITE_EXTERNAL_STORAGE.getName().equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhotoWithPermission();
            }
            return;
        }
        throw new IllegalStateException("Expected: Permission.WRITE_EXTERNAL_STORAGE, but was: " +
                TextUtils.join(",", permissions));
    }

    @Override
    protected void processNextButtonClicked() {
        startProgress();

        final RegistrationByPhoneCmd command = new RegistrationByPhoneCmd(getActivity(),
                getAccountData(),
                getPhoneToken());
        command
                .execute(RequestArbiter.from(getContext().getApplicationContext()))
                .observe(MainThreadProvider.getExecutor(), new CommandCompleteCallback<CommandStatus<?>>() {
                    @Override
                    public void onComplete() {
                        // The fragment may have been removed while the request ran; the result is
                        // then discarded without touching the UI.
                        if (!isAdded()) {
                            return;
                        }

                        final CommandStatus commandStatus = (CommandStatus) command.getResult();
                        if (commandStatus instanceof CommandStatus.OK) {
                            onPhoneRegistrationSuccess(command);
                            return;
                        }

                        stopProgress();

                        if (commandStatus instanceof CommandStatus.ERROR) {
                            final List errors = (List) commandStatus.getData();
                            if (errors != null && !errors.isEmpty()) {
                                showResErrors(errors);
                            } else {
                                showUnknownError();
                            }
                        } else {
                            showUnknownError();
                        }
                    }
                });
    }

    @Analytics
    private void onPhoneRegistrationSuccess(RegistrationByPhoneCmd command) {
        final AuthorizeRequestCommand.AuthResult authorizeResponse
                = (AuthorizeRequestCommand.AuthResult) ((CommandStatus) command.getResult()).getData();

        final AccountData accountData = getAccountData();
        accountData.setPassword(authorizeResponse.getPassword());
        accountData.setPhone(getSmsPhone());

        phoneActivity.onAccountRegistered(authorizeResponse.getPassword(), accountData, Authenticator.Type.SMS.toString());

        // Analytics go through the activity only while attached; when detached, an AnalyticsExempt
        // placeholder is chosen, and the instanceof check then skips sending.
        final ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Result", String.valueOf("Success"));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).sendEvent("RegistrationMycom_Result", params);
        }
    }

    @Override
    protected CheckEmailCmd<CheckEmailCmd.Params> getCheckEmailCmd() {
        final CheckEmailCmd.Params params = new CheckEmailCmd.Params(getAccountData(), getPhoneToken());
        return new CheckEmailCmd<>(getActivity(), params);
    }

    @Analytics
    @Override
    protected void processError(ErrorValue value) {
        super.processError(value);
        final ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Error", String.valueOf(value));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).sendEvent("RegistrationMycom_Error", params);
        }
    }

    @Override
    protected GetAltEmailByNameCmd<GetAltEmailByNameCmd.Params> getGetAltEmailByNameCmd() {
        final GetAltEmailByNameCmd.Params params
                = new GetAltEmailByNameCmd.Params(getAccountData(),
                getPhoneToken());
        return new GetAltEmailByNameCmd<>(getActivity(), params);
    }

    @Analytics
    private void showUnknownError() {
        ErrorNotifier.from(getContext())
                .error()
                .message(R.string.unknown_error)
                .show();

        final ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Error", String.valueOf("Unknown"));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).sendEvent("RegistrationMycom_Error", params);
        }
    }



    @Override
    public void sendAvatarFile(String path) {
        startCropAvatar(new FileInputStreamWrapper(path));
    }

    @Override
    public void sendAvatarUri(String uri, long size) {
        startCropAvatar(new UriInputStreamWrapper(uri, size));
    }

    private void startCropAvatar(InputStreamWrapper wrapper) {
        // The wrapper travels to CropAvatarActivity as an extra. The cropped file comes back under
        // CROP_AVATAR in extra_file_path and is handled by compressAvatar.
        final Intent intent = new Intent(getActivity(), CropAvatarActivity.class);
        intent.putExtra("extra_input_stream_wrapper", wrapper);
        startActivityForResult(intent, RequestCode.CROP_AVATAR.id());
    }

    private void compressAvatar(final String path) {
        // Does nothing when detached. Otherwise it decodes the cropped file to avatarSize on the
        // arbiter. compressedPath stores the cropped file path itself, and the decoded bitmap
        // serves only as the preview.
        if (isAdded()) {
            showAvatarPreparingDialog();

            final Context appContext = getActivity().getApplicationContext();
            final RequestArbiter arbiter = RequestArbiter.from(appContext);
            final DecodeBitmapCommand command =
                    new DecodeBitmapCommand(appContext,
                            new DecodeBitmapCommand.Params(avatarSize, path));

            command.execute(arbiter)
                    .observe(MainThreadProvider.getExecutor(), new CommandCompleteCallback<DecodeBitmapCommand.Result>() {
                        @Override
                        public void onComplete() {
                            // The result is dropped when the fragment or its view is gone by the
                            // time decoding finishes.
                            if (!isAdded() || getView() == null) {
                                return;
                            }
                            progressDialog.dismiss();
                            compressedPath = path;
                            final Bitmap bitmap = command.getResult().getBitmap();
                            avatarView.setImageBitmap(bitmap);
                            showEditAvatarText();
                        }
                    });
        }
    }

    /**
     * Relabels the avatar button once an image exists; it needs the view to exist.
     */
    private void showEditAvatarText() {
        ((Button) getView().findViewById(R.id.account_avatar_text_button)).setText(R.string.edit_avatar);
    }

    @Analytics
    private void showAddAvatarDialog() {
        final ChoosePhotoDialog chooser =
                ChoosePhotoDialog.newInstance(R.string.mapp_choose_photo,
                        null,
                        ChoosePhotoActions.getActions(AccountAvatarAndNameFragment.hasCamera(getActivity()),
                                AccountAvatarAndNameFragment.hasFrontCamera(getActivity())));
        chooser.setResultTarget(this, RequestCode.SELECT_AVATAR_SOURCE);
        getFragmentManager().beginTransaction().add(chooser, "TAG_SELECT_AVATAR_SOURCE").commitAllowingStateLoss();
        final ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("AddAvatar"));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).sendEvent("RegistrationMycom_Action", params);
        }
    }

    @Override
    public void setPhotoFilePath(String path) {
        selectedPath = path;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selected_path", selectedPath);
        outState.putString("compressed_path", compressedPath);
        outState.putBoolean("added", avatarAdded);
    }

    @Override
    protected void putExtrasInConfirmationIntent(Intent intent) {
        super.putExtrasInConfirmationIntent(intent);
        intent.putExtra("avatar_path", compressedPath);
    }

    @Nullable
    private String getSmsPhone() {
        final Activity activity = getActivity();

        return activity == null ? null : activity.getIntent().getExtras().getString("sms_phone");
    }

    /**
     * Sets avatarAdded first, so a recreated view comes back in retry state, and stores the phone
     * in the account's user data. The avatar is uploaded only when a cropped path, an auth token
     * and a network connection all exist. With no avatar the host just finishes; a missing token
     * or connection shows an error and then finishes.
     */
    public void finishRegistration() {
        avatarAdded = true;
        MyTracker.trackRegistrationEvent();
        final String phone = getSmsPhone();
        final Account account = new Account(getAccountData().getEmail(), "com.my.mail");
        final AccountStore accountStore = Authenticator.getAccountStore(getActivity().getApplicationContext());
        accountStore.setUserData(account, "phone_number", phone);
        final String token = accountStore.peekAuthToken(account, "ru.pelraro");
        if (TextUtils.isEmpty(compressedPath)) {
            phoneActivity.finishWithResult();
        } else if (TextUtils.isEmpty(token)) {
            ErrorNotifier.from(getContext())
                    .error()
                    .message(R.string.registration_error_avatar)
                    .show();

            phoneActivity.finishWithResult();
        } else if (!NetworkUtils.hasNetworkConnection(phoneActivity)) {
            ErrorNotifier.from(getContext())
                    .error()
                    .message(R.string.registration_error_avatar_no_connection)
                    .show();

            phoneActivity.finishWithResult();
        } else {
            uploadAvatar(compressedPath);
        }
    }

    /**
     * Holds the fragment weakly so a running upload does not keep it alive. The callback does
     * nothing once the fragment is collected or detached; otherwise success finishes the host and
     * failure switches to retry state.
     */
    private static class WeakCommandCompleteListener implements CommandCompleteListener {
        private final WeakReference<RegistrationMyComFragment> fragmentRef;

        public WeakCommandCompleteListener(RegistrationMyComFragment frgmt) {
            fragmentRef = new WeakReference<>(frgmt);
        }

        @Override
        public void onCommandComplete(Command command) {
            final RegistrationMyComFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.phoneActivity != null) {
                final BaseMailboxCommand baseCmd = (BaseMailboxCommand) command;
                fragment.phoneActivity.dismissProgress();
                if (baseCmd.statusOK()) {
                    fragment.phoneActivity.finishWithResult();
                } else {
                    fragment.showAvatarRetryState();
                }
            }
        }
    }

    /**
     * Cancelling the progress dialog stops the upload and finishes registration without an avatar.
     */
    private void showSendingAvatarProgress(final CancellableCommand photoCommand) {
        phoneActivity.showProgress(getString(R.string.registration_title),
                getString(R.string.mailbox_sending_avatar),
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        photoCommand.cancel();
                        phoneActivity.finishWithResult();
                    }
                });
    }

    /**
     * Locks the name and email fields, turns Next into a retry button wired to retryClickListener,
     * and replaces any errors with the avatar hint; it needs the view to exist.
     */
    private void showAvatarRetryState() {
        final View view = getView();
        view.findViewById(R.id.username).setEnabled(false);
        view.findViewById(R.id.last_name).setEnabled(false);
        view.findViewById(R.id.email).setEnabled(false);
        view.findViewById(R.id.email_layout).setEnabled(false);
        final View errContainer = view.findViewById(R.id.reg_erros);
        errContainer.setEnabled(false);
        errContainer.findViewById(R.id.linear_container).setBackgroundResource(R.drawable.login_error_bg);
        Button nextButton = (Button) view.findViewById(R.id.next);
        nextButton.setOnClickListener(retryClickListener);
        nextButton.setText(R.string.retry);
        hideErrorContainer();
        hideErrorViews();
        addError(getString(R.string.registration_error_avatar_hint));
        showErrors();
    }

    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();
        getView().findViewById(R.id.up_divider1).setVisibility(View.VISIBLE);
    }

    @Override
    protected void showErrors() {
        super.showErrors();
        getView().findViewById(R.id.up_divider1).setVisibility(View.GONE);
    }

    private void uploadAvatar(String path) {
        // Builds a mailbox context for the newly registered email, replaces any earlier progress
        // handler, and passes the returned cancellable command to the progress dialog so Cancel
        // can stop it.
        final CommonDataManager dm = CommonDataManager.from(getActivity());
        final BaseMailboxContext mailboxContext = new BaseMailboxContext(dm.getAccount(getAccountData().getEmail()));
        progressHandler = new ProgressHandler(this);
        showSendingAvatarProgress(dm.addAvatar(mailboxContext,
                path, progressHandler, new WeakCommandCompleteListener(this)));

    }

    @Override
    protected void startProgress() {
        phoneActivity.showProgress(getString(R.string.reg_dialog_text));
    }

    @Override
    protected void stopProgress() {
        phoneActivity.dismissProgress();
    }

    /**
     * Token passed in the host intent as phone_token; it is sent with registration, email check
     * and alternative-email requests.
     */
    private String getPhoneToken() {
        return getActivity().getIntent().getStringExtra("phone_token");
    }

    /**
     * Forwards upload progress to the host, which must be a BaseRegistrationConfirmActivity, and
     * logs each current and total pair.
     */
    protected static class ProgressHandler extends ProgressDetachable<RegistrationMyComFragment, ChangeAvatarCommand.Progress> {

        private static final long serialVersionUID = 5978458733746673937L;

        public ProgressHandler(RegistrationMyComFragment target) {
            super(target);
        }

        @Override
        protected void onProgressUpdate(ChangeAvatarCommand.Progress progress) {
            log.d("progress =" + progress.getCurrent() + ", total = " + progress.getTotal());
            ((BaseRegistrationConfirmActivity) getProgressTarget().getActivity())
                    .updateProgress(progress.getCurrent(), progress.getTotal());
        }
    }

    /**
     * True once finishRegistration has run, including after recreation.
     */
    public boolean isAvatarAdded() {
        return avatarAdded;
    }
}
