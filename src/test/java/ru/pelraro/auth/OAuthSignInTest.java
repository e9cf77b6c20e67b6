package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import ru.pelraro.OAuthConfig;
import ru.pelraro.auth.request.OAuthCodeRequestBase;
import ru.pelraro.mailbox.cmd.server.CommandCallback;
import ru.pelraro.stub.server.MailServer;

/**
 * Signing in through an outside provider's OAuth: without a code the login screen is opened on
 * the provider's flow; the code the provider's page gave is exchanged on the sign-in host for the
 * account's tokens and the account is added as that provider's kind; a code the server does not
 * know is refused. The external O2 sign-in asks the "goauth" host for the code itself.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthSignInTest {

    private static MailServer server;
    private Context context;
    private Authenticator.AuthenticatorConfig config;

    @BeforeClass
    public static void startServer() throws Exception {
        server = MailServer.start();
        server.addAccount("ivan@yandex.test", "secret");
        server.addAccount("anna@yahoo.test", "secret");
        server.addAccount("petr@outlook.test", "secret");
        server.addAccount("olga@gmail.test", "secret");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server.pointApp(context);
        config = new Authenticator.AuthenticatorConfig();
    }

    @After
    public void tearDown() throws Exception {
        // the app's own configuration load, started with it, ends within this test: its callback
        // would otherwise reach into the next test's app
        ru.pelraro.config.ConfigurationRepository repository = ru.pelraro.config.ConfigurationRepository.from(context);
        com.my.mail.SignedInApp.waitFor(() -> repository.getConfigLoader().isDone());
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** What the provider's OAuth page gives the app for the account (the page is not rebuilt). */
    private static String codeFromProviderPage(String login) throws Exception {
        String refresh = server.mailbox().account(login).refreshToken();
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl()
                + "/cgi-bin/oauth?mob_json=1&refresh_token=" + refresh).openConnection();
        try (InputStream in = connection.getInputStream()) {
            String body = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            return new JSONObject(body).getString("code");
        }
    }

    private static Bundle withCode(String code) {
        Bundle options = new Bundle();
        options.putString("BUNDLE_PARAM_PASSWORD", code);
        return options;
    }

    private String typeOf(String login) {
        return AccountManager.get(context).getUserData(new Account(login, Authenticator.ACCOUNT_TYPE), "type");
    }

    @Test
    public void yandexWithoutCodeOpensTheLoginScreenOnTheProvidersFlow() throws Exception {
        YandexAuthStrategy strategy = new YandexAuthStrategy(config, new CompositeCommand());

        Bundle result = strategy.buildSmsAuthResult(context, new AuthParams("ivan@yandex.test", Authenticator.ACCOUNT_TYPE), new Bundle());

        Intent screen = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals("ru.pelraro.auth.LOGIN", screen.getAction());
        Bundle oauth = screen.getBundleExtra("login_extra_yandex_refresh_token");
        assertEquals("ivan@yandex.test", oauth.getString("oauth2_login_hint"));
        assertEquals(context.getString(com.my.mail.R.string.oauth_client_id), oauth.getString("oauth2_client_id"));
        assertEquals("http://" + server.authority() + "/o/oauth2/token", oauth.getString("oauth2_token_url"));
    }

    @Test
    public void yandexCodeSignsInAYandexAccount() throws Exception {
        YandexAuthStrategy strategy = new YandexAuthStrategy(config, new CompositeCommand());
        String code = codeFromProviderPage("ivan@yandex.test");

        Bundle result = strategy.buildSmsAuthResult(context, new AuthParams("ivan@yandex.test", Authenticator.ACCOUNT_TYPE), withCode(code));

        assertEquals("ivan@yandex.test", result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("YANDEX_OAUTH", typeOf("ivan@yandex.test"));
        assertEquals(server.mailbox().account("ivan@yandex.test").mpopToken(), AccountManager.get(context)
                .peekAuthToken(new Account("ivan@yandex.test", Authenticator.ACCOUNT_TYPE), "ru.pelraro"));
        MailServer.Request sent = server.lastRequest("/o/oauth2/token");
        assertEquals("authorization_code", sent.param("grant_type"));
        assertEquals(code, sent.param("code"));
    }

    @Test
    public void yahooCodeSignsInAYahooAccount() throws Exception {
        YahooAuthStrategy strategy = new YahooAuthStrategy(config, new CompositeCommand());

        Bundle result = strategy.buildSmsAuthResult(context, new AuthParams("anna@yahoo.test", Authenticator.ACCOUNT_TYPE),
                withCode(codeFromProviderPage("anna@yahoo.test")));

        assertEquals("anna@yahoo.test", result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("YAHOO_OAUTH", typeOf("anna@yahoo.test"));
    }

    @Test
    public void oauthCodeSignsInAnOAuthAccountAndAnUnknownCodeIsRefused() throws Exception {
        OAuthLoginProvider strategy = new OAuthLoginProvider(config, new CompositeCommand());
        AuthParams params = new AuthParams("petr@outlook.test", Authenticator.ACCOUNT_TYPE);
        String code = codeFromProviderPage("petr@outlook.test");

        Bundle signedIn = strategy.buildSmsAuthResult(context, params, withCode(code));
        Bundle again = strategy.buildSmsAuthResult(context, params, withCode(code));

        assertEquals("petr@outlook.test", signedIn.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("OAUTH", typeOf("petr@outlook.test"));
        assertEquals(22, again.getInt(AccountManager.KEY_ERROR_CODE));
        assertNull(again.getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void externalO2SignInAsksTheOAuthHostForACodeAndSignsInWithIt() throws Exception {
        Bundle result = new O2Strategy(server.mailbox().account("olga@gmail.test").refreshToken())
                .executeAuth(context, new AuthParams("olga@gmail.test", Authenticator.ACCOUNT_TYPE), new Bundle(), null, o2Params());

        assertEquals("olga@gmail.test", result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("OAUTH", typeOf("olga@gmail.test"));
        assertEquals("test", server.lastRequest("/cgi-bin/oauth").param("o2client"));
    }

    @Test
    public void externalO2SignInWithARefusedRefreshTokenGivesTheOAuthError() throws Exception {
        Bundle result = new O2Strategy("no-such-token")
                .executeAuth(context, new AuthParams("olga@gmail.test", Authenticator.ACCOUNT_TYPE), new Bundle(), null, o2Params());

        assertEquals(22, result.getInt("errorCode"));
        assertEquals(context.getString(com.my.mail.R.string.oauth_auth_error), result.getString("errorMessage"));
        assertFalse(result.containsKey(AccountManager.KEY_ACCOUNT_NAME));
    }

    private AuthParams2 o2Params() {
        return new AuthParams2((login, ctx) -> config.getOAuthConfig(Authenticator.ACCOUNT_TYPE, ctx));
    }

    /** An O2 client (as a provider's strategy would be) holding the provider's refresh token. */
    private static class O2Strategy extends ExternalO2AuthStrategy {

        private final String refreshToken;

        O2Strategy(String refreshToken) {
            super(new CompositeCommand());
            this.refreshToken = refreshToken;
        }

        @Override
        OAuthCodeRequestBase createOAuthRequest(Context context, AuthParams authParams, String termsAgreementVersion,
                                                AuthParams2 authParams2, Bundle intent) {
            OAuthConfig oauth = authParams2.getOauthParamsProvider().getParams(authParams.login, context);
            return new CodeRequest(context, createOAuthCommand(context), new OAuthCodeRequestBase.Params(oauth.getClientId(),
                    oauth.getSecretId(), refreshToken, oauth.getScope(), "test", "oauth"));
        }
    }

    private static class CodeRequest extends OAuthCodeRequestBase<OAuthCodeRequestBase.Params> {

        CodeRequest(Context context, CommandCallback callback, OAuthCodeRequestBase.Params params) {
            super(context, callback, params);
        }
    }
}
