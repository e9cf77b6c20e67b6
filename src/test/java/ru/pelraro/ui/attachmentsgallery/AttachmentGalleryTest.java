/*
 * Each test stores one letter with one file on the stub server, opens it from the list through
 * ReadMessageTest.read, taps the file's row on the read screen and then acts on the gallery
 * through its toolbar menu. openGallery returns only after the gallery's title is the file name
 * and one of its AttachFragment instances reports that it holds a file, so the menu actions of the
 * tests that use it run on a file already downloaded from the server. Each result is checked where
 * it lands: the share chooser's stream, the download directory, the server account's cloud
 * folders, a toast or the gallery's result intent.
 */
package ru.pelraro.ui.attachmentsgallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.ReadMessageTest;

/**
 * The files of a letter opened from the list: shown on the read screen, a tapped one
 * opens in the gallery, which downloads it from the server and shares, saves or sends it to the
 * cloud.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class AttachmentGalleryTest {

    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        app = SignedInApp.serve();
        // The share and save paths write files to storage, so both storage permissions are granted
        // on the application's shadow before each test.
        shadowOf(app.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void aTappedAttachmentDownloadsTheServersBytesAndSharesThem() throws Exception {
        Mailbox.Message stored = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test",
                "Meeting minutes", "See the file");
        byte[] data = "first line\nsecond line\n".getBytes(StandardCharsets.UTF_8);
        app.server.addAttachment(stored, "minutes-april.txt", "text/plain", data);
        Activity gallery = openGallery("Meeting minutes", "minutes-april.txt");
        assertEquals("minutes-april.txt", String.valueOf(gallery.getTitle()));

        shadowOf(gallery).clickMenuItem(R.id.toolbar_action_share);
        // A one-element array lets the lambda below hand the started intent back out, since a
        // lambda may only capture effectively final locals.
        Intent[] chooser = {null};
        // getNextStartedActivity removes the intent it returns, so the wait keeps the first
        // non-null one, the chooser, instead of asking for it a second time.
        SignedInApp.await(gallery, () -> (chooser[0] = shadowOf(gallery).getNextStartedActivity()) != null);
        // The chooser carries the real share intent in EXTRA_INTENT, and the shared file's
        // location is in that intent's EXTRA_STREAM; its path is read back from disk and compared
        // byte for byte with what the server held.
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(data, Files.readAllBytes(new File(stream.getPath()).toPath()));
    }

    @Test
    public void aSavedFileLandsInTheDownloadsWithTheServersBytes() throws Exception {
        Mailbox.Message stored = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test",
                "Notes", "Keep this");
        byte[] data = "notes of the day".getBytes(StandardCharsets.UTF_8);
        app.server.addAttachment(stored, "notes.txt", "text/plain", data);
        Activity gallery = openGallery("Notes", "notes.txt");

        shadowOf(gallery).clickMenuItem(R.id.toolbar_action_save_attach);

        // The saved copy is expected under the app component's download directory, keeping the
        // attachment's name unchanged.
        File saved = new File(ru.pelraro.AppComponent.from(app.app).getDownloadDir(), "notes.txt");
        // Both existence and length are awaited because the file can exist before all its bytes
        // are written; here the length must reach 16, the byte count of "notes of the day".
        SignedInApp.await(gallery, () -> saved.exists() && saved.length() == data.length);
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aFileSavedToTheCloudLandsInTheAccountsCloud() throws Exception {
        Mailbox.Message stored = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test",
                "Photos", "Keep this");
        app.server.addAttachment(stored, "report.pdf", "application/pdf", new byte[]{1, 2, 3, 4});
        Activity gallery = openGallery("Photos", "report.pdf");

        shadowOf(gallery).clickMenuItem(R.id.toolbar_action_save_to_cloud);

        Mailbox.Account account = app.server.mailbox().account(SignedInApp.LOGIN);
        // The target folder's name comes from the app's own string resource, and the server keeps
        // the account's cloud as a map from folder to file names.
        String folder = app.app.getString(R.string.cloud_folder_to_save);
        SignedInApp.await(gallery, () -> account.cloud.get(folder) != null);
        // The folder must hold exactly one name, the attachment's, so a duplicate upload would
        // fail the comparison with the one-element list.
        assertEquals(String.valueOf(account.cloud), java.util.Collections.singletonList("report.pdf"), account.cloud.get(folder));
    }

    @Test
    public void aFullCloudSavesNothingAndSaysSo() throws Exception {
        Mailbox.Message stored = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test",
                "Photos", "Keep this");
        app.server.addAttachment(stored, "report.pdf", "application/pdf", new byte[]{1, 2, 3, 4});
        // Two free bytes are fewer than the four bytes of the attachment, so the save to the cloud
        // has to be refused.
        app.server.mailbox().account(SignedInApp.LOGIN).cloudFreeBytes = 2;
        Activity gallery = openGallery("Photos", "report.pdf");

        shadowOf(gallery).clickMenuItem(R.id.toolbar_action_save_to_cloud);

        // The expected text is the plural form for a quantity of 1; the screen's description and
        // the latest toast are joined because the message may show in either.
        String full = app.app.getResources().getQuantityText(R.plurals.cloud_mail_ru_is_full, 1).toString();
        SignedInApp.await(gallery, () -> (SignedInApp.describe(gallery) + ShadowToast.getTextOfLatestToast()).contains(full));
        assertTrue(SignedInApp.describe(gallery) + ShadowToast.getTextOfLatestToast(),
                (SignedInApp.describe(gallery) + ShadowToast.getTextOfLatestToast()).contains(full));
        // A refused save leaves every cloud folder of the account empty.
        assertTrue(app.server.mailbox().account(SignedInApp.LOGIN).cloud.isEmpty());
    }

    @Test
    public void aFileGoneFromTheServerClosesTheGalleryAsDeleted() throws Exception {
        Mailbox.Message stored = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test",
                "Old plan", "See the file");
        app.server.addAttachment(stored, "old.txt", "text/plain", new byte[]{7});
        ReadActivity read = ReadMessageTest.read(app, "Old plan");
        // The attachment is removed on the server only after the read screen has shown its row, so
        // the row can be tapped but the gallery's download finds no file.
        stored.attachments.clear();

        tapFile(read, "old.txt");
        Activity gallery = SignedInApp.next(read);
        // The gallery is expected to close by itself and report the letter as deleted through its
        // result intent's mail_deleted extra.
        SignedInApp.await(gallery, gallery::isFinishing);

        assertTrue(gallery.isFinishing());
        assertTrue(shadowOf(gallery).getResultIntent().getBooleanExtra("mail_deleted", false));
    }

    /** The gallery as a tap on the file on the read screen of the letter tapped in the list opens it. */
    private Activity openGallery(String subject, String file) throws Exception {
        ReadActivity read = ReadMessageTest.read(app, subject);
        tapFile(read, file);
        Activity gallery = SignedInApp.next(read);
        assertEquals(AttachmentGalleryActivity.class, gallery.getClass());
        // getTitle returns a CharSequence, so contentEquals compares its characters rather than
        // relying on String.equals, which would be false for any CharSequence that is not a
        // String.
        SignedInApp.await(gallery, () -> file.contentEquals(gallery.getTitle()));
        // the file shown is downloaded from the server
        SignedInApp.await(gallery, () -> ((android.support.v4.app.FragmentActivity) gallery).getSupportFragmentManager()
                .getFragments().stream().anyMatch(f -> f instanceof AttachFragment && ((AttachFragment) f).hasFile()));
        return gallery;
    }

    /** Taps the row of the file on the read screen. */
    private static void tapFile(ReadActivity read, String file) throws InterruptedException {
        // awaitContaining waits for a view whose text contains the file name; on failure the
        // assertion message describes the read screen.
        TextView row = (TextView) Launch.awaitContaining(read, file);
        assertNotNull(Launch.describe(read), row);
        row.performClick();
    }
}
