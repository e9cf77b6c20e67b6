/*
 * Checks two things the address book sync feeds: the launcher's dynamic shortcuts and the avatars
 * on the share sheet's direct targets. setUp starts a server with a signed-out app through
 * com.my.mail.SignedInApp and tearDown stops it. Each test adds contacts to the server mailbox of
 * SignedInApp.LOGIN before signing in, then runs SyncAdapter.onPerformSync for the contacts
 * authority directly. The first test runs that sync on a thread of its own and polls the main
 * looper until the shortcuts appear; the second runs it inline and reads the chooser's targets
 * before and after the in-memory images are dropped.
 */
package ru.pelraro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.pelraro.ImageLoader;
import ru.pelraro.share.DirectShareChooser;
import ru.pelraro.sync.SyncAdapter;
import ru.pelraro.ui.writemail.ShareIntoAppTest;
import ru.pelraro.ui.writemail.SharingActivity;

/**
 * The launcher's app shortcuts to the top contacts. Once the address book sync has brought
 * the server's contacts, the launcher offers a shortcut per contact that opens a new mail to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class ContactShortcutsTest {

    /**
     * Holds the server and the application as app.server and app.app; replaced for every test.
     */
    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        app = SignedInApp.serve();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void theAddressBookSyncPublishesShortcutsToTheContacts() throws Exception {
        // Contacts are added before sign-in, so the first sync already brings them.
        app.server.mailbox().account(SignedInApp.LOGIN).addContact("ann@example.test", "Ann");
        app.server.mailbox().account(SignedInApp.LOGIN).addContact("bob@example.test", "Bob");
        app.signIn();
        ShortcutManager shortcuts = app.app.getSystemService(ShortcutManager.class);

        // the sync manager runs the address book sync on a thread of its own
        Account account = new Account(SignedInApp.LOGIN, "com.my.mail");
        // A thread of its own, as the sync manager would use; meanwhile the test thread idles the
        // main looper in await, so work the sync posts there can run.
        Thread sync = new Thread(() -> new SyncAdapter(app.app, true)
                .onPerformSync(account, new android.os.Bundle(), "com.my.mailbox.contacts", null, new SyncResult()));
        sync.start();

        // Exactly two, one per contact.
        assertTrue("shortcuts published", await(() -> shortcuts.getDynamicShortcuts().size() == 2));
        List<String> labels = new ArrayList<>();
        for (ShortcutInfo shortcut : shortcuts.getDynamicShortcuts()) {
            labels.add(String.valueOf(shortcut.getShortLabel()));
        }
        assertTrue(labels.toString(), labels.contains("Ann") && labels.contains("Bob"));
        // the launcher starts the shortcut's intent: a new mail to the contact
        ShortcutInfo ann = shortcuts.getDynamicShortcuts().get(labels.indexOf("Ann"));
        Intent intent = ann.getIntent();
        // The shortcut's intent must resolve to an activity the app declares, or the launcher
        // could not start it.
        assertNotNull(app.app.getPackageManager().resolveActivity(intent, 0));
        Activity composer = Robolectric.buildActivity(SharingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> recipients = new ArrayList<>();
        // Collects the recipient addresses shown in the composer's window.
        ShareIntoAppTest.addresses(composer.getWindow().getDecorView(), recipients);
        assertEquals(Arrays.asList("ann@example.test"), recipients);
        // Waits up to 10 s for the sync thread to end before the test does.
        sync.join(10000);
    }

    /** The share sheet's direct targets show the contacts' avatars, also once only the disk cache holds them. */
    @Test
    public void theShareTargetsShowTheAvatarThatTheDiskCacheKeeps() throws Exception {
        app.server.mailbox().account(SignedInApp.LOGIN).addContact("ann@example.test", "Ann");
        app.signIn();
        // Runs inline here: the targets below need the synced contact at once.
        new SyncAdapter(app.app, true).onPerformSync(new Account(SignedInApp.LOGIN, "com.my.mail"),
                new android.os.Bundle(), "com.my.mailbox.contacts", null, new SyncResult());
        // The expected centre pixel: alpha forced to opaque and the low 24 bits of the address's
        // hashCode as the colour, so a hash of 0x12345678 would give 0xff345678.
        int annColour = 0xff000000 | ("ann@example.test".hashCode() & 0xffffff);
        DirectShareChooser chooser = Robolectric.setupService(DirectShareChooser.class);
        assertEquals(annColour, avatarOfFirstTarget(chooser));

        // as after the app's process ends: the images in memory are gone, those on disk kept
        ImageLoader.from(app.app).getImageLoader(SignedInApp.LOGIN).getImageCache().clearCache();

        assertEquals(annColour, avatarOfFirstTarget(chooser));
    }

    /**
     * Asserts there is exactly one target and returns the pixel at the centre of its icon, e.g.
     * (32, 32) for a 64 by 64 bitmap.
     */
    private static int avatarOfFirstTarget(DirectShareChooser chooser) {
        List<android.service.chooser.ChooserTarget> targets = chooser.onGetChooserTargets(null, null);
        assertEquals(1, targets.size());
        android.graphics.Bitmap avatar = shadowOf(targets.get(0).getIcon()).getBitmap();
        return avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2);
    }

    /**
     * Polls every 20 ms for up to 30 s, idling the main looper before each check; false on timeout
     * lets the caller's assertTrue report its message.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
