/*
 * Writes plain text files and zip archives. writeText opens a UTF-8 writer on the target, passes
 * it to a callback, and then flushes and closes it. writeZip opens a zip stream on the target and
 * asks each ArchiveEntry to write itself in list order. Each entry opens its source file, starts a
 * zip entry named after that file, lets its subclass copy the content, and then closes the entry
 * and the source. RawFileEntry copies bytes unchanged, while FilteredTextEntry rewrites the text
 * line by line through a list of constraints.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;

import com.google.api.client.util.Charsets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.pelraro.util.log.FilteringStrategy;

class FileArchiver {

    public File writeText(File target, PrintWriterAction action) throws IOException {
        PrintWriter writer = null;
        try {
            // FileOutputStream creates or truncates the target. An exception thrown by the action
            // propagates after the finally block has flushed and closed the writer.
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(target), "UTF-8")));
            action.write(writer);
        } finally {
            if (writer != null) {
                writer.flush();
                writer.close();
            }
        }
        return target;
    }

    public File writeZip(File target, List<ArchiveEntry> entries) throws IOException {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(target));
            // An empty list still produces a valid zip with no entries.
            for (ArchiveEntry entry : entries) {
                entry.writeTo(out);
            }
            // Closing inside the try writes the zip's central directory and lets a close failure
            // propagate. Nulling the reference stops the finally block from closing a second time.
            // That block only runs after an earlier failure and swallows its own close error, so
            // the original exception is the one reported.
            out.close();
            out = null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return target;
    }

    interface PrintWriterAction {
        void write(PrintWriter writer);
    }

    public static class FilteredTextEntry extends ArchiveEntry {
        /**
         * readLine strips line terminators, so the platform separator is added back. Output line
         * endings therefore follow the device, not the source file.
         */
        private static final String LINE_SEPARATOR = System.getProperty("line.separator");
        private final List<FilteringStrategy.Constraint> constraints;

        public FilteredTextEntry(File targetFile, @NonNull List<FilteringStrategy.Constraint> constraints) {
            super(targetFile);
            this.constraints = constraints;
        }

        @Override
        public void writeEntry(FileInputStream input, ZipOutputStream output) throws IOException {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(input, Charsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    String filteredLine = applyConstraints(line + LINE_SEPARATOR);
                    output.write(filteredLine.getBytes(Charsets.UTF_8));
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        /**
         * Constraints run in list order, and each receives the previous one's output. An empty
         * list returns the line unchanged.
         */
        private String applyConstraints(String line) {
            String result = line;
            if (line != null) {
                for (FilteringStrategy.Constraint constraint : constraints) {
                    result = constraint.apply(result);
                }
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Two filtered entries are equal only if they have the same concrete class, the same
            // file (through super.equals) and equal constraint lists.
            if (o == null || getClass() != o.getClass() || !super.equals(o)) {
                return false;
            }

            FilteredTextEntry that = (FilteredTextEntry) o;

            if (!constraints.equals(that.constraints)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + constraints.hashCode();
            return result;
        }
    }

    public static class RawFileEntry extends ArchiveEntry {
        public RawFileEntry(File targetFile) {
            super(targetFile);
        }

        @Override
        public void writeEntry(FileInputStream input, ZipOutputStream output) throws IOException {
            // read returns -1 at end of stream. A zero-length read writes nothing and the loop
            // continues.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) >= 0) {
                output.write(buffer, 0, len);
            }
        }
    }

    /**
     * Equality and hashing use only the file, and only between entries of the same concrete class.
     */
    public static abstract class ArchiveEntry {
        protected final File file;

        protected ArchiveEntry(@NonNull File targetFile) {
            this.file = targetFile;
        }

        public void writeTo(ZipOutputStream output) throws IOException {
            FileInputStream input = null;
            try {
                input = new FileInputStream(file);
                // The entry name is the file's last path segment only. Two files with the same
                // name in different directories collide, and putNextEntry throws ZipException for
                // the duplicate.
                output.putNextEntry(new ZipEntry(file.getName()));
                writeEntry(input, output);
            } finally {
                if (output != null) {
                    // closeEntry runs in finally, so a failed copy still ends the current entry
                    // before the source stream is closed.
                    output.closeEntry();
                }
                if (input != null) {
                    input.close();
                }
            }
        }

        public abstract void writeEntry(FileInputStream inputStream, ZipOutputStream outputStream) throws IOException;

        @Override
        public String toString() {
            return file.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ArchiveEntry that = (ArchiveEntry) o;

            if (!file.equals(that.file)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return file.hashCode();
        }
    }
}
