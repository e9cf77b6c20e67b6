/*
 * Fetches the account's profile and maps the reply's "body" object into an immutable UserData.
 * parseStatus hands that object to the UserData constructor. A JSONException, whether from a
 * missing "body" or a missing required field, becomes a PostExecuteException, so a partial profile
 * is never returned.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the account's profile from the server (the "body" of api/v1/user).
 */
@UrlPath(segments = {"api", "v1", "user"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "RefreshUserDataCmd", logLevel = Level.D)
public class RefreshUserDataCmd extends BaseServerCommand<ServerCommandEmailParams, RefreshUserDataCmd.UserData> {

    public RefreshUserDataCmd(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected UserData parseStatus(JSONObject response) throws PostExecuteException {
        try {
            // Only the "body" object is passed on; "status" and anything else at the top level are
            // not read here.
            return new UserData(response.getJSONObject("body"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    /**
     * The profile: ids, names, avatar link, birthday, gender, city, country, the hash of the
     * verified phone ("" when there is none) and whether meta-threads are on.
     */
    public static class UserData {

        private final String mUserId;
        private final String mLogin;
        private final String mFirstName;
        private final String mLastName;
        private final String mAvatarUrl;
        private final String mBirthday;
        private final String mGender;
        private final String mCity;
        private final String mCountry;
        private final String mVerifiedPhone;
        private final boolean mMetaThreadsEnabled;

        /**
         * "id" and "email" are required: getString throws JSONException if either key is absent,
         * and that fails the whole parse.
         */
        UserData(JSONObject user) throws JSONException {
            mUserId = user.getString("id");
            mLogin = user.getString("email");
            // The remaining text fields use optString, which gives an empty string for an absent
            // key. A reply holding only id and email still parses, with every other text getter
            // returning "".
            mFirstName = user.optString("first_name");
            mLastName = user.optString("last_name");
            mAvatarUrl = user.optString("avatar");
            mBirthday = user.optString("birthday");
            mGender = user.optString("gender");
            mCity = user.optString("city");
            mCountry = user.optString("country");
            // The phone hash is stored under the name mVerifiedPhone. An empty string means the
            // reply had no "phone_hash" key.
            mVerifiedPhone = user.optString("phone_hash");
            // optBoolean gives false when "metathreads_enabled" is absent, so meta-threads count
            // as off unless the server says otherwise.
            mMetaThreadsEnabled = user.optBoolean("metathreads_enabled");
        }

        public String getUserId() {
            return mUserId;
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

        public String getAvatarUrl() {
            return mAvatarUrl;
        }

        public String getBirthday() {
            return mBirthday;
        }

        public String getGender() {
            return mGender;
        }

        public String getCity() {
            return mCity;
        }

        public String getCountry() {
            return mCountry;
        }

        public String getVerifiedPhone() {
            return mVerifiedPhone;
        }

        public boolean isMetaThreadsEnabled() {
            return mMetaThreadsEnabled;
        }
    }
}
