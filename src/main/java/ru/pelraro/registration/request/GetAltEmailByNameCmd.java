/*
 * Asks the registration host whether an account exists for the user's data and which alternative
 * addresses it offers, and turns the reply into a Result. Params supplies the request values: the
 * name and birthday data from its superclass, an optional auth token and the phone path segment.
 * GetAltEmailDelegate reads the reply status and, on a bad request, turns the body's per-field
 * errors into ErrorValue entries through checkValues. On success onPostExecuteRequest unpacks the
 * nested JSON and pairs it with the domain taken from the params, not from the server.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.library.resources.StringResources;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkResponseProcessor;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.mailbox.cmd.server.ResponseHandlingCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.cmd.server.ServerPaths;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorStatus;
import ru.pelraro.registration.ui.ErrorValue;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@ServerPaths(value = {"api", "v1", "user", "exists", "{phone}"})
@LogConfig(logLevel = Level.V, logTag = "GetAltEmailByNameCmd")
public class GetAltEmailByNameCmd<P extends GetAltEmailByNameCmd.Params>
        extends BaseRegRequest<P, GetAltEmailByNameCmd.Result> {

    private static final Log LOG = Log.getLog(GetAltEmailByNameCmd.class);

    public GetAltEmailByNameCmd(Context context, P params) {
        super(context, params, new PreferenceHostProvider(context, "registration", StringResources.reg_host_pref_key, StringResources.reg_default_host));
    }

    @Override
    protected NetworkResponseProcessor getResponseProcessor(Response response, ServerCommandBase.Type type, Delegate delegate) {
        // This anonymous subclass overrides nothing, so processing behaves exactly as in
        // ResponseHandlingCommand with the given delegate.
        return new ResponseHandlingCommand(response, delegate) {
        };
    }

    @Override
    protected Delegate getCustomDelegate() {
        return new GetAltEmailDelegate();
    }

    @NonNull
    @Override
    protected Result onPostExecuteRequest(Response response) throws PostExecuteException {
        // The root object holds an email and a body whose value is itself a JSON string, so body
        // is parsed a second time. A missing body, email or alternatives throws, whereas a missing
        // exists flag reads as false. For example, a body of
        // {"exists":true,"alternatives":["b","c"]} gives exists true and alternatives [b, c].
        try {
            JSONObject bodyRoot = new JSONObject(response.getText());
            String body = bodyRoot.getString("body");
            String email = bodyRoot.getString("email");
            JSONObject jsonObject = new JSONObject(body);
            List<String> alts = new ArrayList<>();
            JSONArray alternatives = jsonObject.getJSONArray("alternatives");
            for (int i = 0; i < alternatives.length(); i++) {
                alts.add(alternatives.getString(i));
            }
            boolean emailExist = jsonObject.optBoolean("exists");
            return new Result(emailExist, email, getParams().getDomain(), alts);
        } catch (JSONException e) {
            LOG.e("Error parsing response " + e);
            throw new PostExecuteException(e);
        }
    }

    // Adds one ErrorValue per object-valued field whose error is exactly "required" or "invalid";
    // invalid entries get INVALID_END's message appended to the key. Other codes and non-object
    // values are skipped. A field object without an error string throws, and the order of the list
    // follows the JSONObject key iteration.
    protected List<ErrorValue> checkValues(String body) throws JSONException {
        List<ErrorValue> errors = new ArrayList<>();
        JSONObject complexException = new JSONObject(body);
        Iterator<?> keys = complexException.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (complexException.get(key) instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) complexException.get(key);
                if (jsonObject.getString("error").equals("required")) {
                    errors.add(new ErrorValue(ErrorStatus.REQUIRED, key));
                } else if (jsonObject.getString("error").equals("invalid")) {
                    errors.add(new ErrorValue(ErrorStatus.INVALID, key + ErrorStatus.INVALID_END.getErrorMsg()));
                }
            }
        }
        return errors;
    }

    public class GetAltEmailDelegate extends BaseRegDelegate {
        @Override
        protected String getResponseStatusImpl(String response) {
            // A reply that is not JSON, or that has no status string, yields "-1" instead of
            // throwing; the stack trace is printed rather than logged through LOG.
            String status;
            try {
                JSONObject complexException = new JSONObject(response);
                status = complexException.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
                status = "-1";
            }
            return status;
        }

        @Override
        protected CommandStatus<?> onBadRequest(JSONObject response) {
            // Field errors sit inside the body string and become BAD_REQUEST carrying the list. A
            // missing or malformed body downgrades the result to ERROR with no details.
            try {
                String response1 = response.getString("body");
                return new CommandStatus.BAD_REQUEST<>(checkValues(response1));
            } catch (JSONException e) {
                return new CommandStatus.ERROR<>();
            }
        }

        @Override
        protected CommandStatus<?> onFolderAccessDenied() {
            return new CommandStatus.ERROR<>();
        }
    }


    public static class Result {

        private final boolean isEmailExist;
        private final String mEmail;
        private final String mDomain;
        private final List<String> mAlternatives;

        public Result(boolean isEmailExist, String email, String domain, List<String> alternatives) {
            this.isEmailExist = isEmailExist;
            mEmail = email;
            mDomain = domain;
            mAlternatives = alternatives;
        }

        public List<String> getAlternatives() {
            return mAlternatives;
        }

        public String getEmail() {
            return mEmail;
        }

        public String getDomain() {
            return mDomain;
        }

        public boolean isEmailExist() {
            return isEmailExist;
        }
    }

    public static class Params extends NameBirthdayParams {
        static final String PARAM_NAME_AUTH_TOKEN = "auth_token";
        @Param(method = HttpMethod.URL, name = URL_SEGMENT_PHONE)
        private String mPhonePath = "";
        @Param(method = HttpMethod.POST, name = PARAM_NAME_AUTH_TOKEN)
        private final String mAuthToken;
        private final String mDomain;
        static final String URL_SEGMENT_PHONE = "phone";

        public Params(AccountData data, String authToken) {
            super(data);
            mAuthToken = authToken;
            if (mAuthToken != null) {
                mPhonePath = URL_SEGMENT_PHONE;
            }
            mDomain = data.getRegistrationDomain();
        }

        public String getDomain() {
            return mDomain;
        }
    }

}
