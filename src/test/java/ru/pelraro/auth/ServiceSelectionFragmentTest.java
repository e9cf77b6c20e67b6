package ru.pelraro.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.analytics.AnalyticsListener;
import ru.pelraro.util.AnalyticsDispatcher;
import ru.pelraro.util.MapEnricher;
import ru.pelraro.utils.Locator;

/**
 * The first login screen: the services of res/xml/service.xml are offered in their order, and the
 * one the user taps is asked of the login activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServiceSelectionFragmentTest.TestApplication.class)
public class ServiceSelectionFragmentTest {

    /** The app's service locator, holding the analytics the chooser reports to. */
    public static class TestApplication extends Application implements Locator.Host {
        private final Locator locator = new Locator();

        @Override
        public Locator getLocator() {
            return locator;
        }
    }

    /** The login activity's side of the chooser: it records what the chooser asks of it. */
    public static class LoginHost extends FragmentActivity implements AuthController {
        final List<Message> messages = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.container);
            setContentView(container);
        }

        @Override
        public void onMessageHandle(Message message) {
            messages.add(message);
        }
    }

    private LoginHost host;
    private ListView services;

    @Before
    public void setUp() {
        Locator.from(RuntimeEnvironment.getApplication())
                .register(AnalyticsListener.class, new AnalyticsDispatcher(new MapEnricher()));
        host = Robolectric.buildActivity(LoginHost.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(R.id.container, new ServiceSelectionFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        services = (ListView) host.findViewById(R.id.email_services);
    }

    @Test
    public void theConfiguredServicesAreOfferedInOrder() {
        assertEquals(6, services.getAdapter().getCount());
        assertEquals(host.getString(R.string.email_service_mycom), rowText(0));
        assertEquals(host.getString(R.string.email_service_google), rowText(1));
        assertEquals(host.getString(R.string.email_service_yandex), rowText(4));
        assertEquals(host.getString(R.string.email_service_other), rowText(5));
    }

    @Test
    public void tappingAServiceOpensItsLoginScreen() {
        services.getAdapter().getView(1, null, services).performClick();

        assertEquals(1, host.messages.size());
        Message message = host.messages.get(0);
        assertEquals(Message.Id.START_LOGIN_SCREEN, message.getId());
        assertEquals(EmailServiceResources.MailServiceResources.GOOGLE, message.getData());
        assertNull(message.getArguments());
    }

    private String rowText(int position) {
        return ((TextView) services.getAdapter().getView(position, null, services)).getText().toString();
    }
}
