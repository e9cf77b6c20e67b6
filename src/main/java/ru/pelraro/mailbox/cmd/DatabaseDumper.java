package ru.pelraro.mailbox.cmd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes a text dump of database tables into a file; what is dumped is up to the
 * {@link Dumpable}.
 */
class DatabaseDumper {

    /**
     * Writes its tables as text.
     */
    interface Dumpable {
        void dumpTables(PrintWriter out);
    }

    /**
     * Replaces the file with the dump.
     *
     * @return the file written
     */
    File writeDump(File file, Dumpable dumpable) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create directory " + parent);
        }
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
        try {
            dumpable.dumpTables(out);
        } finally {
            out.close();
        }
        if (out.checkError()) {
            throw new IOException("Cannot write dump to " + file);
        }
        return file;
    }
}
