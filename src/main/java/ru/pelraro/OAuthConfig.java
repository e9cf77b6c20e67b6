package ru.pelraro;

/**
 * The OAuth 2 settings of one outside mail provider: the app's client id and secret there, the
 * redirect uri the provider sends the code to, its authorization and token endpoints and the scope
 * asked for.
 */
public class OAuthConfig {

    private final String mClientId;
    private final String mSecretId;
    private final String mRedirectUri;
    private final String mAuthUrl;
    private final String mTokenUrl;
    private final String mScope;

    public OAuthConfig(String clientId, String secretId, String redirectUri, String authUrl, String tokenUrl, String scope) {
        mClientId = clientId;
        mSecretId = secretId;
        mRedirectUri = redirectUri;
        mAuthUrl = authUrl;
        mTokenUrl = tokenUrl;
        mScope = scope;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getSecretId() {
        return mSecretId;
    }

    public String getRedirectUri() {
        return mRedirectUri;
    }

    public String getAuthUrl() {
        return mAuthUrl;
    }

    public String getTokenUrl() {
        return mTokenUrl;
    }

    public String getScope() {
        return mScope;
    }
}
