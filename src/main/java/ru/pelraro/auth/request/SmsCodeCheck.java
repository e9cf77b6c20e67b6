package ru.pelraro.auth.request;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.AuthCommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandCallback;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.ServerPaths;

/**
 * Checks the sign-in code sent to a phone. The result is the mail accounts of that phone and the
 * phone token that signs in to one of them; a wrong code gives ERROR_INVALID_LOGIN.
 */
@ServerPaths(segments = {"api", "v1", "auth", "sms", "check"})
public class SmsCodeCheck extends SignInRequest<SmsCodeCheck.Params, SmsCodeCheck.Data> {

    public SmsCodeCheck(Context context, CommandCallback hostProvider, String phone, String code) {
        super(context, new Params(phone, code), hostProvider);
    }

    @Override
    protected Data parseBody(JSONObject body) throws JSONException {
        JSONArray emails = body.getJSONArray("emails");
        List<String> list = new ArrayList<>();
        for (int i = 0; i < emails.length(); i++) {
            list.add(emails.getString(i));
        }
        return new Data(list, body.getString("token"));
    }

    @Override
    protected CommandStatus<?> onFieldError(String field, JSONObject error) {
        return new AuthCommandStatus.ERROR_INVALID_LOGIN<>(field);
    }

    public static class Params {

        @Param(method = HttpMethod.POST, name = "phone")
        private final String mPhone;
        @Param(method = HttpMethod.POST, name = "code")
        private final String mCode;

        public Params(String phone, String code) {
            mPhone = phone;
            mCode = code;
        }
    }

    /**
     * The accounts of the phone (a list the caller may narrow down) and the phone token.
     */
    public static class Data {

        private final List<String> mEmails;
        private final String mToken;

        public Data(List<String> emails, String token) {
            mEmails = emails;
            mToken = token;
        }

        public List<String> getEmails() {
            return mEmails;
        }

        public String getToken() {
            return mToken;
        }
    }
}
