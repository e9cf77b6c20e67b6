package ru.pelraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.stub.server.MailServer;

/**
 * J03: the configuration the app downloads at start (mobile/10457 on the configuration host).
 * The application is created before a test can point it at the stand-in server, so each test
 * points it and then runs the app's configuration set-up step again, as a new start of the app
 * does.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigurationTest {

    private MailApplication app;
    private MailServer server;

    @Before
    public void setUp() throws Exception {
        app = (MailApplication) RuntimeEnvironment.getApplication();
        server = MailServer.start();
        server.pointApp(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the configuration step of the app's start and waits for its download. */
    private Configuration start() throws Exception {
        return StartConfiguration.load(app);
    }

    @Test
    public void startDownloadsTheServersConfigurationAndAppliesIt() throws Exception {
        server.setConfigValue("money_transfer_enabled", true);

        start();

        MailServer.Request request = server.lastRequest("/mobile/10457");
        assertTrue("the configuration is requested at start", request != null);
        assertEquals("android", request.param("mp"));
        Configuration configuration = ConfigurationRepository.from(app).getConfiguration();
        assertTrue(configuration.isMoneyTransferEnabled());
        assertEquals("stand-in " + server.authority(), new JSONObject(configuration.toJson()).getString("jsonname"));
    }

    @Test
    public void downloadedConfigurationIsKeptForTheNextStart() throws Exception {
        server.setConfigValue("money_transfer_enabled", true);
        start();
        server.stop();

        start();

        // the server is gone: the next start still has the configuration downloaded before
        Configuration configuration = ConfigurationRepository.from(app).getConfiguration();
        assertTrue(configuration.isMoneyTransferEnabled());
        assertTrue(new File(app.getFilesDir(), "configuration_content").exists());
    }

    @Test
    public void withoutTheServerTheShippedConfigurationIsUsed() throws Exception {
        server.stop();

        start();

        Configuration configuration = ConfigurationRepository.from(app).getConfiguration();
        assertEquals("etalon", new JSONObject(configuration.toJson()).getString("jsonname"));
        assertFalse(configuration.isMoneyTransferEnabled());
    }

    @Test
    public void aValueOfTheWrongTypeFallsBackToTheDefault() throws Exception {
        server.setConfigValue("money_transfer_enabled", "sometimes");
        server.setConfigValue("light_mode", true);

        start();

        Configuration configuration = ConfigurationRepository.from(app).getConfiguration();
        assertFalse(configuration.isMoneyTransferEnabled());
        assertTrue(configuration.isLightModeEnabled());
    }
}
