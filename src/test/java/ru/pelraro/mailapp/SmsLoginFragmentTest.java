/*
 * Tests `SmsLoginFragment` hosted in `LoginHost`, a bare `FragmentActivity` that implements
 * `AuthController` and records each `Message` the form sends. `setUp` registers an analytics
 * dispatcher in the application's locator, builds the host, adds the form with `commitNow` and
 * idles the main looper. Tests type into the form's fields and inspect the recorded messages.
 * `codeSent` feeds the form a SUCCESS message, as the host would relay the server's answer, which
 * switches the form to code entry.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.pelraro.analytics.AnalyticsListener;
import ru.pelraro.auth.AuthController;
import ru.pelraro.auth.Message;
import ru.pelraro.util.AnalyticsDispatcher;
import ru.pelraro.util.MapEnricher;
import ru.pelraro.utils.Locator;

/**
 * Signing in by phone: the form asks the login activity for a code for a valid number only, shows
 * the code field once the code was sent, and signs in as soon as a code of the sent length is
 * typed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmsLoginFragmentTest.TestApplication.class)
public class SmsLoginFragmentTest {

    /** The app's service locator, holding the analytics the form reports to. */
    public static class TestApplication extends Application implements Locator.Host {
        /**
         * One locator per application instance, reached in `setUp` through `Locator.from` by way
         * of `Locator.Host`.
         */
        private final Locator locator = new Locator();

        @Override
        public Locator getLocator() {
            return locator;
        }
    }

    /** The login activity's side of the form: it records the sign-in requests it gets. */
    public static class LoginHost extends FragmentActivity implements AuthController {
        final List<Message> messages = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before `super.onCreate` so the theme applies to every view created afterwards,
            // including the fragment's.
            setTheme(R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            // The form is added into `R.id.container`, and a recreated host restores it there, so
            // both paths need this id.
            container.setId(R.id.container);
            setContentView(container);
        }

        @Override
        public void onMessageHandle(Message message) {
            // Records instead of acting, so tests can read the requests in the order sent.
            messages.add(message);
        }
    }

    private ActivityController<LoginHost> hostController;
    private LoginHost host;
    private SmsLoginFragment form;

    @Before
    public void setUp() {
        // Registered before the form is created, because the form reports to this analytics
        // listener.
        Locator.from(RuntimeEnvironment.getApplication())
                .register(AnalyticsListener.class, new AnalyticsDispatcher(new MapEnricher()));
        hostController = Robolectric.buildActivity(LoginHost.class).setup();
        host = hostController.get();
        form = new SmsLoginFragment();
        // `commitNow` makes the form's views exist before `setUp` returns.
        host.getSupportFragmentManager().beginTransaction().add(R.id.container, form).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCodeIsAskedForTheTypedPhone() {
        // The request must carry "+79123456789": spaces, parentheses and dashes are dropped from
        // the typed number.
        phone().setText("+7 (912) 345-67-89");
        host.findViewById(R.id.request_code).performClick();

        assertEquals(1, host.messages.size());
        Message request = host.messages.get(0);
        assertEquals(Message.Id.AUTHENTICATE, request.getId());
        assertEquals("SMS", request.getArguments().getString("mailru_accountType"));
        // A code request carries no password; only the later sign-in does.
        assertEquals(null, request.getArguments().getString("password"));
        assertEquals("+79123456789", request.getArguments().getBundle("extra_bundle").getString("sms_phone"));
    }

    @Test
    public void aTooShortPhoneIsRefusedWithoutARequest() {
        // Five digits is too short, so the form shows `validation_phone_invalid` and sends
        // nothing.
        phone().setText("12345");
        host.findViewById(R.id.request_code).performClick();

        assertTrue(host.messages.isEmpty());
        TextView error = (TextView) host.findViewById(R.id.error_login);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(host.getString(R.string.validation_phone_invalid), error.getText().toString());
    }

    @Test
    public void aCodeOfTheSentLengthSignsIn() {
        codeSent();
        assertEquals(View.VISIBLE, host.findViewById(R.id.password_layout).getVisibility());
        // Once the code was sent, the phone field is locked and only the code field is editable.
        assertFalse(phone().isEnabled());

        EditText code = (EditText) host.findViewById(R.id.password);
        // Three of the four expected digits send nothing; the fourth triggers sign-in without any
        // button.
        code.setText("123");
        assertTrue(host.messages.isEmpty());
        code.setText("1234");

        assertEquals(1, host.messages.size());
        Bundle signIn = host.messages.get(0).getArguments();
        assertEquals("1234", signIn.getString("password"));
        assertEquals("SMS", signIn.getString("mailru_accountType"));
        assertEquals("+79123456789", signIn.getBundle("extra_bundle").getString("sms_phone"));
    }

    @Test
    public void theCodeFieldStaysAfterTheFormIsRecreated() {
        codeSent();

        Bundle saved = new Bundle();
        // Pauses the host, saves its state into `saved`, then stops it. The new host built from
        // that bundle restores the form, which must keep the code field, the code length and the
        // phone.
        hostController.pause().saveInstanceState(saved).stop();
        LoginHost recreated = Robolectric.buildActivity(LoginHost.class).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, recreated.findViewById(R.id.password_layout).getVisibility());
        ((EditText) recreated.findViewById(R.id.password)).setText("1234");
        // The sign-in goes to the recreated host, with the phone taken from the restored state.
        assertEquals(1, recreated.messages.size());
        assertEquals("+79123456789", recreated.messages.get(0).getArguments().getBundle("extra_bundle").getString("sms_phone"));
    }

    /** The server's answer that a 4-digit code went to the phone. */
    private void codeSent() {
        Bundle sent = new Bundle();
        // A code size of 4 makes the fourth typed digit start sign-in. `normalized_phone` is the
        // number later requests carry.
        sent.putInt("sms_code_size", 4);
        sent.putInt("sms_code_wait", 60);
        sent.putString("normalized_phone", "+79123456789");
        // Delivered straight to the form, as the host would pass on the server's answer.
        form.onMessageHandle(new Message(Message.Id.SUCCESS, null, sent));
    }

    private EditText phone() {
        return (EditText) host.findViewById(R.id.phone);
    }
}
