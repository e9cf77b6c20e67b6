/*
 * Reads the form into one AccountData, checks it locally, and then asks the server whether the
 * address is free before the subclass creates the account. Errors gather in a list of strings that
 * stays filled until the next Next press clears it. The list is drawn into the error container on
 * demand. The account data and the error list are saved with the instance state, so both survive
 * recreation. The error container is shown again in onViewStateRestored. Server calls report back
 * on the main thread and do nothing once the fragment is detached. Subclasses supply the domain,
 * the progress display and the last step, and can swap the commands.
 */
package ru.pelraro.registration.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.CommandCompleteCallback;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.registration.request.CheckEmailCmd;
import ru.pelraro.registration.request.GetAltEmailByNameCmd;
import ru.pelraro.registration.validator.NameValidator;
import ru.pelraro.registration.validator.SurnameValidator;
import ru.pelraro.registration.validator.UserDataValidator;

/**
 * The form of a new mailbox: first and last name and the address (the login at the screen's
 * domain). Once both names are typed the free addresses made from them are offered; Next checks
 * the form here, then whether the address is free, and then the subclass creates the account.
 * Errors, the form's or the server's, are listed above the Next button.
 */
public abstract class AbstractRegistrationFragment extends Fragment {

    private static final String STATE_ACCOUNT_DATA = "account_data";
    private static final String STATE_ERRORS = "errors";

