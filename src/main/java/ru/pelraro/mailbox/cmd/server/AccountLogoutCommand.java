package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.Context;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Log;

public class AccountLogoutCommand extends LogoutRequestCommand {

    private static final Log LOG = Log.getLog(AccountLogoutCommand.class);

    public AccountLogoutCommand(Context context,
                                MailboxProfile profile) {
        // The logout token is fetched from the authenticator for the profile's login under the
        // "com.my.mail" account type and the "ru.pelraro" token type; no first param is passed.
        super(context, new Params(null, Authenticator.getInstance(context.getApplicationContext())
                .getToken(new Account(profile.getLogin(), "com.my.mail"),
                        "ru.pelraro")));
    }
}
