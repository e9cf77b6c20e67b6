package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.OAuthConfig;
import ru.pelraro.mailbox.cmd.server.CommandCallback;

/**
 * The code exchange of a Yandex account's OAuth sign-in ({@link OAuthRequest} with Yandex's client
 * settings).
 */
public class YandexAuthRequest extends OAuthRequest {

    public YandexAuthRequest(Context context, CommandCallback hostProvider, String code, OAuthConfig config) {
        super(context, hostProvider, code, config);
    }
}
