/*
 * Checks the two commands of the attachment clean-up against a Robolectric database.
 * LoadAllAttachesFromDbCmd lists the stored attachments as AttachFileInfo, and CleanAttachesCmd,
 * given that list and a set of candidate files, deletes the candidates no listed attachment owns
 * and returns how many it deleted. The test stores attachments of two accounts, creates their
 * prefetched files at the paths AttachmentHelper gives plus one stray file, and runs both commands
 * in turn through the NOW context.
 */
package ru.pelraro.mailbox.cmd.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ru.pelraro.AndroidDirectoryRepository;
import ru.pelraro.AppComponent;
import ru.pelraro.mailbox.cmd.CleanAttachesCmd;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandGroupExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.utils.Locator;

/**
 * The attachment clean-up keeps the prefetched file of every stored attachment, whatever the
 * account, and deletes the cached files no stored attachment owns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AttachmentsCleanupDbTest.FilesApplication.class)
public class AttachmentsCleanupDbTest {

    public static class FilesApplication extends Application implements Locator.Host {

        private final Locator locator = new Locator();

        @Override
        public void onCreate() {
            super.onCreate();
            locator.register(AppComponent.class, new AndroidDirectoryRepository(this));
        }

        @Override
        public Locator getLocator() {
            return locator;
        }
    }

    /**
     * Hands every command a new CommandGroupExecutor, whatever type it asks for, so the commands
     * run without a RequestArbiter.
     */
    private static final CommandContext NOW = new CommandContext() {
        @Override
        public CommandExecutor getCommandGroupExecutor() {
            return new CommandGroupExecutor();
        }

        @Override
        public CommandExecutor getSingleCommandExecutor(String type) {
            return new CommandGroupExecutor();
        }
    };

    private Context context;
    private Dao<MailMessageContent, Integer> contents;
    private Dao<Attach, Integer> attaches;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
        contents = MailContentProvider.getDao(context, MailMessageContent.class);
        attaches = MailContentProvider.getDao(context, Attach.class);
    }

    /**
     * Creates the message content row first, since the attachment row refers to it; every
     * attachment gets part id 1.
     */
    private Attach store(String account, String messageId, String from, String fileName) throws Exception {
        MailMessageContent content = new MailMessageContent();
        content.setId(messageId);
        content.setAccount(account);
        content.setFrom(from);
        contents.create(content);
        Attach attach = new Attach();
        attach.setAccountName(account);
        attach.setPartId("1");
        attach.setAttachName(fileName);
        attach.setMessageContent(content);
        attaches.create(attach);
        return attach;
    }

    /**
     * Creates the parent directories and removes any leftover file, then asserts a new empty file
     * was made.
     */
    private static File touch(File file) throws Exception {
        file.getParentFile().mkdirs();
        file.delete();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void cachedFilesOfNoStoredAttachmentAreDeleted() throws Exception {
        Attach report = store("ann@example.test", "m1", "bob@example.test", "report.pdf");
        Attach photo = store("joe@example.test", "m7", "eve@example.test", "photo.jpg");
        File reportFile = touch(AttachmentHelper.getAttachPrefetchedFile(context, "ann@example.test", "m1", "bob@example.test", report));
        File photoFile = touch(AttachmentHelper.getAttachPrefetchedFile(context, "joe@example.test", "m7", "eve@example.test", photo));
        // Sits in the same directory as the report's file, but no stored attachment names it.
        File stray = touch(new File(reportFile.getParentFile(), "deleted-letter.pdf"));

        AsyncDbHandler.CommonResponse<MailMessageContent, Integer> stored =
                new LoadAllAttachesFromDbCmd(context).execute(NOW).get();
        List<AttachmentHelper.AttachFileInfo> infos = stored.getObj();
        // Both rows are listed though they belong to different accounts.
        assertEquals(2, infos.size());

        CleanAttachesCmd.CleanAttachesParams params = new CleanAttachesCmd.CleanAttachesParams(
                file -> false, infos, new HashSet<>(Arrays.asList(reportFile, photoFile, stray)));
        Object deleted = new CleanAttachesCmd(context, params).execute(NOW).get();

        // Only the stray is deleted; the file of the other account's attachment is kept too.
        assertEquals(1, deleted);
        assertTrue(reportFile.exists());
        assertTrue(photoFile.exists());
        assertFalse(stray.exists());
    }
}
