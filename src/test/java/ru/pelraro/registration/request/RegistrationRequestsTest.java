/*
 * Runs the registration commands directly against the stub MailServer, with no UI involved. Each
 * test builds a command from the application context and an AccountData form for DOMAIN, runs it
 * through NOW and blocks on get() to obtain its CommandStatus. It then checks the status subtype
 * and its data: suggestion results, an auth result, or a list of ErrorValue. setUp registers a
 * SessionTracker in the application's Locator and points the app at a freshly started server
 * before each test. The last test calls checkValues on a hand-written JSON reply and sends nothing
 * to the server.
 */
package ru.pelraro.registration.request;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import ru.pelraro.auth.request.AuthorizeRequestCommand;
import ru.pelraro.mailbox.arbiter.RequestArbiterLocatorTest;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandGroupExecutor;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorStatus;
import ru.pelraro.registration.ui.ErrorValue;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.util.analytics.SessionTracker;
import ru.pelraro.util.analytics.SessionTrackerImpl;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Registering a mailbox against the stand-in registration host: free addresses offered from the
 * name, a taken address found, the sign-up by phone, and the field errors the form shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RequestArbiterLocatorTest.LocatorApplication.class)
public class RegistrationRequestsTest {

    /**
     * Set as the registration domain of every form, and expected back in the results and in the
     * addresses the server holds.
     */
    private static final String DOMAIN = "mail.invalid";

    /**
     * Returns a new CommandGroupExecutor for group execution and also for every single-command
     * type, so each command in these tests goes through the same kind of executor.
     */
    private static final CommandContext NOW = new CommandContext() {
        @Override
        public CommandExecutor getCommandGroupExecutor() {
            return new CommandGroupExecutor();
        }

        @Override
        public CommandExecutor getSingleCommandExecutor(String type) {
            return new CommandGroupExecutor();
        }
    };

