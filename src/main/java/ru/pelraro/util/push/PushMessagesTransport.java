package ru.pelraro.util.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Map;

import javax.annotation.Nullable;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The channel new-mail pushes arrive through: the device's registration token at the push
 * service, and the token it replaced, which the mail server still has to be told to forget.
 */
@LogConfig(logLevel = Level.D, logTag = "PushMessagesTransport")
public class PushMessagesTransport {

    private static final Log LOG = Log.getLog(PushMessagesTransport.class);
    private static final String PREFS_NAME = "push_transport";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_EXPIRED_TOKEN = "expired_token";
    private static final String TYPE_NEW_MAIL = "new_mail";

    private final Context mContext;

    public PushMessagesTransport(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The current registration token, or null while the push service has given none.
     */
    @Nullable
    public String getToken() {
        return getPreferences().getString(KEY_TOKEN, null);
    }

    /**
     * The token the current one replaced, or null when the token never changed.
     */
    @Nullable
    public String getExpiredToken() {
        return getPreferences().getString(KEY_EXPIRED_TOKEN, null);
    }

    /**
     * Asks the push service for the token; a new token replaces the stored one, which becomes the
     * expired token. Returns whether the token changed.
     */
    public boolean refreshToken() {
        return onNewToken(FirebaseInstanceId.getInstance().getToken());
    }

    /**
     * The push service issued a token (on its callback, or asked for it): a new token replaces
     * the stored one, which becomes the expired token. Returns whether the token changed.
     */
    public boolean onNewToken(@Nullable String token) {
        String current = getToken();
        if (TextUtils.isEmpty(token) || token.equals(current)) {
            return false;
        }
        LOG.d("push token changed");
        getPreferences().edit()
                .putString(KEY_EXPIRED_TOKEN, current)
                .putString(KEY_TOKEN, token)
                .apply();
        return true;
    }

    /**
     * Stops taking pushes on this device: the token is dropped and kept as the expired one, so the
     * mail server can still be told to forget it.
     */
    public void unregister() {
        String current = getToken();
        if (current != null) {
            getPreferences().edit()
                    .putString(KEY_EXPIRED_TOKEN, current)
                    .remove(KEY_TOKEN)
                    .apply();
        }
    }

    /**
     * The new-mail push a message's data carries: type "new_mail" with the account, message id,
     * folder id, thread id, sender, subject and time (epoch millis) of the letter; null for a
     * message of another type or without account or message id.
     */
    @Nullable
    public static NewMailPush readNewMail(Map<String, String> data) {
        String account = data.get("account");
        String messageId = data.get("message_id");
        if (!TYPE_NEW_MAIL.equals(data.get("type")) || TextUtils.isEmpty(account) || TextUtils.isEmpty(messageId)) {
            return null;
        }
        return new NewMailPush(account, messageId, parseLong(data.get("folder_id"), 0L), data.get("thread_id"),
                data.get("sender"), data.get("subject"), parseLong(data.get("timestamp"), System.currentTimeMillis()));
    }

    private static long parseLong(@Nullable String value, long fallback) {
        try {
            return value == null ? fallback : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
