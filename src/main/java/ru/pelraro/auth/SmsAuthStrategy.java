/*
 * Runs SMS sign-in through one entry method that picks a step from the options bundle. A call from
 * the background returns an intent to the UI with error 22 and carries the entered values along.
 * If there is no code yet, or a call is requested, a code is sent. A code with a known login and
 * phone token signs in at once. Otherwise the code is checked, and the emails the server returns
 * decide between registration, direct sign-in and an account picker. Every request is built with
 * createSignedRequestParams, which adds the device secret.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.authlib.R;
import ru.pelraro.auth.request.AuthPhoneToken;
import ru.pelraro.auth.request.SendSmsCode;
import ru.pelraro.auth.request.SmsCodeCheck;
import ru.pelraro.deviceinfo.AuthDeviceInfo;
import ru.pelraro.deviceinfo.DeviceSecretProvider;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.AuthCommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandCallback;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Auth strategy for the SMS authentication method. It requests an SMS code, checks it and
 * tries to authenticate the user account
 */
@LogConfig(logLevel = Level.V, logTag = "SmsAuthStrategy")
public class SmsAuthStrategy extends BaseAuthStrategy {

    private static final Log log = Log.getLog(SmsAuthStrategy.class);

    public SmsAuthStrategy(Authenticator.AuthenticatorConfig config) {
        super(config);
    }

    @Override
    public Bundle buildSmsAuthResult(Context context, AuthParams authParams, Bundle options) throws NetworkErrorException {
        // Options may be null and every read guards against it; with null options passwordSms is
        // null, so the flow goes to requestSmsCode.
        final String passwordSms = options == null ? null : options.getString("BUNDLE_PARAM_PASSWORD");
        // Device info is written into the caller's own bundle, and only when the caller has not
        // set it already.
        if (options != null && !options.containsKey("deviceInfo")) {
            options.putSerializable("deviceInfo", new AuthDeviceInfo(context));
        }
        final String phoneToken = options == null ? null : options.getString("phone_token");
        final String phone = options == null ? null : options.getString("sms_phone");
        final boolean fromBackground = options != null && options.getBoolean("from_background");
        final Bundle result;
        // Nothing is sent from the background: the entered phone, code and token go under
        // PICK_ACCOUNT in the auth intent, so the UI can resume from there.
        if (fromBackground) {
            result = new Bundle();
            Bundle extra = new Bundle();
            extra.putString("sms_phone", phone);
            extra.putString("BUNDLE_PARAM_PASSWORD", passwordSms);
            extra.putString("phone_token", phoneToken);
            extra.putString("mailru_accountType", Authenticator.Type.SMS.toString());
            result.putParcelable(AccountManager.KEY_INTENT, Authenticator.getAuthIntent(context.getPackageName()).putExtra("com.my.auth.PICK_ACCOUNT", extra));
            result.putInt(AccountManager.KEY_ERROR_CODE, 22);
        } else {
            // This tests only that the key is present, so even request_call=false forces a new
            // code; requestSmsCode then reads the boolean to pick voice or SMS.
            final boolean requestSms = options != null && options.containsKey("request_call");
            // This branch is tested first, so a typed code is ignored whenever a resend or call is
            // requested.
            if (TextUtils.isEmpty(passwordSms) || requestSms) {
                result = requestSmsCode(context, authParams, options);
            } else if (!TextUtils.isEmpty(authParams.login) && !TextUtils.isEmpty(phoneToken)) {
                result = loginWithPhoneToken(context, authParams, passwordSms, phoneToken, options);
            } else {
                // The phone and code are checked first, which returns a phone token and the emails
                // linked to the phone.
                SmsCodeCheck callback = new SmsCodeCheck(context, createSignedRequestParams(context, options), phone, passwordSms);
                AuthCommandFactory.execute(callback, options);
                result = handleSmsCodeResult(context, authParams, options, passwordSms, phone, callback);
            }
        }

        return result;
    }

