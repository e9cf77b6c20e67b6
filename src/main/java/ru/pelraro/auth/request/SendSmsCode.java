package ru.pelraro.auth.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.AuthCommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandCallback;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.ServerPaths;

/**
 * Asks the server to send a sign-in code to a phone, by SMS or by a call. The result tells the
 * code's length, how long to wait before asking again and the phone as the server wrote it;
 * asking again too soon gives ERROR_RATE_LIMIT, a phone the server refuses ERROR with the reason.
 */
@ServerPaths(segments = {"api", "v1", "auth", "sms", "send"})
public class SendSmsCode extends SignInRequest<SendSmsCode.Params, SendSmsCode.SmsCodeInfo> {

    /**
     * The error code of a field the server refused.
     */
    private static final int ERROR_BAD_REQUEST = 400;

    public SendSmsCode(Context context, CommandCallback hostProvider, String phone, boolean voice) {
        super(context, new Params(phone, voice), hostProvider);
    }

    @Override
    protected SmsCodeInfo parseBody(JSONObject body) throws JSONException {
        return new SmsCodeInfo(body.getInt("length"), body.getInt("wait"), body.getString("phone"));
    }

    @Override
    protected CommandStatus<?> onFieldError(String field, JSONObject error) {
        SendSmsError smsError = new SendSmsError(ERROR_BAD_REQUEST, error.optString("error"));
        if ("rate_limit".equals(error.optString("error"))) {
            return new AuthCommandStatus.ERROR_RATE_LIMIT(smsError,
                    new SmsCodeInfo(error.optInt("length"), error.optInt("wait"), error.optString("phone")));
        }
        return new CommandStatus.ERROR<>(smsError);
    }

    public static class Params {

        @Param(method = HttpMethod.POST, name = "phone")
        private final String mPhone;
        @Param(method = HttpMethod.POST, name = "voice")
        private final boolean mVoice;

        public Params(String phone, boolean voice) {
            mPhone = phone;
            mVoice = voice;
        }
    }

    /**
     * The code on its way: its length, the seconds to wait before another, the phone it goes to.
     */
    public static class SmsCodeInfo {

        private final int mSize;
        private final int mWait;
        private final String mNormalizedPhone;

        public SmsCodeInfo(int size, int wait, String normalizedPhone) {
            mSize = size;
            mWait = wait;
            mNormalizedPhone = normalizedPhone;
        }

        public int getSize() {
            return mSize;
        }

        public int getWait() {
            return mWait;
        }

        public String getNormalizedPhone() {
            return mNormalizedPhone;
        }
    }

    /**
     * Why no code was sent.
     */
    public static class SendSmsError {

        private final int mErrorCode;
        private final String mErrorString;

        public SendSmsError(int errorCode, String errorString) {
            mErrorCode = errorCode;
            mErrorString = errorString;
        }

        public int getErrorCode() {
            return mErrorCode;
        }

        public String getErrorString() {
            return mErrorString;
        }
    }
}
