package ru.pelraro.stub.server;

import android.net.Uri;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Stands in for an outside provider's OAuth sign-in page (Google, Outlook, Yahoo, Yandex), which
 * the app opens in a web view at the authorization address its strategy built: the user who
 * signs in there is sent back to the app's redirect address with a code. The code is the one the
 * mail service issues for the user's mailbox (cgi-bin/oauth for the mailbox's refresh token), so
 * the app can exchange it at o/oauth2/token; a login the service does not hold, or a request that
 * is no authorization-code request, is sent back with an error instead.
 */
public final class OAuthProvider {

    private final MailServer server;

    public OAuthProvider(MailServer server) {
        this.server = server;
    }

    /** Where the page sends the browser once the user with the login signed in and agreed. */
    public String signIn(String authorizationUrl, String login) throws Exception {
        Uri request = Uri.parse(authorizationUrl);
        String redirect = request.getQueryParameter("redirect_uri");
        if (redirect == null || redirect.isEmpty()) {
            throw new IllegalArgumentException("no redirect_uri in " + authorizationUrl);
        }
        Uri.Builder back = Uri.parse(redirect).buildUpon();
        String clientId = request.getQueryParameter("client_id");
        Mailbox.Account account = server.mailbox().account(login);
        if (!"code".equals(request.getQueryParameter("response_type")) || clientId == null || clientId.isEmpty()) {
            back.appendQueryParameter("error", "invalid_request");
        } else if (account == null) {
            back.appendQueryParameter("error", "access_denied");
        } else {
            back.appendQueryParameter("code", codeFor(account));
        }
        if (request.getQueryParameter("state") != null) {
            back.appendQueryParameter("state", request.getQueryParameter("state"));
        }
        return back.build().toString();
    }

    private String codeFor(Mailbox.Account account) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/cgi-bin/oauth?mob_json=1&refresh_token="
                + URLEncoder.encode(account.refreshToken(), "UTF-8")).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next()).getString("code");
        } finally {
            connection.disconnect();
        }
    }
}