    private Bundle handleSmsCodeResult(Context context, AuthParams authParams, Bundle options, String passwordSms, String phone, SmsCodeCheck callback) throws NetworkErrorException {
        Bundle result;
        result = new Bundle();
        CommandStatus<?> status = (CommandStatus<?>) callback.getResult();
        if (status instanceof CommandStatus.OK) {
            SmsCodeCheck.Data data = (SmsCodeCheck.Data) status.getData();
            List<String> emails = data.getEmails();
            String phoneToken = data.getToken();
            // An empty email list means no account uses this phone, so the result sends the user
            // to registration with the token, phone and code.
            if (emails.isEmpty()) {
                showRegistration(context, result, phoneToken, phone, passwordSms);
            } else {
                AccountStore accountStore = Authenticator.getAccountStore(context.getApplicationContext());
                Account[] accounts = accountStore.getAccounts(authParams.accountType);
                // Skips emails that are already signed-in SMS accounts on this device, but only
                // while more than one email remains. For example, with emails [a,b] both already
                // signed in, a is removed (size 2), b stays (size 1) and b is used.
                for (Account account : accounts) {
                    if (Authenticator.Type.SMS.toString().equals(accountStore.getUserData(account, "type"))
                            && !"value_unauthorized".equals(accountStore.getUserData(account, "key_unauthorized"))
                            && emails.contains(account.name) && emails.size() > 1) {
                        emails.remove(account.name);
                    }
                }
                // Exactly one email left: authParams is replaced so the login becomes that email,
                // then the phone token signs it in.
                if (emails.size() == 1) {
                    authParams = new AuthParams(emails.get(0), authParams.accountType);
                    result = loginWithPhoneToken(context, authParams, passwordSms, phoneToken, options);
                } else {
                    // Several emails left: the picker intent carries them together with the phone,
                    // code and token, so the chosen account can finish sign-in.
                    Bundle extra = new Bundle();
                    extra.putString("sms_phone", phone);
                    extra.putString("BUNDLE_PARAM_PASSWORD", passwordSms);
                    extra.putString("phone_token", phoneToken);
                    extra.putString("mailru_accountType", Authenticator.Type.SMS.toString());
                    extra.putStringArrayList("emails", new ArrayList<>(emails));
                    result.putParcelable(AccountManager.KEY_INTENT, Authenticator.getAuthIntent(context.getPackageName()).putExtra("com.my.auth.PICK_ACCOUNT", extra));
                }
            }
        } else if (status instanceof AuthCommandStatus.ERROR_INVALID_LOGIN) {
            // A rejected code reuses error 22, the same code as the background case.
            result.putInt(AccountManager.KEY_ERROR_CODE, 22);
        } else {
            result.putInt(AccountManager.KEY_ERROR_CODE, 23);
            // The error message here is an int resource id, not text.
            result.putInt(AccountManager.KEY_ERROR_MESSAGE, R.string.sms_code_check_failed);
        }
        return result;
    }

    /**
     * Signs in with the phone token through the inherited runCommand, then copies sms_phone from
     * the options into the result bundle.
     */
    private Bundle loginWithPhoneToken(Context context, AuthParams authParams, String passwordSms, String phoneToken, Bundle options) throws NetworkErrorException {
        Bundle result;
        AuthPhoneToken runCommand = new AuthPhoneToken(context, createSignedRequestParams(context, options), authParams.login, phoneToken);
        AuthCommandFactory.execute(runCommand, options);
        result = runCommand(context, authParams, passwordSms, runCommand);
        result.putString("sms_phone", options == null ? null : options.getString("sms_phone"));
        return result;
    }

    /**
     * Adds the device secret to the request parameters of the base implementation
     */
    @Override
    protected CommandCallback createSignedRequestParams(final Context context, final Bundle options) {
        // Every call is delegated to the base request parameters; only the platform parameters get
        // one extra entry.
        final CommandCallback callback = super.createSignedRequestParams(context, options);
        return new CommandCallback() {

            @Override
            public Uri.Builder getUrlBuilder() {
                return callback.getUrlBuilder();
            }

            @Override
            public String getUserAgent() {
                return callback.getUserAgent();
            }

            @Override
            public void getPlatformSpecificParams(Uri.Builder builder) {
                // DeviceSecret is appended before the base parameters, so it comes first among
                // them in the query.
                builder.appendQueryParameter("DeviceSecret", DeviceSecretProvider.getDeviceSecret(context));
                callback.getPlatformSpecificParams(builder);
            }

            @Override
            public void sign(Uri.Builder builder, CommandCallback.SignatureSource source) {
                callback.sign(builder, source);
            }
        };
    }

