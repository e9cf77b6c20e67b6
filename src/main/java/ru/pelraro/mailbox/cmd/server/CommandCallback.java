package ru.pelraro.mailbox.cmd.server;

import android.net.Uri;

/**
 * Host provider of a network command: where requests go (scheme and host), the user agent, the
 * platform query params and the request signature. P and R are the params and result of the
 * commands it serves, for callers that name them.
 */
public interface CommandCallback<P, R> {

    Uri.Builder getUrlBuilder();

    /**
     * @return the User-Agent header value, or null to send none
     */
    String getUserAgent();

    void getPlatformSpecificParams(Uri.Builder builder);

    void sign(Uri.Builder builder, SignatureSource signatureSource);

    /**
     * Which of the user agent, the default platform params and the signature a provider adds.
     */
    interface ParamsPolicy {

        boolean isUserAgentEnabled();

        boolean isDefaultParamsEnabled();

        boolean isSignatureEnabled();
    }

    /**
     * Gives the value of the md5_signature param for the params of a request.
     */
    interface SignatureSource {

        String getSignature();
    }
}
