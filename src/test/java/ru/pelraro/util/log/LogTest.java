/*
 * Checks the two outputs of Log: the logcat output, filtered by the level and tag that @LogConfig
 * sets on the class passed to getLog, and the file output, where lines are masked by the
 * registered constraints and written when commit is called. tearDown clears the log file so that
 * later tests do not write to it.
 */
package ru.pelraro.util.log;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sets W as the lowest level that is written; its tag is also the one used to look up lines in
     * ShadowLog and in the file.
     */
    @LogConfig(logLevel = Level.W, logTag = "Quiet")
    private static class Quiet {
    }

    @After
    public void tearDown() {
        Log.setLogFile(null);
    }

    @Test
    public void writesOnlyFromTheConfiguredLevelUnderTheConfiguredTag() {
        Log log = Log.getLog(Quiet.class);
        log.d("hidden");
        log.w("shown");

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Quiet");
        assertEquals(1, items.size());
        assertEquals("shown", items.get(0).msg);
        // The W level is written at logcat priority WARN.
        assertEquals(android.util.Log.WARN, items.get(0).type);
    }

    @Test
    public void commitAppendsTheMaskedLinesToTheLogFile() throws Exception {
        File file = folder.newFile("log.txt");
        Log.setLogFile(file);
        // The constraint keeps the first two characters of a match and adds "***", so "s3cr3t"
        // becomes "s3***".
        Log.addConstraint(Constraints.newFormatViolationConstraint("s3cr3t", value -> value.substring(0, 2) + "***"));
        Log log = Log.getLog(Quiet.class);
        log.w("session s3cr3t");
        log.d("below level");
        Log.commit();
        log.e("after commit");
        // The second commit adds the line logged after the first commit, and the expected list
        // shows both lines in order with the debug line left out.
        Log.commit();

        // The app's own start-up work logs to the same file; only this tag's lines are checked.
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        lines.removeIf(line -> !line.contains("/Quiet: "));
        assertEquals(Arrays.asList("W/Quiet: session s3***", "E/Quiet: after commit"), lines);
    }
}
