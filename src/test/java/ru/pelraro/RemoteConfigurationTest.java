/*
 * Checks the configuration download that runs when the app starts. It covers the request sent, the
 * values applied, the copy kept for a later start, the shipped fallback when no server answers,
 * and a value of the wrong type. The first call to start creates the application through
 * Launch.application and waits for the loader's result. A second call reruns the configuration
 * step on the same app through StartConfiguration.load. The count helper tallies the server's
 * recorded requests by exact path.
 */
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
import org.robolectric.annotation.experimental.LazyApplication;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import com.my.mail.Launch;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.stub.server.MailServer;

/**
 * The configuration the app downloads at start (mobile/10457 on the configuration host).
 * The application is created with its host settings already pointing at the stand-in server
 * (Launch.application), so its own start downloads the configuration; a later start runs the
 * app's configuration set-up step again.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RemoteConfigurationTest {

    private MailServer server;
    /**
     * This field stays null until the first start call. Each test runs on a new instance, so a
     * second start within one test acts as a restart.
     */
    private MailApplication app;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Creates the application, whose start downloads the configuration, and waits for it. */
    private Configuration start() throws Exception {
        if (app == null) {
            app = (MailApplication) Launch.application(server);
            // Blocks on the loader's future, then idles the main looper so that tasks posted there
            // run before the test reads the configuration.
            Configuration loaded = ConfigurationRepository.from(app).getConfigLoader().get();
            shadowOf(Looper.getMainLooper()).idle();
            return loaded;
        }
        // a next start of the app
        return StartConfiguration.load(app);
    }

    private int count(String path) {
        int count = 0;
        for (MailServer.Request request : server.requests()) {
            if (request.path.equals(path)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void startDownloadsTheServersConfigurationAndAppliesIt() throws Exception {
        server.setConfigValue("money_transfer_enabled", true);

        start();

        MailServer.Request request = server.lastRequest("/mobile/10457");
        assertTrue("the configuration is requested at start", request != null);
        assertEquals("android", request.param("mp"));
        assertEquals("the start's own download reached the server", 1, count("/mobile/10457"));
        Configuration configuration = ConfigurationRepository.from(app).getConfiguration();
        assertTrue(configuration.isMoneyTransferEnabled());
        // The jsonname field carries the server's authority, which shows which source the applied
        // configuration came from.
        assertEquals("stand-in " + server.authority(), new JSONObject(configuration.toJson()).getString("jsonname"));
    }

    @Test
    public void downloadedConfigurationIsKeptForTheNextStart() throws Exception {
        server.setConfigValue("money_transfer_enabled", true);
        start();
        // With the server stopped before the second start, only the copy saved by the first start
        // can supply the value.
        server.stop();

        start();

        // the server is gone: the next start still has the configuration downloaded before
        Configuration configuration = ConfigurationRepository.from(app).getConfiguration();
        assertTrue(configuration.isMoneyTransferEnabled());
        // The saved copy is the file configuration_content in the app's files directory.
        assertTrue(new File(app.getFilesDir(), "configuration_content").exists());
    }

    @Test
    public void withoutTheServerTheShippedConfigurationIsUsed() throws Exception {
        // The server is stopped before the first start, so no download can succeed and the
        // configuration named etalon is expected.
        server.stop();

        start();

        Configuration configuration = ConfigurationRepository.from(app).getConfiguration();
        assertEquals("etalon", new JSONObject(configuration.toJson()).getString("jsonname"));
        assertFalse(configuration.isMoneyTransferEnabled());
    }

    @Test
    public void aValueOfTheWrongTypeFallsBackToTheDefault() throws Exception {
        // A string where a boolean belongs leaves money transfer at false. The correctly typed
        // light_mode still applies, so one bad value does not discard the others.
        server.setConfigValue("money_transfer_enabled", "sometimes");
        server.setConfigValue("light_mode", true);

        start();

        Configuration configuration = ConfigurationRepository.from(app).getConfiguration();
        assertFalse(configuration.isMoneyTransferEnabled());
        assertTrue(configuration.isLightModeEnabled());
    }
}
