package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.OAuthConfig;
import ru.pelraro.mailbox.cmd.server.CommandCallback;

/**
 * The code exchange of a Yahoo account's OAuth sign-in ({@link OAuthRequest} with Yahoo's client
 * settings).
 */
public class YahooAuthRequest extends OAuthRequest {

    public YahooAuthRequest(Context context, CommandCallback hostProvider, String code, OAuthConfig config) {
        super(context, hostProvider, code, config);
    }
}
