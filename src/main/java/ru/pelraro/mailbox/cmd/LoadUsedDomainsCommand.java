/*
 * Reads the bundled domains.txt asset line by line into a set of strings on the FILE_IO
 * single-command executor. It returns null when the asset cannot be opened or read.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "LoadDomainsList")
public class LoadUsedDomainsCommand extends Command<Object, Set<String>> {

    private static final Log LOG = Log.getLog(LoadUsedDomainsCommand.class);

    private final Context context;

    public LoadUsedDomainsCommand(Context context) {
        // No params; all input comes from the app assets.
        super(null);
        this.context = context;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("FILE_IO");
    }

    @Nullable
    @Override
    protected Set<String> onExecute(CommandContext context) {
        return loadDomains(context);
    }

    @Nullable
    protected Set<String> loadDomains(CommandContext context) {
        BufferedReader bufferedReader = null;
        // 99 is only an initial sizing hint. Duplicate lines collapse into one entry, and blank
        // lines are kept as empty strings.
        Set<String> result = new HashSet<>(99);
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(this.context.getAssets().open("domains.txt"), "UTF-8"));
            String domain;
            while ((domain = bufferedReader.readLine()) != null) {
                result.add(domain);
            }
            // The finally block still closes the reader after this return.
            return result;
        } catch (IOException e) {
            LOG.e("Unable to read domains from assets", e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    LOG.e("Unable to close assets stream", e);
                }
            }
        }
        // Reached only after an IOException while opening or reading. Any lines read so far are
        // dropped and null is returned.
        return null;
    }
}
