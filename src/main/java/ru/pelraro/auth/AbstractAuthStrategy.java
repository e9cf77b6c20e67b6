package ru.pelraro.auth;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import ru.pelraro.mailbox.cmd.Command;

/**
 * A sign-in through an outside provider's OAuth page: without the code that page gives, the
 * answer is the login screen set up for the provider's flow; with it ("BUNDLE_PARAM_PASSWORD"),
 * the code is exchanged for the account's tokens by the strategy's request.
 */
abstract class AbstractAuthStrategy extends BaseAuthStrategy {

    protected AbstractAuthStrategy(Authenticator.AuthenticatorConfig config, CompositeCommand resultHandler) {
        super(config, resultHandler);
    }

    /**
     * @param password the code the provider's page gave
     */
    protected abstract Command<?, ?> createCommand(AuthParams authParams, Context context, String password, Bundle options);

    /**
     * The AccountManager result that opens the login screen on the provider's OAuth page.
     */
    @NonNull
    public abstract Bundle buildLoginIntentBundle(Context context, AuthParams authParams);

    @Override
    public Bundle buildSmsAuthResult(Context context, AuthParams authParams, Bundle options) throws NetworkErrorException {
        String code = options == null ? null : options.getString("BUNDLE_PARAM_PASSWORD");
        if (TextUtils.isEmpty(code)) {
            return buildLoginIntentBundle(context, authParams);
        }
        Command<?, ?> command = createCommand(authParams, context, code, options);
        AuthCommandFactory.execute(command, options);
        return runCommand(context, authParams, code, command);
    }
}
