package ru.pelraro;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.CookieFormatter;
import ru.pelraro.mailapp.AddAccountRequest;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.stub.server.MailServer;

/**
 * An account signed in on the stand-in server as the app's sign-in makes it: the server's token
 * answer for the login and password, the account in the AccountManager with the user data and the
 * tokens the sign-in stores, and made the current one through the data manager.
 */
public final class SignedIn {

    private SignedIn() {
    }

    /** Starts the server, points the app at it, signs the account in and makes it current. */
    public static MailServer start(String login, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MailServer server = MailServer.start();
        server.pointApp(app);
        server.addAccount(login, password);
        signIn(server, login, password);
        return server;
    }

    public static void signIn(MailServer server, String login, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject tokens = tokens(server, login, password).getJSONObject("body");
        AccountStore store = Authenticator.getAccountStore(app);
        Account account = new Account(login, Authenticator.ACCOUNT_TYPE);
        if (!new AddAccountRequest(store, account, password)
                .putUserData("type", Authenticator.Type.DEFAULT.toString())
                .putUserData("transport_type", "HTTP")
                .execute()) {
            store.setPassword(account, password);
        }
        String mpop = tokens.getString("mpop");
        store.setAuthToken(account, AccountStore.DEFAULT_TOKEN_TYPE, mpop);
        store.setAuthToken(account, "ru.pelraro.mpop.token", mpop);
        store.setAuthToken(account, CookieFormatter.format("ru.pelraro.mailapp", "ru.pelraro.oauth2.access"),
                tokens.getString("access_token"));
        store.setAuthToken(account, "ru.pelraro.oauth2.refresh", tokens.getString("refresh_token"));
        CommonDataManager dataManager = CommonDataManager.from(app);
        shadowOf(Looper.getMainLooper()).idle();
        dataManager.awaitInitialized();
        shadowOf(Looper.getMainLooper()).idle();
        dataManager.setAccount(new MailboxProfile(login));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject tokens(MailServer server, String login, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/api/v1/auth/token").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("login=" + URLEncoder.encode(login, "UTF-8") + "&password="
                        + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(content);
            }
            return new JSONObject(new String(content.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
