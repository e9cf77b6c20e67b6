package ru.pelraro.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.my.mail.Launch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.stub.server.MailServer;

/**
 * J58: the app wall the drawer and the "more apps" screen load through the app's ad service: the
 * ad network (myTarget's stand-in) fills no ad, and the app wall has no section to show.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppWallTest {

    private MailServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        app = Launch.application(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void anUnfilledAppWallHasNoSections() throws Exception {
        Object[] result = {null};
        boolean[] done = {false};
        MyTargetAdsManager.from(app).load(command -> {
            result[0] = ((Command<?, ?>) command).getResult();
            done[0] = true;
        });

        assertTrue(Launch.await(() -> done[0]));
        assertTrue(String.valueOf(result[0]), result[0] instanceof List);
        assertEquals(0, ((List<?>) result[0]).size());
    }
}
