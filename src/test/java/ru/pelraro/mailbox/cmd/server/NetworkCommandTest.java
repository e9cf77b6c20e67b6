/*
 * Runs two small command classes through CommandDelegateBase against a MailServer started for each
 * test, then checks both the request the server recorded and the CommandStatus that onExecute
 * returns. Each command's ProtocolAnnotation names TestApis, which builds a Factory from the
 * protocol name. "MPOP" selects the token-parameter session setter, DefaultDelegate and
 * MpopResponseProcessor. Any other name selects the session-cookie setter, DefaultCallback and
 * LegacyResponseProcessor. setUp registers the SessionTracker, points the app at the server and
 * creates the account, and each test then stores a token for LOGIN in AccountManager with signIn
 * before it executes a command.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.annotation.NonNull;

import com.my.mail.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.mailbox.arbiter.RequestArbiterLocatorTest;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.util.analytics.SessionTracker;
import ru.pelraro.util.analytics.SessionTrackerImpl;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Requests of the two API types against the stand-in server: the URL, params and session the
 * command sends, and the status each kind of reply becomes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RequestArbiterLocatorTest.LocatorApplication.class)
public class NetworkCommandTest {

    /**
     * This one value is the server account, the AccountManager account name and what both commands
     * return from getLogin, so all three must agree.
     */
    private static final String LOGIN = "user@inbox.test";
    /**
     * This token type is used both when signIn stores the token and as the ApiInterface's token
     * type, so the stored token is read under the same key.
     */
    private static final String MPOP_TOKEN_TYPE = "ru.pelraro.mpop.token";

    private MailServer server;
    private Context context;
    private String token;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The SessionTracker is registered on the application's Locator before any command is
        // built.
        Locator.from(context).register(SessionTracker.class, new SessionTrackerImpl(context));
        server = MailServer.start();
        server.pointApp(context);
        // The server's access token for the account is kept for tests that sign in with a valid
        // token.
        token = server.addAccount(LOGIN, "secret").accessToken();
    }

    @After
    public void tearDown() {
        // Stopping the server after each test means the next setUp starts one with no accounts or
        // recorded requests.
        server.stop();
    }

    /**
     * Adds the LOGIN account and stores accountToken as its auth token. A wrong string gives a
     * token the server rejects, and null leaves no usable token, which
     * accountWithoutTokenSendsNothing relies on.
     */
    private void signIn(String accountToken) {
        Account account = new Account(LOGIN, "com.my.mail");
        AccountManager accountManager = AccountManager.get(context);
        accountManager.addAccountExplicitly(account, "secret", null);
        accountManager.setAuthToken(account, MPOP_TOKEN_TYPE, accountToken);
    }

    @Test
    public void newApiRequestCarriesPathParamsAndTokenAndGivesTheBody() throws Exception {
        signIn(token);

        // onExecute returns the status directly, so the request has finished before the asserts
        // run.
        CommandStatus<?> status = new ThreadsStatus(context, 0).onExecute(null);

        // Passing String.valueOf(status) as the message shows the actual status when the type
        // check fails.
        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        // The data is the whole reply as parsed by onPostExecuteRequest, so the folder list sits
        // under "body".
        JSONObject envelope = (JSONObject) status.getData();
        // Only a lower bound on the folder count is required, not an exact number.
        assertTrue(envelope.getJSONObject("body").getJSONArray("folders").length() >= 5);
        // The path is the UrlPath segments of ThreadsStatus joined with slashes.
        MailServer.Request request = server.lastRequest("/api/v1/m/threads/status");
        // The value comes from the @Param field of Params, so the long 0 is sent as "0".
        assertEquals("0", request.param("folder"));
        assertEquals(token, request.param("token"));
        assertEquals("android", request.param("mp"));
        // Only the signature's form is checked (32 lowercase hex digits), not its value.
        assertTrue(request.param("md5_signature").matches("[0-9a-f]{32}"));
    }

    @Test
    public void badTokenOnNewApiIsNoAuth() {
        signIn("not-a-token");

        // On the new API the server's refusal of an unknown token must become NO_AUTH.
        assertTrue(new ThreadsStatus(context, 0).onExecute(null) instanceof CommandStatus.NO_AUTH);
    }

    @Test
    public void badSessionCookieOnLegacyApiIsNoAuth() {
        signIn("not-a-token");

        // On the legacy path the same bad token must map to the same NO_AUTH status.
        assertTrue(new CheckNew(context).onExecute(null) instanceof CommandStatus.NO_AUTH);
    }

    @Test
    public void errorStatusFromServerReachesTheErrorPath() {
        signIn(token);

        // Folder 12345 makes the server answer with an error status, which must surface as
        // ERROR_WITH_STATUS_CODE and not as OK.
        CommandStatus<?> status = new ThreadsStatus(context, 12345).onExecute(null);

        assertTrue(String.valueOf(status), status instanceof CommandStatus.ERROR_WITH_STATUS_CODE);
    }

    @Test
    public void anyDelegateOfTheMailCommandsReadsLegacyStatusArrays() {
        signIn(token);

        // DefaultDelegate is an inner class of the command, so new DefaultDelegate() here binds to
        // this anonymous CheckNew. It takes the place of the DefaultCallback that Factory would
        // give a legacy command.
        CommandStatus<?> status = new CheckNew(context) {
            @Override
            protected ResponseDelegate getCustomDelegate() {
                return new DefaultDelegate();
            }
        }.onExecute(null);

        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
    }

    @Test
    public void accountWithoutTokenSendsNothing() {
        signIn(null);

        // Without a token the command must stop with BAD_SESSION.
        assertTrue(new ThreadsStatus(context, 0).onExecute(null) instanceof CommandStatus.BAD_SESSION);
        // A null here proves no request reached the server.
        assertNull(server.lastRequest("/api/v1/m/threads/status"));
    }

    /**
     * The folder status of the new API, with the MPOP token in the URL.
     */
    @UrlPath(segments = {"api", "v1", "m", "threads", "status"})
    @ProtocolAnnotation(protocol = MPOP, factory = TestApis.class)
    static class ThreadsStatus extends CommandDelegateBase<ThreadsStatus.Params, JSONObject> {

        ThreadsStatus(Context context, long folder) {
            // The folder is wrapped in Params, whose annotated field becomes the "folder" query
            // parameter.
            super(context, new Params(folder));
        }

        @Override
        public String getLogin() {
            return LOGIN;
        }

        @NonNull
        @Override
        protected JSONObject onPostExecuteRequest(Response response) throws PostExecuteException {
            try {
                // A reply that is not JSON becomes a PostExecuteException rather than escaping as
                // a JSONException.
                return new JSONObject(response.getText());
            } catch (org.json.JSONException e) {
                throw new PostExecuteException(e);
            }
        }

        static class Params {
            /**
             * The field is private and final and is read only through its annotation, whose name
             * gives the query key.
             */
            @Param(name = "folder")
            private final long mFolder;

            Params(long folder) {
                mFolder = folder;
            }
        }
    }

    /**
     * The legacy folder list, with the MPOP token as the session cookie.
     */
    @UrlPath(segments = {"cgi-bin", "checknew"})
    @ProtocolAnnotation(protocol = LEGACY, factory = TestApis.class)
    static class CheckNew extends CommandDelegateBase<Object, String> {

        CheckNew(Context context) {
            // CheckNew sends no parameters, so a bare Object serves as its params.
            super(context, new Object());
        }

        @Override
        public String getLogin() {
            return LOGIN;
        }

        @NonNull
        @Override
        protected String onPostExecuteRequest(Response response) {
            // The raw text is returned without parsing, so any text body counts as data.
            return response.getText();
        }
    }

    /**
     * These are the protocol names TestApis receives: only MPOP selects the new API, and any other
     * name, LEGACY included, selects the legacy one.
     */
    static final String MPOP = "MPOP";
    static final String LEGACY = "LEGACY";

    /**
     * The new API (token param, status envelope) and the legacy API (session cookie, status
     * array), both with the MPOP token, as the app's API factories pair them.
     */
    public static class TestApis implements ProtocolAnnotation.ApiInterfaceCreator {

        @Override
        public ProtocolAnnotation.ApiInterface createApiInterface(final String name) {
            return new ProtocolAnnotation.ApiInterface() {
                @Override
                public String getTokenType() {
                    return MPOP_TOKEN_TYPE;
                }

                @Override
                public ProtocolAnnotation.ApiFactory getApiFactory() {
                    // A new Factory is built on each call. MPOP.equals(name) also copes with a
                    // null name, treating it as legacy.
                    return new Factory(MPOP.equals(name));
                }
            };
        }
    }

    /**
     * Every method but createAuthCommand is a two-way switch on mNewApi.
     */
    private static class Factory implements ProtocolAnnotation.ApiFactory<CommandDelegateBase<?, ?>> {

        private final boolean mNewApi;

        Factory(boolean newApi) {
            mNewApi = newApi;
        }

        @Override
        public Command<?, CommandStatus<?>> createAuthCommand(Context context, String login) {
            // Both APIs get the same auth command, built from the login and the MPOP token type.
            return new CommandContext(context, new CommandContext.Params(login, MPOP_TOKEN_TYPE));
        }

        @Override
        public CommandCallback createHostProvider(Context context) {
            // The two host providers differ only in their settings key and in the scheme and host
            // string resources.
            return mNewApi
                    ? new ApiCommandCallback(context, "new_mail_api", R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host)
                    : new ApiCommandCallback(context, "mail_api", R.string.mail_api_defualt_scheme, R.string.mail_api_default_host);
        }

        @Override
        public ProtocolAnnotation.SessionSetter createSessionSetter(CommandDelegateBase<?, ?> command) {
            return mNewApi ? new TokenAuthCommand(command) : new MpopSessionCommand(command);
        }

        @Override
        public NetworkCommand.ResponseDelegate createResponseDelegate(CommandDelegateBase<?, ?> command) {
            // Both delegates are inner classes of the given command, hence the command.new form.
            return mNewApi ? command.new DefaultDelegate() : command.new DefaultCallback();
        }

        @Override
        public NetworkResponseProcessor createResponseProcessor(NetworkCommand.Response response, NetworkCommand.ResponseDelegate delegate) {
            // The processor is paired with the delegate chosen above, unless the command overrides
            // it as in anyDelegateOfTheMailCommandsReadsLegacyStatusArrays.
            return mNewApi ? new MpopResponseProcessor(response, delegate) : new LegacyResponseProcessor(response, delegate);
        }
    }
}
