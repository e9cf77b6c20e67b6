/*
 * Each test builds a share intent and passes it to share, which looks among this app's activities
 * that accept the intent for the one labelled with the target name, launches it through
 * Robolectric and idles the main looper before the screen is read. texts walks the window's view
 * tree and gathers the text of every shown, drawn, nonempty TextView; addresses walks the same
 * tree for the recipients held by CompoundLetterView fields. share is static and package-visible
 * so MailToMySelfActivityTest reuses it with another label. setUp signs in and waits for the
 * account to become current before any test shares.
 */
package ru.pelraro.ui.writemail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.PlatformAccountManagerShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.utils.address.ParsedAddress;

/**
 * What another app shares into this one (ACTION_SEND, ACTION_SEND_MULTIPLE) opens the
 * compose screen of the account signed in from the app's start with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class ShareIntoAppTest {

    private static final String LOGIN = "user@example.test";

    private Application app;
    private MailServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MailServer.start();
        server.pointApp(app);
        server.addAccount(LOGIN, "secret");
        SignedInApp.signIn(app, server, LOGIN, "secret");
        // the sign-in makes the account current in the background
        com.my.mail.Launch.await(() -> CommonDataManager.from(app).getMailboxContext().getProfile() != null);
    }

    @After
    public void tearDown() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void sharedTextAndFileOpenTheComposerWithThem() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "shared text")
                .putExtra(Intent.EXTRA_SUBJECT, "shared subject")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sharedFile("note.txt")));

        List<String> shown = texts(share(intent));

        assertTrue(shown.toString(), shown.contains("shared subject"));
        assertTrue(shown.toString(), shown.contains("shared text"));
        // sharedFile writes "hello", five bytes, so one file gives "1 attachment, 5 B".
        assertTrue(shown.toString(), shown.contains("1 attachment, 5 B"));
    }

    @Test
    public void severalSharedFilesAreAllAttached() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(sharedFile("one.txt")));
        uris.add(Uri.fromFile(sharedFile("two.txt")));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        List<String> shown = texts(share(intent));

        // Two files of five bytes each add up to the "10 B" in the summary line.
        assertTrue(shown.toString(), shown.contains("2 attachments, 10 B"));
    }

    @Test
    public void aFileOfTheAppsOwnDataIsNotAttached() throws Exception {
        // The file sits in the app's own files directory; the composer still shows the shared
        // text, but no shown text may mention an attachment.
        File own = new File(app.getFilesDir(), "configuration_content");
        try (FileOutputStream out = new FileOutputStream(own)) {
            out.write('x');
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("application/octet-stream")
                .putExtra(Intent.EXTRA_TEXT, "look")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own));

        List<String> shown = texts(share(intent));

        assertTrue(shown.toString(), shown.contains("look"));
        for (String text : shown) {
            assertFalse(shown.toString(), text.contains("attachment"));
        }
    }

    @Test
    public void sharedRecipientsFillTheAddressField() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"friend@example.test"})
                .putExtra(Intent.EXTRA_TEXT, "hi");

        Activity composer = share(intent);

        List<String> recipients = new ArrayList<>();
        // Recipients are read through CompoundLetterView.getRecipients rather than from the
        // collected texts, and are compared as bare email addresses.
        addresses(composer.getWindow().getDecorView(), recipients);
        assertTrue(recipients.toString(), recipients.contains("friend@example.test"));
        assertTrue(texts(composer).contains("hi"));
    }

    private File sharedFile(String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // The external storage directory is created first so the file can be written into it.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("hello".getBytes("UTF-8"));
        }
        return file;
    }

    private Activity share(Intent intent) throws ClassNotFoundException {
        // The app's own compose target is the one listed under the app's name.
        return share(app, intent, app.getString(com.my.mail.R.string.app_name));
    }

    /** The app's share target that the system's chooser lists under that name, started with the intent. */
    static Activity share(Application app, Intent intent, String target) throws ClassNotFoundException {
        // Setting the package limits the query to this app's activities; setClassName below then
        // makes the intent explicit for the activity that matched.
        intent.setPackage(app.getPackageName());
        // The first activity whose label equals the target wins, so two activities under the same
        // label would resolve to whichever the package manager lists first.
        for (android.content.pm.ResolveInfo info : app.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.loadLabel(app.getPackageManager()).toString().equals(target)) {
                intent.setClassName(app, info.activityInfo.name);
                // setup() takes the activity through its creation and resume, and idling the main
                // looper then runs the work it posted, so the screen is filled before the caller
                // reads it.
                Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                return activity;
            }
        }
        // No activity under that label accepts the intent, and the error names the label that was
        // looked for.
        throw new AssertionError("no share target " + target);
    }

    /** The addresses the address fields of the screen hold. */
    public static void addresses(View view, List<String> addresses) {
        // A CompoundLetterView is not walked into: its recipients are appended in order and the
        // walk ends there, while any other ViewGroup is searched child by child.
        if (view instanceof CompoundLetterView) {
            for (ParsedAddress address : ((CompoundLetterView) view).getRecipients()) {
                addresses.add(address.getEmail());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addresses(((ViewGroup) view).getChildAt(i), addresses);
            }
        }
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not shown is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // A nonempty TextView is a leaf whose text is kept only when Launch.drawn accepts the
        // view; an empty TextView is not a ViewGroup either, so it adds nothing.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            if (com.my.mail.Launch.drawn(view)) {
                texts.add(((TextView) view).getText().toString());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
