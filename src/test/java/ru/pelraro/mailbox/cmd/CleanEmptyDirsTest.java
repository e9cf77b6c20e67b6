/*
 * Runs CleanEmptyDirsCmd on a real RequestArbiter over folders in a JUnit temporary folder. Each
 * message folder is made with marker(), and the command receives the set of roots it may clean
 * together with the ".nomedia" markers to consider. The first test checks which folders and
 * parents go and what count comes back. The second checks that a marker outside the roots is
 * deleted while its folder stays.
 */
package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.arbiter.ExecutorFactory;
import ru.pelraro.mailbox.arbiter.RequestArbiter;

/**
 * The attachment clean-up's last step: a folder left holding only its ".nomedia" marker goes, and
 * so do the parents it leaves empty, but never an account's attachment folder itself nor anything
 * outside it.
 */
@RunWith(RobolectricTestRunner.class)
public class CleanEmptyDirsTest {

    /**
     * JUnit deletes the folder and everything in it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RequestArbiter arbiter;
    private File attachments;

    @Before
    public void setUp() throws IOException {
        arbiter = new RequestArbiter(RuntimeEnvironment.getApplication(), new ExecutorFactory());
        // Creates tmp/user@test/attachments, the single root the tests clean.
        attachments = tmp.newFolder("user@test", "attachments");
    }

    @After
    public void tearDown() {
        arbiter.stop(1, TimeUnit.SECONDS);
    }

    @Test
    public void emptiedMessageFoldersGoUpToTheAttachmentFolder() throws Exception {
        File emptied = marker(new File(attachments, "inbox/1001"));
        File kept = marker(new File(attachments, "inbox/1002"));
        assertTrue(new File(kept.getParentFile(), "photo.jpg").createNewFile());
        File lastInFolder = marker(new File(attachments, "sent/2001"));

        // Passes all three markers; only the one beside photo.jpg has company.
        Object deleted = clean(Collections.singleton(attachments), emptied, kept, lastInFolder);

        // The result is expected to be 2, even though three folders go (inbox/1001, sent/2001 and
        // then the emptied sent).
        assertEquals(2, deleted);
        assertFalse(emptied.getParentFile().exists());
        assertTrue(new File(attachments, "inbox/1002/photo.jpg").exists());
        // The marker beside photo.jpg stays, so inbox/1002 and inbox keep their contents.
        assertTrue(kept.exists());
        // the folder of "sent" is left empty too, the attachment folder stays
        assertFalse(new File(attachments, "sent").exists());
        assertTrue(attachments.isDirectory());
    }

    @Test
    public void foldersOutsideTheCleanedRootsStay() throws Exception {
        File outside = marker(new File(tmp.getRoot(), "other/3001"));

        clean(Collections.singleton(attachments), outside);

        // The marker itself is expected to be gone, but its folder must stay because it lies
        // outside every root.
        assertFalse(outside.exists());
        assertTrue(outside.getParentFile().isDirectory());
    }

    /**
     * Wraps the roots in a CommandConfig and the markers in a set, runs the command on the
     * arbiter, and returns its raw result after at most 5 seconds.
     */
    private Object clean(Set<File> roots, File... markers) throws Exception {
        CleanEmptyDirsCmd.CleanEmptyDirsParams params = new CleanEmptyDirsCmd.CleanEmptyDirsParams(
                new CommandConfig(roots), new HashSet<>(Arrays.asList(markers)));
        return new CleanEmptyDirsCmd(params).execute(arbiter).get(5, TimeUnit.SECONDS);
    }

    private static File marker(File dir) throws IOException {
        // Asserting on mkdirs and createNewFile ensures each folder and marker is new, so a
        // repeated path fails the test.
        assertTrue(dir.mkdirs());
        File nomedia = new File(dir, ".nomedia");
        assertTrue(nomedia.createNewFile());
        return nomedia;
    }
}