    /**
     * Not final because onCreate replaces it with the saved copy. readForm mutates it, and
     * getAccountData hands out this same object.
     */
    private AccountData accountData = new AccountData();
    /**
     * Filled by addError and emptied only by hideErrorViews, so messages build up over one Next
     * press and are all shown together.
     */
    private final ArrayList<String> errors = new ArrayList<>();
    private EditText firstNameView;
    private EditText lastNameView;
    private AutoCompleteTextView emailView;
    private View errorContainer;
    private LinearLayout errorList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            accountData = (AccountData) savedInstanceState.getSerializable(STATE_ACCOUNT_DATA);
            // onCreate runs before the views exist, so the restored errors are only drawn in
            // onViewStateRestored.
            errors.addAll(savedInstanceState.getStringArrayList(STATE_ERRORS));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registration_fragment, container, false);
        firstNameView = (EditText) view.findViewById(R.id.username);
        lastNameView = (EditText) view.findViewById(R.id.last_name);
        emailView = (AutoCompleteTextView) view.findViewById(R.id.email);
        errorContainer = view.findViewById(R.id.reg_erros);
        errorList = (LinearLayout) errorContainer.findViewById(R.id.linear_container);
        // Leaving either name field asks for address suggestions. loadEmailSuggestions returns
        // early until both names are filled in.
        View.OnFocusChangeListener nameListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    loadEmailSuggestions();
                }
            }
        };
        firstNameView.setOnFocusChangeListener(nameListener);
        lastNameView.setOnFocusChangeListener(nameListener);
        view.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextButtonClicked();
            }
        });
        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after the views are recreated, so restored errors reappear and an empty list keeps
        // the container hidden.
        if (errors.isEmpty()) {
            hideErrorContainer();
        } else {
            showErrors();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole AccountData is saved as a Serializable, which is also how onCreate casts it
        // back.
        outState.putSerializable(STATE_ACCOUNT_DATA, accountData);
        outState.putStringArrayList(STATE_ERRORS, errors);
    }

    /**
     * The domain the new address is made at.
     */
    protected abstract String getDomain();

    /**
     * Creates the account once the form is valid and the address free.
     */
    protected abstract void processNextButtonClicked();

    protected abstract void startProgress();

    protected abstract void stopProgress();

    public AccountData getAccountData() {
        return accountData;
    }

    /**
     * Takes the form into the account data, checks the names and that an address was typed, and
     * then starts creating the account.
     */
    protected void onNextButtonClicked() {
        // Old messages and field marks go first, so the list shows only this attempt's errors.
        hideErrorContainer();
        hideErrorViews();
        // The validators below read the trimmed values from accountData, not from the views.
        readForm();
        validate(firstNameView, new NameValidator(getActivity()), accountData.getFirstName());
        validate(lastNameView, new SurnameValidator(getActivity()), accountData.getLastName());
        // The part before "@" is what counts, so input like "@mail.ru" leaves an empty login and
        // gets this error.
        if (TextUtils.isEmpty(accountData.getLogin())) {
            emailView.setError(getString(R.string.reg_err_login_required));
            addError(getString(R.string.reg_err_login_required));
        }
        // All three checks have run by now, so every problem is listed at once instead of one per
        // press.
        if (!errors.isEmpty()) {
            showErrors();
            return;
        }
        // Every failure path of checkEmail stops the progress itself. On success,
        // processNextButtonClicked takes over with the progress still shown.
        startProgress();
        startCreatingAccount();
    }

    /**
     * Runs with the progress shown once the form is valid: here, asks the server whether the
     * address is free and then lets the subclass create the account.
     */
    protected void startCreatingAccount() {
        // An override that does not call super skips the address check, because checkEmail is
        // private.
        checkEmail();
    }

    private void validate(EditText field, UserDataValidator<String> validator, String value) {
        UserDataValidator.Result result = validator.getValidationResult(value);
        if (result.isError()) {
            String message = result.getErrorMessage(getActivity());
            field.setError(message);
            addError(message);
        }
    }

    private void readForm() {
        accountData.setFirstName(firstNameView.getText().toString().trim());
        accountData.setLastName(lastNameView.getText().toString().trim());
        String login = emailView.getText().toString().trim();
        int at = login.indexOf('@');
        accountData.setLogin(at >= 0 ? login.substring(0, at) : login);
        accountData.setRegistrationDomain(getDomain());
    }

    private void checkEmail() {
        // CheckEmailCmd.Params copies the login and domain when built, so edits made while the
        // request runs do not change it.
        final CheckEmailCmd<CheckEmailCmd.Params> command = getCheckEmailCmd();
        command.execute(RequestArbiter.from(getActivity().getApplicationContext()))
                .observe(MainThreadProvider.getExecutor(), new CommandCompleteCallback<CommandStatus<?>>() {
                    @Override
                    public void onComplete() {
                        // The reply can come after the fragment is detached. It then touches no
                        // views and leaves the progress as it is.
                        if (!isAdded()) {
                            return;
                        }
                        CommandStatus<?> status = (CommandStatus<?>) command.getResult();
                        if (status instanceof CommandStatus.OK) {
                            GetAltEmailByNameCmd.Result result = (GetAltEmailByNameCmd.Result) status.getData();
                            // A taken address stops the progress, marks the email field and offers
                            // the server's free alternatives in its dropdown.
                            if (result.isEmailExist()) {
                                stopProgress();
                                setEmailExistsError(getString(R.string.reg_err_email_already_exists));
                                setEmailSuggestions(result.getAlternatives());
                            } else {
                                processNextButtonClicked();
                            }
                        } else {
                            stopProgress();
                            onRequestFailed(status);
                        }
                    }
                });
    }

    /**
     * Offers the free addresses made from the names once both are typed.
     */
    private void loadEmailSuggestions() {
        // Also stores the current fields in accountData, so focus changes alone keep the data up
        // to date.
        readForm();
        if (TextUtils.isEmpty(accountData.getFirstName()) || TextUtils.isEmpty(accountData.getLastName())) {
            return;
        }
        final GetAltEmailByNameCmd<GetAltEmailByNameCmd.Params> command = getGetAltEmailByNameCmd();
        command.execute(RequestArbiter.from(getActivity().getApplicationContext()))
                .observe(MainThreadProvider.getExecutor(), new CommandCompleteCallback<CommandStatus<?>>() {
                    @Override
                    public void onComplete() {
                        Object status = command.getResult();
                        // Failures are ignored here. Suggestions are optional and no error is
                        // listed for them.
                        if (isAdded() && status instanceof CommandStatus.OK) {
                            setEmailSuggestions(((GetAltEmailByNameCmd.Result) ((CommandStatus.OK) status).getData()).getAlternatives());
                        }
                    }
                });
    }

    private void onRequestFailed(CommandStatus<?> status) {
        Object data = status.getData();
        // Only an ERROR or BAD_REQUEST status with a non-empty list as its data is shown field by
        // field. Every other status gets one general message.
        if ((status instanceof CommandStatus.ERROR || status instanceof CommandStatus.BAD_REQUEST)
                && data instanceof List && !((List) data).isEmpty()) {
            showResErrors((List<ErrorValue>) data);
        } else {
            addError(getString(R.string.unknown_error));
            showErrors();
        }
    }

    /**
     * Overridable, so subclasses can send a different check. The params are built from the current
     * accountData.
     */
    protected CheckEmailCmd<CheckEmailCmd.Params> getCheckEmailCmd() {
        return new CheckEmailCmd<>(getActivity(), new CheckEmailCmd.Params(getAccountData()));
    }

    protected GetAltEmailByNameCmd<GetAltEmailByNameCmd.Params> getGetAltEmailByNameCmd() {
        return new GetAltEmailByNameCmd<>(getActivity(), new GetAltEmailByNameCmd.Params(getAccountData(), null));
    }

    protected void setEmailSuggestions(List<String> emails) {
        // The adapter is replaced on each call, so old suggestions disappear. The dropdown opens
        // only while the field has focus and there is something to show.
        emailView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, emails));
        if (emailView.hasFocus() && !emails.isEmpty()) {
            emailView.showDropDown();
        }
    }

    protected void setEmailExistsError(String message) {
        emailView.setError(message);
        addError(message);
        showErrors();
    }

    /**
     * The server's field errors, in the order it ranked them.
     */
    protected void showResErrors(List<ErrorValue> values) {
        for (ErrorValue value : values) {
            processError(value);
        }
        showErrors();
    }

    /**
     * Lists the error under the text made for its field and reason ("reg_err_&lt;field&gt;&lt;reason&gt;"),
     * or a general one when there is none, and marks the field.
     */
    protected void processError(ErrorValue value) {
        String message = getErrorMessage(getActivity(), value);
        // Keys are matched by prefix or substring: "name.first…" marks the first name,
        // "name.last…" the last name, and any key containing "login" the email field. Other keys
        // are only listed.
        EditText field = value.getKey().startsWith("name.first") ? firstNameView
                : value.getKey().startsWith("name.last") ? lastNameView
                : value.getKey().contains("login") ? emailView : null;
        if (field != null) {
            field.setError(message);
        }
        addError(message);
    }

    static String getErrorMessage(Context context, ErrorValue value) {
        // Every run of characters other than letters and digits becomes "_", then the text is
        // lowercased: "name.first" gives "reg_err_name_first", followed by the status's
        // getErrorMsg().
        String name = "reg_err_" + value.getKey().replaceAll("[^A-Za-z0-9]+", "_").toLowerCase()
                + value.getStatus().getErrorMsg();
        // getIdentifier returns 0 when no such string exists, which selects the general
        // reg_err_field text.
        int messageId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(messageId != 0 ? messageId : R.string.reg_err_field);
    }

    protected void addError(String error) {
        errors.add(error);
    }

    protected void showErrors() {
        // The views are rebuilt from the whole list, so repeated calls draw no duplicate views. A
        // message added twice still shows twice.
        errorList.removeAllViews();
        for (String error : errors) {
            TextView errorView = new TextView(getActivity());
            errorView.setText(error);
            errorList.addView(errorView);
        }
        errorContainer.setVisibility(View.VISIBLE);
    }

    protected void hideErrorContainer() {
        // Only hides the container. The messages and field marks stay until hideErrorViews.
        errorContainer.setVisibility(View.GONE);
    }

    protected void hideErrorViews() {
        errors.clear();
        errorList.removeAllViews();
        firstNameView.setError(null);
        lastNameView.setError(null);
        emailView.setError(null);
    }

    /**
     * What the confirmation screen needs to finish the registration.
     */
    protected void putExtrasInConfirmationIntent(Intent intent) {
        // Passes the same AccountData as the saved state, under "account_data", as a Serializable.
        intent.putExtra("account_data", accountData);
    }
}
