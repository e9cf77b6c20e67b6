/*
 * Session setter that applies the session only to connections; applySession on a Uri.Builder does
 * nothing. The cookie is read once, added to the connection together with the auth param, and then
 * saved.
 */
package ru.pelraro.mailbox.cmd.server;

import android.net.Uri;

import java.net.URLConnection;

class SessionCookieCommand extends AuthCommand {

    public SessionCookieCommand(CommandDelegateBase delegate) {
        super(delegate);
    }

    @Override
    public void applySession(Uri.Builder builder) throws NetworkCommand.BadSessionException {
    }

    @Override
    public void applySession(URLConnection urlConnection) throws NetworkCommand.BadSessionException {
        String cookie = getCookie();
        addCookie(urlConnection, cookie, getAuthParam());
        // The value saved is the same cookie that was just sent, because it is read once and used
        // for both steps.
        saveCookie(cookie);
    }
}