    private void showRegistration(Context context, Bundle result, String phoneToken, String phone, String password) {
        // The registration intent is nested inside the auth intent under login_extra_registration;
        // the code travels as sms_code.
        Intent i = new Intent("ru.pelraro.auth.REGISTRATION")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(context.getPackageName())
                .putExtra("sms_phone", phone)
                .putExtra("sms_code", password)
                .putExtra("phone_token", phoneToken)
                .putExtra("mailru_accountType", Authenticator.Type.SMS.toString());
        Intent intent = Authenticator.getAuthIntent(context.getPackageName())
                .putExtra("login_extra_registration", i);
        result.putParcelable(AccountManager.KEY_INTENT, intent);
    }

    private Bundle requestSmsCode(Context context, AuthParams authParams, Bundle options) {
        String phone = options == null ? null : options.getString("sms_phone");
        boolean voice = options != null && options.getBoolean("request_call", false);
        SendSmsCode callback = new SendSmsCode(context, createSignedRequestParams(context, options), phone, voice);
        // Whatever the status, the result holds the auth intent, and the status class is put on it
        // so the UI can tell which outcome occurred.
        CommandStatus<?> execute = AuthCommandFactory.execute(callback, options);
        Bundle result = new Bundle();
        Intent intent = Authenticator.getAuthIntent(context.getPackageName()).putExtra("authAccount", authParams.login);
        intent.putExtra("sms_code_status", execute.getClass());
        if (execute instanceof CommandStatus.OK) {
            SendSmsCode.SmsCodeInfo data = (SendSmsCode.SmsCodeInfo) execute.getData();
            intent.putExtra("sms_code_size", data.getSize());
            intent.putExtra("sms_code_wait", data.getWait());
            intent.putExtra("normalized_phone", data.getNormalizedPhone());
        } else if (execute instanceof AuthCommandStatus.ERROR_RATE_LIMIT) {
            SendSmsCode.SendSmsError error = ((AuthCommandStatus.ERROR_RATE_LIMIT) execute).getData();
            SendSmsCode.SmsCodeInfo info = ((AuthCommandStatus.ERROR_RATE_LIMIT) execute).getInfo();
            intent.putExtra(AccountManager.KEY_ERROR_CODE, error.getErrorCode());
            intent.putExtra(AccountManager.KEY_ERROR_MESSAGE, error.getErrorString());
            intent.putExtra("sms_code_size", info.getSize());
            intent.putExtra("sms_code_wait", info.getWait());
            intent.putExtra("normalized_phone", info.getNormalizedPhone());
        } else if (execute instanceof CommandStatus.ERROR) {
            SendSmsCode.SendSmsError error = (SendSmsCode.SendSmsError) execute.getData();
            intent.putExtra(AccountManager.KEY_ERROR_CODE, error.getErrorCode());
            intent.putExtra(AccountManager.KEY_ERROR_MESSAGE, error.getErrorString());
        } else if (execute instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
            // Retry-limit and any other status, such as a network failure, get a fixed code and a
            // resource id as the message.
            intent.putExtra(AccountManager.KEY_ERROR_CODE, 55);
            intent.putExtra(AccountManager.KEY_ERROR_MESSAGE, R.string.retry_limit_exceeded);
        } else {
            intent.putExtra(AccountManager.KEY_ERROR_CODE, 19);
            intent.putExtra(AccountManager.KEY_ERROR_MESSAGE, R.string.network_error);
        }
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public void applyCommandResult(Command<?, ?> callback, Bundle options) {
        // The cast allows only AuthPhoneToken commands here; any other command type throws
        // ClassCastException.
        resultHandler.handle((AuthPhoneToken) callback, options);
    }
}
