/*
 * Drives registration through the app's screens against a stub MailServer and checks the result on
 * both the server and the device. Robolectric only records the activities an activity starts, so
 * the tests capture each started intent with shadowOf, open its activity with SignedInApp.open,
 * and deliver each screen's result back with receiveResult along the chain. One path goes chooser,
 * registration form, then phone confirmation; the other starts from the phone sign-in and adds an
 * avatar picked from the files and cropped. Both end on SlideStackActivity. A third test checks
 * that a taken login stops at the form. start() points the application at a new server, and stop()
 * halts the app's request arbiter before the server.
 */
package ru.pelraro.registration.ui;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.ChoosePhotoActions;
import ru.pelraro.mailapp.RegistrationPhoneActivity;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.CropAvatarActivity;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.SlideStackActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering a new mailbox from the start of the app: the chooser's register button, the form,
 * the phone confirmed by its code; the server then holds the mailbox and the device its account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class RegistrationActivityTest {

    private MailServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        server.pointApp(app);
    }

    @After
    public void stop() {
        // the signed-in mailbox's work stops, as at a sign-out, before the next test's app starts
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    /**
     * Saved by openRegistration, so a test can hand the form's result back to the chooser through
     * the intent that the chooser started for result.
     */
    private Activity chooser;
    private ShadowActivity.IntentForResult registration;

    /**
     * Clicks the chooser's register button and checks that the captured intent has the
     * registration action and resolves to RegistrationActivity, then opens that activity itself.
     */
    private Activity openRegistration() throws Exception {
        chooser = SignedInApp.start(app);
        chooser.findViewById(R.id.registration_button).performClick();
        registration = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals("ru.pelraro.auth.REGISTRATION", registration.intent.getAction());
        android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(registration.intent, 0);
        assertEquals(RegistrationActivity.class.getName(), info.activityInfo.name);
        // Only the copy gets the explicit class name; registration.intent stays as it was captured
        // and is later passed to receiveResult on the chooser.
        return SignedInApp.open(RegistrationActivity.class, new Intent(registration.intent).setClassName(app, info.activityInfo.name));
    }

    /**
     * Fills first name, last name and login, then presses next; the form's reaction is
     * asynchronous, so callers wait for its outcome.
     */
    private static void fill(Activity form, String first, String last, String login) {
        ((EditText) form.findViewById(R.id.username)).setText(first);
        ((EditText) form.findViewById(R.id.last_name)).setText(last);
        ((EditText) form.findViewById(R.id.email)).setText(login);
        form.findViewById(R.id.next).performClick();
    }

    /** The last started activity of the class among those the app started, or null. */
    private Intent started(Class<?> cls) {
        // Drains every intent the application has started and keeps the last one whose component
        // class matches. The drained intents are consumed, so a later call only sees starts made
        // after this one.
        Intent found = null;
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && cls.getName().equals(started.getComponent().getClassName())) {
                found = started;
            }
        }
        return found;
    }

    /**
     * Looks only at accounts of Authenticator.ACCOUNT_TYPE in the app's account store.
     */
    private boolean onDevice(String login) {
        for (Account account : Authenticator.getAccountStore(app).getAccountsByType(Authenticator.ACCOUNT_TYPE)) {
            if (account.name.equals(login)) {
                return true;
            }
        }
        return false;
    }

    /** ... and, back on the chooser, the new mailbox signs in and its mail list opens. */
    @Test
    public void aFreeNameWithAConfirmedPhoneBecomesAMailbox() throws Exception {
        Activity form = openRegistration();
        fill(form, "Anna", "Petrova", "anna.petrova");

        // A one-element array lets the lambda store the intent it finds for use after the wait.
        Intent[] confirmIntent = new Intent[1];
        // The condition is checked repeatedly, and each check drains the intents started since the
        // previous one.
        assertTrue(SignedInApp.waitFor(() -> (confirmIntent[0] = started(RegistrationConfirmActivity.class)) != null));
        RegistrationConfirmActivity confirm = SignedInApp.open(RegistrationConfirmActivity.class, confirmIntent[0]);
        ((EditText) confirm.findViewById(R.id.reg_confirm_phone)).setText("+79161112233");
        confirm.findViewById(R.id.reg_confirm_next).performClick();
        assertTrue(SignedInApp.waitFor(() -> confirm.findViewById(R.id.reg_confirm_code).isShown()));
        ((EditText) confirm.findViewById(R.id.reg_confirm_code)).setText(server.lastCode("+79161112233"));
        confirm.findViewById(R.id.reg_confirm_next).performClick();

        String email = "anna.petrova@" + app.getString(R.string.main_domain);
        // The confirm screen must finish with RESULT_OK, the server must hold the mailbox with its
        // first name, and the device must hold the new account.
        assertTrue(SignedInApp.describe(confirm), SignedInApp.waitFor(() -> confirm.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertNotNull(server.mailbox().account(email));
        assertEquals("Anna", server.mailbox().account(email).firstName);
        assertTrue(onDevice(email));

        // Results are passed back by hand, from confirm to form and then from form to chooser,
        // each through the intent its parent started.
        shadowOf(form).receiveResult(confirmIntent[0], Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
        assertTrue(form.isFinishing());
        shadowOf(chooser).receiveResult(registration.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // Waits for the chooser to be replaced by another activity, which must be the mail list,
        // SlideStackActivity.
        Activity list = Launch.awaitLeaving(chooser, chooser.getClass());
        assertEquals(Launch.describe(list), ru.pelraro.ui.SlideStackActivity.class, list.getClass());
    }

    /**
     * From the phone sign-in: my.com on the chooser, a phone no mailbox has, its code; the form
     * of the new mailbox with a photo picked in the files and cropped; the photo reaches the server
     * and the new mailbox opens on its inbox.
     */
    @Test
    public void aPhoneWithoutAMailboxRegistersOneWithItsPhotoThatOpens() throws Exception {
        Activity login = Launch.start(app);
        // Taps the sign-in option by its visible text, then requests a code for a phone that has
        // no mailbox on the server.
        assertTrue(Launch.describe(login), Launch.tap(login.getWindow().getDecorView(), "my.com"));
        ((EditText) login.findViewById(R.id.phone)).setText("+79005550011");
        assertTrue(Launch.describe(login), Launch.tap(login.getWindow().getDecorView(), app.getString(R.string.sms_request_code)));
        assertTrue(Launch.describe(login), Launch.await(() -> login.findViewById(R.id.password).isShown()));
        ((EditText) login.findViewById(R.id.password)).setText(server.lastCode("+79005550011"));
        // After the code is entered, the app lands on RegistrationPhoneActivity because no mailbox
        // exists for this phone.
        Activity form = Launch.awaitLanding(login, RegistrationPhoneActivity.class);
        assertEquals(Launch.describe(form), RegistrationPhoneActivity.class, form.getClass());

        // The storage permission is granted before the avatar button is pressed.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.findViewById(R.id.add_account_avatar).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.widget.ListView sources = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The gallery's index comes from the same ChoosePhotoActions.getActions(false, false)
        // array, so the click follows that array's order.
        int gallery = Arrays.asList(ChoosePhotoActions.getActions(false, false)).indexOf(ChoosePhotoActions.GALLERY);
        sources.performItemClick(sources.getAdapter().getView(gallery, null, sources), gallery, gallery);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Writes a 300×300 red PNG to the cache directory as the file to be picked.
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        HashSet<String> picked = new HashSet<>(Collections.singleton(file.getPath()));
        // The file browser's result is faked as one picked path in the set under "EXT_FILE_SET";
        // the form is expected to start the crop screen next.
        shadowOf(form).receiveResult(started(form, MailFileBrowserActivity.class), Activity.RESULT_OK, new Intent().putExtra("EXT_FILE_SET", picked));
        Intent cropIntent = started(form, CropAvatarActivity.class);
        Activity crop = SignedInApp.open(CropAvatarActivity.class, cropIntent);
        // Waits until the crop screen enables its done button before pressing it.
        assertTrue(SignedInApp.waitFor(crop.findViewById(R.id.crop_done)::isEnabled));
        crop.findViewById(R.id.crop_done).performClick();
        assertTrue(SignedInApp.waitFor(crop::isFinishing));
        shadowOf(form).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        String edit = app.getString(R.string.edit_avatar);
        // The avatar button's label switches to the edit text once the form has taken the cropped
        // photo.
        assertTrue(SignedInApp.waitFor(() -> edit.equals(((TextView) form.findViewById(R.id.account_avatar_text_button)).getText().toString())));

        fill(form, "Ivan", "Orlov", "ivan.orlov");
        assertTrue(SignedInApp.describe(form), SignedInApp.waitFor(form::isFinishing));
        String email = "ivan.orlov@" + app.getString(R.string.main_domain);
        // The server's new account must hold the uploaded avatar.
        assertNotNull(server.mailbox().account(email).avatar);

        // Skips the screens the sign-in activity started for result until it reaches the
        // registration intent; the loop has no body.
        while (!"ru.pelraro.auth.REGISTRATION".equals((registration = shadowOf(login).getNextStartedActivityForResult()).intent.getAction())) {
            // the screens the registration went through
        }
        // The result goes back to the sign-in activity under the registration intent, with its
        // component cleared.
        shadowOf(login).receiveResult(registration.intent.setComponent(null), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        Activity list = Launch.awaitLeaving(login, login.getClass());
        assertEquals(Launch.describe(list), SlideStackActivity.class, list.getClass());
        // The signed-in mailbox context must belong to the newly registered address.
        assertEquals(email, CommonDataManager.from(app).getMailboxContext().getProfile().getLogin());
    }

    /** The last screen the activity started, which must be of the class. */
    private static Intent started(Activity activity, Class<? extends Activity> cls) throws InterruptedException {
        // Each check drains the activity's started intents and keeps the last one; waiting ends
        // when that intent is of the class. The wait's result is ignored, and the assertEquals
        // then reports the class actually started, or null.
        Intent[] last = new Intent[1];
        SignedInApp.waitFor(() -> {
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                last[0] = next;
            }
            return last[0] != null && cls.getName().equals(last[0].getComponent().getClassName());
        });
        assertEquals(cls.getName(), last[0] == null ? null : last[0].getComponent().getClassName());
        return last[0];
    }

    @Test
    public void aTakenNameIsRefusedWithTheFormsMessage() throws Exception {
        // The login "taken" is created on the main domain first, so the form's check finds it
        // occupied.
        server.addAccount("taken@" + RuntimeEnvironment.getApplication().getString(R.string.main_domain), "secret1");
        Activity form = openRegistration();

        fill(form, "Anna", "Petrova", "taken");

        String message = app.getString(R.string.reg_err_email_already_exists);
        // The form must show the exists message on its own screen.
        assertTrue(SignedInApp.waitFor(() -> SignedInApp.describe(form).contains(message)));
        // The confirm screen never starts, and the server never receives a signup request.
        assertNull(started(RegistrationConfirmActivity.class));
        assertNull(server.lastRequest("/api/v1/user/signup"));
    }
}
