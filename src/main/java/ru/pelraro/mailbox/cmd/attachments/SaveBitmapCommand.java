/*
 * Writes a Bitmap as a PNG to a given path and returns OK with the written file, or ERROR with the
 * exception. If the path already exists, uniqueFile picks a numbered "name(n)" variant in the same
 * directory first. The work runs on the executor stored under the key "FILE_IO".
 */
package ru.pelraro.mailbox.cmd.attachments;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.bitmapfun.upgrade.StreamUtils;
import ru.pelraro.utils.FileUtils;

public class SaveBitmapCommand extends Command<SaveBitmapCommand.BitmapParams, CommandStatus<?>> {

    public SaveBitmapCommand(BitmapParams params) {
        super(params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("FILE_IO");
    }

    @Override
    protected CommandStatus<?> onExecute(CommandContext context) {
        return executeSave(context);
    }

    protected CommandStatus<?> executeSave(CommandContext context) {
        BitmapParams params = getParams();
        CommandStatus<?> result;
        // Held outside the try so that the finally block can close the stream on every path once
        // it has been opened.
        FileOutputStream out = null;
        try {
            File file = uniqueFile(params.fileName);
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect. The boolean returned by
            // compress is not checked, so OK depends only on the file having been opened.
            params.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            result = new CommandStatus.OK<>(file);
        } catch (FileNotFoundException e) {
            result = new CommandStatus.ERROR<>(e);
        } finally {
            if (out != null) {
                StreamUtils.close(out);
            }
        }
        return result;
    }


    // An existing file gets a free "name(n)ext" variant in the same directory
    private File uniqueFile(final String path) {
        File file = new File(path);
        if (file.exists()) {
            String name = FileUtils.getNameWithoutExtension(file.getName());
            String filterPrefix = name + "(";
            File dir = file.getParentFile();

            // The prefix filter ignores extension, so "a(1).jpg" also counts toward the index
            // chosen for "a.png". The match is case-sensitive because the filter uses startsWith.
            File[] subFiles = dir.listFiles(new PrefixFilter(filterPrefix));
            // The index is the number of "name(" files plus one. For example, with a(1).png and
            // a(2).png present the new name is a(3).png. If gaps leave that name taken, the
            // index is raised until a free name is found. A null listing, which means an I/O
            // error, gives index 0.
            int fileIndex = subFiles == null ? 0 : subFiles.length + 1;
            String extension = FileUtils.getExtension(path);

            // With an empty extension the format has only two placeholders, and String.format
            // ignores the extra argument. For example, "a" with index 2 becomes "a(2)".
            String nameFormat = getNameFormat(extension);
            file = new File(dir, String.format(nameFormat, name, fileIndex, extension));
            while (file.exists()) {
                fileIndex++;
                file = new File(dir, String.format(nameFormat, name, fileIndex, extension));
            }
        }
        return file;
    }

    private String getNameFormat(String extension) {
        return extension.length() > 0 ? "%s(%d)%s" : "%s(%d)";
    }

    private static class PrefixFilter implements FilenameFilter {

        private final String prefix;

        public PrefixFilter(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public boolean accept(File dir, String fileName) {
            return fileName.startsWith(prefix);
        }
    }

    /**
     * Equality uses getClass, so a subclass instance never equals a BitmapParams.
     */
    public static class BitmapParams {

        private final Bitmap bitmap;
        private final String fileName;

        public BitmapParams(Bitmap bitmap, String fileName) {
            this.bitmap = bitmap;
            this.fileName = fileName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            BitmapParams that = (BitmapParams) o;

            if (bitmap != null ? !bitmap.equals(that.bitmap) : that.bitmap != null) return false;
            return fileName != null ? fileName.equals(that.fileName) : that.fileName == null;

        }

        @Override
        public int hashCode() {
            int result = bitmap != null ? bitmap.hashCode() : 0;
            result = 31 * result + (fileName != null ? fileName.hashCode() : 0);
            return result;
        }
    }
}
