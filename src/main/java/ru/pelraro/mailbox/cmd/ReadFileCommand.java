/*
 * Reads the whole text file named by the command's path parameter on the FILE_IO executor and
 * hands the text to the subclass's parseContent. A missing file, a read error or an empty file
 * each give a null result without calling the parser. Each line is followed by a newline, so
 * non-empty text always ends with one.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ReadFileCommand")
public abstract class ReadFileCommand<R> extends Command<String, R> {
    private final static Log log = Log.getLog(ReadFileCommand.class);

    public ReadFileCommand(String filePath) {
        super(filePath);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("FILE_IO");
    }

    @Override
    protected R onExecute(CommandContext commandContext) {
        String fileContent = readFileContent();
        // This catches both the null from a missing file or a failed read and the empty string
        // from an empty file, so parseContent only ever sees non-empty text.
        if (TextUtils.isEmpty(fileContent)) {
            return null;
        }
        return parseContent(fileContent);
    }

    @Nullable
    private String readFileContent() {
        String result = null;
        FileInputStream stream = null;
        try {
            File f = new File(getParams());
            // A missing path returns null before any stream is opened; the finally block still
            // runs, with stream null.
            if (!f.exists()) {
                return null;
            }
            stream = new FileInputStream(f);
            result = readLines(stream);
        } catch (IOException e) {
            // Read errors are logged and swallowed, and the result stays null even if some lines
            // were read.
            log.e("Unable to read file from disk", e);
        } finally {
            // Closing in finally releases the file when reading fails; on success the reader has
            // already closed it, and closing a FileInputStream again has no effect.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    log.e("Unable to close input stream", e);
                }
            }
        }
        return result;
    }

    private String readLines(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // readLine strips line terminators, so each line gets a newline added back: lines a
            // and b become "a\nb\n".
            builder.append(line).append("\n");
        }
        reader.close();
        return builder.toString();
    }

    @Nullable
    protected abstract R parseContent(String json);
}
