package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.OAuthConfig;
import ru.pelraro.mailbox.cmd.server.CommandCallback;

/**
 * Signs in on the OAuth web server at the given address with a code the provider's sign-in host
 * gave: the exchange of {@link OAuthRequest}, sent to that server.
 */
public class OAuthLoginCode extends OAuthRequest {

    public OAuthLoginCode(Context context, String urlToWebServer, OAuthConfig oauthParams, String code) {
        super(context, new WebServer(urlToWebServer), code, oauthParams);
    }

    /**
     * Requests go to the web server's address as it is, with no platform params or signature.
     */
    private static class WebServer implements CommandCallback {

        private final String mUrl;

        WebServer(String url) {
            mUrl = url;
        }

        @Override
        public Uri.Builder getUrlBuilder() {
            return Uri.parse(mUrl).buildUpon();
        }

        @Override
        public String getUserAgent() {
            return null;
        }

        @Override
        public void getPlatformSpecificParams(Uri.Builder builder) {
        }

        @Override
        public void sign(Uri.Builder builder, SignatureSource signatureSource) {
        }
    }
}
