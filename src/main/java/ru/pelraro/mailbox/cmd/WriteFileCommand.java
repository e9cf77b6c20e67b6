/*
 * Serializes a value with the subclass's serialize method and writes it as UTF-8 text on the file
 * I/O executor. The text goes to a sibling file named path plus "temp", which is then renamed onto
 * the destination. The command's result is whether that rename succeeded.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "WriteFileCommand")
public abstract class WriteFileCommand<P> extends Command {

    private static final Log log = Log.getLog(WriteFileCommand.class);

    public static class WriteFileParams<P> {

        private final String path;

        private final P value;

        private WriteFileParams(String path, P value) {
            this.path = path;
            this.value = value;
        }

        public String getPath() {
            return path;
        }

        public P getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof WriteFileParams)) return false;

            WriteFileParams that = (WriteFileParams) o;

            // Two params are equal when both path and value are equal, with null matching only
            // null.
            return !(path != null ? !path.equals(that.path) : that.path != null) && !(value != null ? !value.equals(that.value) : that.value != null);

        }

        @Override
        public int hashCode() {
            int result = path != null ? path.hashCode() : 0;
            result = 31 * result + (value != null ? value.hashCode() : 0);
            return result;
        }
    }

    @Override
    protected Object onExecute(CommandContext context) {
        return writeContent(context);
    }

    public WriteFileCommand(String path, P value) {
        super(new WriteFileParams<>(path, value));
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("FILE_IO");
    }

    protected Boolean writeContent(CommandContext context) {
        final String writeText = serialize(((WriteFileParams<P>) getParams()).getValue());
        // A null or empty serialization is never written and yields false, leaving any existing
        // file untouched.
        return !TextUtils.isEmpty(writeText) && writeToFile(writeText);
    }



    private boolean writeToFile(String writeText) {
        FileOutputStream output = null;
        try {
            // The destination is never opened for writing, so a failed write leaves its previous
            // contents in place.
            final File fileToAlter = new File(((WriteFileParams) getParams()).getPath() + "temp");
            output = new FileOutputStream(fileToAlter);
                output.write(writeText.getBytes("UTF-8"));
            // Closing before the rename releases the temporary file. The finally block closes it
            // again, which FileOutputStream tolerates.
            output.close();
            File destinationFile = new File(((WriteFileParams) getParams()).getPath());
            // renameTo returns false rather than throwing when it fails, and that false becomes
            // the command's result.
            return fileToAlter.renameTo(destinationFile);
        } catch (IOException e) {
            // An I/O failure is logged, and the method falls through to return false.
            log.e("Error while updating configuration", e);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    log.e("Error while closing configuration file stream", e);
                }
            }
        }
        return false;
    }

    /**
     * Return null or an empty string to skip writing.
     */
    @Nullable
    protected abstract String serialize(P value);
}
