/*
 * Base for registration server commands. Subclasses supply the params and result parsing, while
 * this class fixes response handling to ResponseHandlingCommand with RegServerDelegate and
 * BaseCommand's default session setter. The delegate reads the reply's status and, on a bad
 * request, runs checkValues to turn the body's per-field error objects into a sorted list of
 * ErrorValue entries. Params collects account data, the device language and a device description,
 * all sent as POST fields.
 */
package ru.pelraro.registration.request;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.request.BaseCommand;
import ru.pelraro.deviceinfo.DeviceInfo;
import ru.pelraro.deviceinfo.RegDeviceInfo;
import ru.pelraro.mailbox.cmd.server.CommandCallback;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkResponseProcessor;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.ResponseHandlingCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorStatus;
import ru.pelraro.registration.ui.ErrorValue;
import ru.pelraro.util.log.Log;

public abstract class RegServerRequest<P, V> extends BaseRegRequest<P, V> {

    public final static String ATTR_AUTH_TOKEN = "auth_token";
    public final static String ATTR_INVALID = "invalid";
    public final static String ATTR_REQUIRED = "required";
    public final static String ATTR_LOGIN = "login";
    public final static String ATTR_PASSWORD = "password";
    public final static String ATTR_ERROR = "error";
    /**
     * Error keys are dotted field paths, so the first phone and the registration token id are
     * matched by their full path.
     */
    public final static String ATTR_PHONE = "phones[0].phone";
    public final static String ATTR_REG_TOKE_ID = "reg_token.id";
    private static final Log LOG = Log.getLog(RegServerRequest.class);
    /**
     * Kept to answer getContext; both constructors set it.
     */
    private final Context mContext;

    public RegServerRequest(Context context, P params) {
        super(context, params);
        mContext = context;
    }

    public RegServerRequest(Context context, P params, CommandCallback callback) {
        super(context, params, callback);
        mContext = context;
    }

    @Override
    protected NetworkResponseProcessor getResponseProcessor(Response response, ServerCommandBase.Type type, Delegate delegate) {
        return new ResponseHandlingCommand(response, delegate);
    }

    @Override
    protected Delegate getCustomDelegate() {
        return new RegServerDelegate();
    }

    @Override
    protected ServerCommandBase.SessionSetter getSessionSetter() {
        return new BaseCommand.DefaultSessionSetter();
    }

