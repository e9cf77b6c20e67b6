/*
 * Follows ad links through a MailServer that the app is pointed at before each test, with no
 * account signed in. The first test chains two ad links so that the first redirects to the second
 * and the second to the store page. It then runs OpenLinkCommand through a RequestArbiter and
 * expects the final URL as the status data, plus one click event per link. The second test calls
 * TrackAdvertisingUrlCommand directly with a path the server never registered.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mailbox.arbiter.ExecutorFactory;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.OpenLinkCommand;
import ru.pelraro.stub.server.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Following an ad's link: each redirect of the ad server is followed until the store page, and
 * the ad server counts the click.
 */
@RunWith(RobolectricTestRunner.class)
public class AdLinkCommandsTest {

    /**
     * This is the final target of the redirect chain, and the OK status must carry it as its data.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.example.game";

    private MailServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = MailServer.start();
        server.pointApp(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void adLinkLeadsThroughItsRedirectsToTheStorePage() throws Exception {
        // The links are built in reverse: the second must exist first, because its URL is the
        // target of the first.
        String second = server.addAdLink(STORE_PAGE);
        String first = server.addAdLink(second);

        OpenLinkCommand command = new OpenLinkCommand(context, first);
        command.execute(new RequestArbiter(context, new ExecutorFactory())).get(30, TimeUnit.SECONDS);

        CommandStatus<?> status = (CommandStatus<?>) command.getResult();
        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        assertEquals(STORE_PAGE, status.getData());
        // The chain has two links, so the server records two "ad click" events, one per redirect
        // followed.
        assertEquals(2, server.mailbox().events().stream().filter(e -> e.startsWith("ad click")).count());
    }

    @Test
    public void unknownAdIsAnError() {
        CommandStatus<?> status = new TrackAdvertisingUrlCommand<>(context,
                new TrackAdvertisingUrlCommand.Params(null, server.baseUrl() + "/adv/none")).onExecute(null);

        assertTrue(String.valueOf(status), status instanceof CommandStatus.ERROR);
    }
}
