/*
 * Checks that FileArchiver.writeZip, given a FilteredTextEntry holding the constraints registered
 * with Log, stores the file in the zip with each registered value masked; the constraint travels
 * from Log.addConstraint to LogFilterProvider's instance, which the entry is built from.
 */
package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipFile;

import ru.pelraro.LogFilterProvider;
import ru.pelraro.util.log.Constraints;
import ru.pelraro.util.log.Log;

public class FileArchiverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void debugArchiveMasksValuesRegisteredWithTheLog() throws IOException {
        File prefs = folder.newFile("prefs.xml");
        Files.write(prefs.toPath(), "<string name=\"sid\">abcdef123</string>\n".getBytes(StandardCharsets.UTF_8));
        Log.addConstraint(Constraints.newFormatViolationConstraint("abcdef123", value -> "<hidden>"));

        File zip = new FileArchiver().writeZip(folder.newFile("debug.zip"), Collections.<FileArchiver.ArchiveEntry>singletonList(
                new FileArchiver.FilteredTextEntry(prefs, new ArrayList<>(LogFilterProvider.getInstance().getConstraints()))));

        try (ZipFile archive = new ZipFile(zip)) {
            String text = new String(archive.getInputStream(archive.getEntry("prefs.xml")).readAllBytes(), StandardCharsets.UTF_8);
            // The entry keeps the file's name, the value becomes <hidden>, and the line written
            // with "\n" comes back ending in the platform line separator.
            assertEquals("<string name=\"sid\"><hidden></string>" + System.getProperty("line.separator"), text);
        }
    }
}
