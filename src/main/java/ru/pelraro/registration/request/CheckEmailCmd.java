package ru.pelraro.registration.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.registration.ui.AccountData;

/**
 * Asks the registration host whether the login the user typed is taken, with free alternatives
 * made from the name; the reply is read as {@link GetAltEmailByNameCmd}'s.
 */
public class CheckEmailCmd<P extends CheckEmailCmd.Params> extends GetAltEmailByNameCmd<P> {

    public CheckEmailCmd(Context context, P params) {
        super(context, params);
    }

    public static class Params extends GetAltEmailByNameCmd.Params {

        @Param(method = HttpMethod.POST, name = "login")
        private final String mLogin;
        @Param(method = HttpMethod.POST, name = "domain")
        private final String mRegistrationDomain;

        public Params(AccountData data) {
            this(data, null);
        }

        public Params(AccountData data, String authToken) {
            super(data, authToken);
            mLogin = data.getLogin();
            mRegistrationDomain = data.getRegistrationDomain();
        }
    }
}