    /**
     * Each object-valued key yields at most one entry for the codes handled here. An error that
     * begins with "required" counts as REQUIRED whatever its suffix, while "invalid" must match
     * exactly, so password codes such as invalid_weak get only their own status. Keys with
     * non-object values are ignored, and a field object without an error string throws
     * JSONException.
     */
    List<ErrorValue> checkValues(String body) throws JSONException {
        List<ErrorValue> errors = new ArrayList<>();
        JSONObject complexException = new JSONObject(body);
        Iterator<?> keys = complexException.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (complexException.get(key) instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) complexException.get(key);
                if (jsonObject.getString(ATTR_ERROR).startsWith(ATTR_REQUIRED)) {
                    errors.add(new ErrorValue(ErrorStatus.REQUIRED, key));
                } else if (jsonObject.getString(ATTR_ERROR).equals(ATTR_INVALID)) {
                    errors.add(new ErrorValue(ErrorStatus.INVALID, key));
                }

                // Only these three keys map reached_accounts to REACHED_ACCOUNTS; the same code on
                // any other key adds nothing.
                if ((key.equals(ATTR_PHONE) || key.equals(ATTR_AUTH_TOKEN) || key.equals(ATTR_REG_TOKE_ID))
                        && jsonObject.getString(ATTR_ERROR).equals("reached_accounts")) {
                    errors.add(new ErrorValue(ErrorStatus.REACHED_ACCOUNTS, key));
                }

                // Login is matched by substring, so any key that contains "login" qualifies,
                // including a nested path.
                if (key.contains(ATTR_LOGIN) && jsonObject.getString(ATTR_ERROR).equals("exists")) {
                    errors.add(new ErrorValue(ErrorStatus.EXISTS, key));
                }
                if (key.equals(ATTR_PASSWORD)) {
                    if (jsonObject.getString(ATTR_ERROR).equals("invalid_only_digits")) {
                        errors.add(new ErrorValue(ErrorStatus.DIGISTS, key));
                    } else if (jsonObject.getString(ATTR_ERROR).equals("invalid_as_username")) {
                        errors.add(new ErrorValue(ErrorStatus.ASUSERNAME, key));
                    } else if (jsonObject.getString(ATTR_ERROR).equals("invalid_as_secret")) {
                        errors.add(new ErrorValue(ErrorStatus.ASSECRET, key));
                    } else if (jsonObject.getString(ATTR_ERROR).equals("invalid_weak")) {
                        errors.add(new ErrorValue(ErrorStatus.WEAK, key));
                    } else if (jsonObject.getString(ATTR_ERROR).equals("invalid_like_username")) {
                        errors.add(new ErrorValue(ErrorStatus.PASSWORD_LIKE_USERNAME, key));
                    }
                }
            }
        }
        // Sorts in ascending getPriority order, and Collections.sort is stable, so equal
        // priorities keep iteration order. For example, errors for password, phones[0].phone and
        // name.first end up as phones[0].phone (0), name.first (1), password (4).
        Collections.sort(errors, new Comparator<ErrorValue>() {
            @Override
            public int compare(ErrorValue lhs, ErrorValue rhs) {
                return getPriority(lhs.getKey()) - getPriority(rhs.getKey());
            }
        });
        return errors;
    }

    /**
     * Unlisted keys score 0 and so sort first. name.first, name.last and password must match
     * exactly, but login is a substring test, so both "login" and "alt_login" score 3.
     */
    public int getPriority(String key) {
        if (key.equals("name.first")) {
            return 1;
        }
        if (key.equals("name.last")) {
            return 2;
        }
        if (key.contains("login")) {
            return 3;
        }
        if (key.equals("password")) {
            return 4;
        }
        return 0;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    public class RegServerDelegate extends BaseRegDelegate {

        @Override
        protected String getResponseStatusImpl(String response) {
            String status;
            // A reply that is not JSON, or that has no status string, maps to "-1" instead of
            // throwing.
            try {
                JSONObject complexException = new JSONObject(response);
                status = complexException.getString("status");
            } catch (JSONException e) {
                LOG.e("JSON exception while parsing response from server " + e);
                status = "-1";
            }
            return status;
        }


        @Override
        protected CommandStatus<?> onBadRequest(JSONObject response) {
            // Field errors are returned as ERROR carrying the sorted list, not as BAD_REQUEST. If
            // the body is missing or malformed, ERROR carries the raw response object instead.
            try {
                String response1 = response.getString("body");
                return new CommandStatus.ERROR<>(checkValues(response1));
            } catch (JSONException e) {
                LOG.e("Error parsing error response " + e);
                return new CommandStatus.ERROR<>(response);
            }
        }

        @Override
        protected CommandStatus<?> onFolderAccessDenied() {
            return new CommandStatus.ERROR<>();
        }
    }


    public static class Params extends NameBirthdayParams {

        static final String PARAM_KEY_DEVICE = "device";
        static final String PARAM_KEY_DOMAIN = "domain";
        static final String PARAM_KEY_LANG = "lang";
        static final String PARAM_KEY_LOGIN = "login";
        static final String PARAM_KEY_PASSWORD = "password";
        static final String PARAM_KEY_SEX = "sex";
        @Param(method = HttpMethod.POST, name = PARAM_KEY_DOMAIN)
        private String mDomain;
        @Param(method = HttpMethod.POST, name = PARAM_KEY_LOGIN)
        private String mLogin;
        @Param(method = HttpMethod.POST, name = PARAM_KEY_PASSWORD)
        private String mPassword;
        @Param(method = HttpMethod.POST, name = PARAM_KEY_SEX)
        private String mSex;
        @Param(method = HttpMethod.POST, name = PARAM_KEY_LANG)
        private String mLang;
        @Param(method = HttpMethod.POST, name = PARAM_KEY_DEVICE)
        private String mDevice;

        /**
         * The superclass fills the name and birthday data; the rest comes from accountData, the
         * device language and a JSON device description.
         */
        public Params(Context context, AccountData accountData) {
            super(accountData);
            fillInParams(accountData);
            mLang = DeviceInfo.getLanguage(context);
            mDevice = new RegDeviceInfo(context).getJson();
        }

        private void fillInParams(AccountData accountData) {
            mLogin = accountData.getLogin();
            mDomain = accountData.getRegistrationDomain();
            mSex = getSex(accountData);
            mPassword = accountData.getPassword();
        }

        /**
         * Sex is optional: a null value leaves the sex field null.
         */
        private String getSex(AccountData accountData) {
            AccountData.Sex sex = accountData.getSex();
            return sex != null ? sex.getStringValue() : null;
        }
    }
}
