package ru.pelraro.ui.attachmentsgallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.ReadMessageTest;

/**
 * The files of a message: tapped on the read screen they open in the gallery, which downloads
 * them from the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class AttachmentGalleryTest {

    private MailServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        server.pointApp(app);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ReadMessageTest.signIn(app, server.addAccount(ReadMessageTest.LOGIN, "secret"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aTappedAttachmentDownloadsTheServersBytesAndSharesThem() throws Exception {
        Mailbox.Message stored = server.addMessage(ReadMessageTest.LOGIN, MailBoxFolder.FOLDER_ID_INBOX,
                "friend@example.test", "The plan", "See the file");
        byte[] data = "first line\nsecond line\n".getBytes(StandardCharsets.UTF_8);
        server.addAttachment(stored, "plan.txt", "text/plain", data);
        Activity read = ReadMessageTest.open(app, stored);

        TextView row = find(read.getWindow().getDecorView(), "plan.txt");
        assertNotNull(ReadMessageTest.shown(read), row);
        row.performClick();
        Intent galleryIntent = shadowOf(read).getNextStartedActivity();
        assertEquals(AttachmentGalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());

        Activity gallery = Robolectric.buildActivity(AttachmentGalleryActivity.class, galleryIntent).setup().get();
        ReadMessageTest.settle();
        assertEquals("plan.txt", String.valueOf(gallery.getTitle()));

        shadowOf(gallery).clickMenuItem(R.id.toolbar_action_share);
        ReadMessageTest.settle();
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(data, Files.readAllBytes(new File(stream.getPath()).toPath()));
    }

    @Test
    public void aSavedFileLandsInTheDownloadsWithTheServersBytes() throws Exception {
        Mailbox.Message stored = server.addMessage(ReadMessageTest.LOGIN, MailBoxFolder.FOLDER_ID_INBOX,
                "friend@example.test", "Notes", "Keep this");
        byte[] data = "notes of the day".getBytes(StandardCharsets.UTF_8);
        server.addAttachment(stored, "notes.txt", "text/plain", data);
        Activity gallery = openGallery(stored, "notes.txt");

        shadowOf(gallery).clickMenuItem(R.id.toolbar_action_save_attach);
        ReadMessageTest.settle();

        File saved = new File(ru.pelraro.AppComponent.from(app).getDownloadDir(), "notes.txt");
        assertTrue(saved.getPath(), saved.exists());
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void aFileSavedToTheCloudLandsInTheAccountsCloud() throws Exception {
        Mailbox.Message stored = server.addMessage(ReadMessageTest.LOGIN, MailBoxFolder.FOLDER_ID_INBOX,
                "friend@example.test", "Photos", "Keep this");
        server.addAttachment(stored, "report.pdf", "application/pdf", new byte[]{1, 2, 3, 4});
        Activity gallery = openGallery(stored, "report.pdf");

        shadowOf(gallery).clickMenuItem(R.id.toolbar_action_save_to_cloud);
        ReadMessageTest.settle();

        java.util.List<String> saved = server.mailbox().account(ReadMessageTest.LOGIN).cloud.get(
                app.getString(R.string.cloud_folder_to_save));
        assertEquals(String.valueOf(server.mailbox().account(ReadMessageTest.LOGIN).cloud),
                java.util.Collections.singletonList("report.pdf"), saved);
    }

    @Test
    public void aFullCloudSavesNothingAndSaysSo() throws Exception {
        Mailbox.Message stored = server.addMessage(ReadMessageTest.LOGIN, MailBoxFolder.FOLDER_ID_INBOX,
                "friend@example.test", "Photos", "Keep this");
        server.addAttachment(stored, "report.pdf", "application/pdf", new byte[]{1, 2, 3, 4});
        server.mailbox().account(ReadMessageTest.LOGIN).cloudFreeBytes = 2;
        Activity gallery = openGallery(stored, "report.pdf");

        shadowOf(gallery).clickMenuItem(R.id.toolbar_action_save_to_cloud);
        ReadMessageTest.settle();

        assertTrue(server.mailbox().account(ReadMessageTest.LOGIN).cloud.isEmpty());
        String full = app.getResources().getQuantityText(R.plurals.cloud_mail_ru_is_full, 1).toString();
        String shown = ReadMessageTest.shown(gallery) + "\n" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        assertTrue(shown, shown.contains(full));
    }

    @Test
    public void aFileGoneFromTheServerClosesTheGalleryAsDeleted() throws Exception {
        Mailbox.Message stored = server.addMessage(ReadMessageTest.LOGIN, MailBoxFolder.FOLDER_ID_INBOX,
                "friend@example.test", "Old plan", "See the file");
        server.addAttachment(stored, "old.txt", "text/plain", new byte[]{7});
        Activity read = ReadMessageTest.open(app, stored);
        stored.attachments.clear();

        find(read.getWindow().getDecorView(), "old.txt").performClick();
        Activity gallery = Robolectric.buildActivity(AttachmentGalleryActivity.class,
                shadowOf(read).getNextStartedActivity()).setup().get();
        ReadMessageTest.settle();

        assertTrue(gallery.isFinishing());
        assertTrue(shadowOf(gallery).getResultIntent().getBooleanExtra("mail_deleted", false));
    }

    /** The gallery as a tap on the file on the read screen of the message opens it. */
    private Activity openGallery(Mailbox.Message stored, String file) throws Exception {
        Activity read = ReadMessageTest.open(app, stored);
        find(read.getWindow().getDecorView(), file).performClick();
        Intent galleryIntent = shadowOf(read).getNextStartedActivity();
        Activity gallery = Robolectric.buildActivity(AttachmentGalleryActivity.class, galleryIntent).setup().get();
        ReadMessageTest.settle();
        return gallery;
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
