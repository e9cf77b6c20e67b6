package ru.pelraro.auth;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import ru.pelraro.authlib.resources.StringResources;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;

/**
 * Sign-in strategies of the account authenticator, and what their web sign-in pages share.
 */
public abstract class BaseAuthStrategy {

    /**
     * Settings of the web view an OAuth sign-in page opens in: it presents itself with the app's
     * own user agent, as the app's requests to the sign-in host do.
     */
    public static class OAuthWebViewBuilder {

        private final Context mContext;
        @Nullable
        private final Bundle mOptions;

        public OAuthWebViewBuilder(Context context, @Nullable Bundle options) {
            mContext = context;
            mOptions = options;
        }

        /**
         * @return the user agent for the sign-in web view
         */
        public String build() {
            // The sign-in host of the "goauth" API, as ExternalO2AuthStrategy names it: scheme
            // resource first, then host.
            return new PreferenceHostProvider(mContext, "goauth", StringResources.goauthDefaultHost,
                    StringResources.goauthHostPrefKey, mOptions).getUserAgent();
        }
    }
}
