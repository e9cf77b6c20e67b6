/*
 * Writes a list of archive entries into one zip file on the FILE_IO single-command executor and
 * stores the output path on the app component. Success returns OK carrying the written file. An
 * IOException is logged and returned as ERROR wrapping it. ArchiveParams carries the output file
 * and entry list and compares by value.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import ru.pelraro.AppComponent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "MakeZipArchiveCommand")
class MakeZipArchiveCommand extends Command<MakeZipArchiveCommand.ArchiveParams, CommandStatus<?>> {

    private static final Log LOG = Log.getLog(MakeZipArchiveCommand.class);

    private final Context context;
    private final FileArchiver archiver;

    MakeZipArchiveCommand(Context context, ArchiveParams params) {
        super(params);
        this.context = context;
        // Each command gets its own archiver instance.
        archiver = new FileArchiver();
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("FILE_IO");
    }

    @Override
    protected CommandStatus<?> onExecute(CommandContext context) {
        return createArchive(context);
    }

    protected CommandStatus<?> createArchive(CommandContext context) {
        CommandStatus<?> status;
        try {
            // The entry list is read when the command runs, not when it is built.
            File output = archiver.writeZip(getParams().output, getParams().inputs);
            AppComponent appComponent = Locator.from(this.context).locate(AppComponent.class);
            // The path is stored only after writeZip returns, so a failed write leaves any earlier
            // stored path untouched.
            appComponent.setDebugInfoPath(output.getPath());
            status = new CommandStatus.OK<>(output);
        } catch (IOException e) {
            LOG.e("Exception during debug info collection", e);
            status = new CommandStatus.ERROR<>(e);
        }
        return status;
    }

    /**
     * Holds the entry list by reference, so equals and hashCode follow later changes to that list.
     */
    public static final class ArchiveParams {
        private final File output;
        private final List<FileArchiver.ArchiveEntry> inputs;

        public ArchiveParams(List<FileArchiver.ArchiveEntry> inputs, File output) {
            this.output = output;
            this.inputs = inputs;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ArchiveParams that = (ArchiveParams) o;

            // Null-safe: two null outputs count as equal.
            if (output != null ? !output.equals(that.output) : that.output != null) {
                return false;
            }
            return inputs != null ? inputs.equals(that.inputs) : that.inputs == null;

        }

        @Override
        public int hashCode() {
            // Combines both fields with the 31 multiplier; a null field contributes 0.
            int result = output != null ? output.hashCode() : 0;
            result = 31 * result + (inputs != null ? inputs.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{").append(" mOutput").append(": ").append(output).append(", ");
            // TextUtils.join uses each entry's toString.
            sb.append("mInputs").append(": ").append(TextUtils.join(",", inputs));
            sb.append("}");
            return sb.toString();
        }
    }
}