    private MailServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The tracker is registered in the application's Locator before any command is built.
        Locator.from(context).register(SessionTracker.class, new SessionTrackerImpl(context));
        server = MailServer.start();
        // Points the application context at the stub server, so the commands send their requests
        // to it.
        server.pointApp(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fills first name, last name and login; the suggestion tests pass a null login because only
     * the name is given.
     */
    private static AccountData form(String first, String last, String login) {
        AccountData data = new AccountData();
        data.setFirstName(first);
        data.setLastName(last);
        data.setLogin(login);
        data.setRegistrationDomain(DOMAIN);
        return data;
    }

    @Test
    public void freeAddressesAreOfferedFromTheName() throws Exception {
        CommandStatus<?> status = new GetAltEmailByNameCmd<>(context,
                new GetAltEmailByNameCmd.Params(form("Ivan", "Petrov", null), null)).execute(NOW).get();

        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        GetAltEmailByNameCmd.Result result = (GetAltEmailByNameCmd.Result) status.getData();
        // The first suggestion is built from the name: "Ivan" and "Petrov" give an address
        // starting "ivan.petrov@".
        assertTrue(result.getAlternatives().get(0), result.getAlternatives().get(0).startsWith("ivan.petrov@"));
        // No login was asked for, so the result does not report an existing address.
        assertFalse(result.isEmailExist());
        assertEquals(DOMAIN, result.getDomain());
    }

    @Test
    public void aTakenAddressIsReportedWithOthersThatAreFree() throws Exception {
        // Creates the mailbox first, so the address that the form asks for is already taken.
        server.mailbox().addAccount("ivan.petrov@" + DOMAIN, "secret1");

        CommandStatus<?> status = new CheckEmailCmd<>(context,
                new CheckEmailCmd.Params(form("Ivan", "Petrov", "ivan.petrov"))).execute(NOW).get();

        // CheckEmailCmd returns the same Result type as the suggestion command, holding the
        // checked address, whether it exists, and the alternatives.
        GetAltEmailByNameCmd.Result result = (GetAltEmailByNameCmd.Result) status.getData();
        assertTrue(result.isEmailExist());
        assertEquals("ivan.petrov@" + DOMAIN, result.getEmail());
        // The alternatives offered must not include the taken address itself.
        assertFalse(result.getAlternatives().contains("ivan.petrov@" + DOMAIN));
    }

    @Test
    public void signUpByPhoneCreatesTheMailboxWithTheGeneratedPassword() throws Exception {
        AccountData data = form("Anna", "Smirnova", "anna.s");

        // The third argument is the phone token; the asserts below expect it on the signup request
        // as "auth_token".
        CommandStatus<?> status = new RegistrationByPhoneCmd(context, data, "phone-token").execute(NOW).get();

        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        // The command's data is an AuthResult whose password the test never supplied; signing in
        // with it proves the mailbox was created with that password.
        String password = ((AuthorizeRequestCommand.AuthResult) status.getData()).getPassword();
        assertNotNull(server.mailbox().signIn("anna.s@" + DOMAIN, password));
        // lastRequest returns the most recent request the server received on that path, with its
        // parameters.
        assertEquals("phone-token", server.lastRequest("/api/v1/user/signup").param("auth_token"));
        assertEquals("Anna", server.lastRequest("/api/v1/user/signup").param("name.first"));
    }

    @Test
    public void signUpOfATakenAddressGivesTheLoginError() throws Exception {
        server.mailbox().addAccount("anna.s@" + DOMAIN, "secret1");

        CommandStatus<?> status = new RegistrationByPhoneCmd(context, form("Anna", "Smirnova", "anna.s"), "phone-token")
                .execute(NOW).get();

        // A taken address comes back as ERROR, whose data is a list of ErrorValue; the first entry
        // is EXISTS on the key "login".
        assertTrue(String.valueOf(status), status instanceof CommandStatus.ERROR);
        List<?> errors = (List<?>) status.getData();
        ErrorValue error = (ErrorValue) errors.get(0);
        assertEquals(ErrorStatus.EXISTS, error.getStatus());
        assertEquals("login", error.getKey());
    }

    @Test
    public void aMissingNameIsAFieldErrorOfTheSuggestionRequest() throws Exception {
        // An empty first name makes the suggestion request return BAD_REQUEST, with REQUIRED on
        // "name.first".
        CommandStatus<?> status = new GetAltEmailByNameCmd<>(context,
                new GetAltEmailByNameCmd.Params(form("", "Petrov", null), null)).execute(NOW).get();

        assertTrue(String.valueOf(status), status instanceof CommandStatus.BAD_REQUEST);
        ErrorValue error = (ErrorValue) ((List<?>) status.getData()).get(0);
        assertEquals(ErrorStatus.REQUIRED, error.getStatus());
        assertEquals("name.first", error.getKey());
    }

    @Test
    public void fieldErrorsAreListedNamesFirstThenLoginThenPassword() throws Exception {
        // The token is null because checkValues only parses the JSON passed to it and never
        // contacts the server.
        RegistrationByPhoneCmd command = new RegistrationByPhoneCmd(context, form("A", "B", "c"), null);

        // The keys come in the order password, login, name.last, phone, name.first; the expected
        // list is phone, name.first, name.last, login, password. The error strings map as
        // "reached_accounts" to REACHED_ACCOUNTS, "invalid" to INVALID, "required_latin" to
        // REQUIRED, "exists" to EXISTS and "invalid_weak" to WEAK.
        List<ErrorValue> errors = command.checkValues("{"
                + "\"password\":{\"error\":\"invalid_weak\"},"
                + "\"login\":{\"error\":\"exists\"},"
                + "\"name.last\":{\"error\":\"required_latin\"},"
                + "\"phones[0].phone\":{\"error\":\"reached_accounts\"},"
                + "\"name.first\":{\"error\":\"invalid\"}}");

        assertEquals(5, errors.size());
        assertEquals("phones[0].phone", errors.get(0).getKey());
        assertEquals(ErrorStatus.REACHED_ACCOUNTS, errors.get(0).getStatus());
        assertEquals(ErrorStatus.INVALID, errors.get(1).getStatus());
        assertEquals("name.last", errors.get(2).getKey());
        assertEquals(ErrorStatus.REQUIRED, errors.get(2).getStatus());
        assertEquals(ErrorStatus.EXISTS, errors.get(3).getStatus());
        assertEquals(ErrorStatus.WEAK, errors.get(4).getStatus());
    }
}
