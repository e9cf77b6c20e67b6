/*
 * Stores the per-account on/off setting for threads as a boolean in the app's default shared
 * preferences. The command runs on the single executor named FILE_IO. onExecute hands off to
 * executeSave, which derives the preference key from the account profile in Params and writes
 * Params.enabled under that key.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ThreadsSettingsSaveLocalCommand")
public class SaveThreadsSettingsCommand extends Command {

    private static transient final Log LOG = Log.getLog(SaveThreadsSettingsCommand.class);
    /**
     * Android context used to reach shared preferences. It is distinct from the CommandContext
     * parameter of the execute methods, which shadows its name.
     */
    private final Context context;

    public SaveThreadsSettingsCommand(Context context, Params params) {
        super(params);
        LOG.d("init");
        this.context = context;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("FILE_IO");
    }

    @Override
    protected Object onExecute(CommandContext context) {
        return executeSave(context);
    }

    /**
     * Uses this.context, not the CommandContext argument, to reach preferences. apply() updates
     * the in-memory preferences at once and writes to disk in the background, so the empty
     * CommandResult is returned before the write reaches disk.
     */
    protected CommandResult executeSave(CommandContext context) {
        String threadPreferenceValueKey = ThreadPreferenceActivity
                .threadsPrefKey(((Params) getParams()).account.getProfile());
        LOG.d("threadPreferenceValueKey, =" + threadPreferenceValueKey);
        LOG.d("set thread enabled to , =" + ((Params) getParams()).enabled);
        PreferenceManager.getDefaultSharedPreferences(this.context).edit()
                .putBoolean(threadPreferenceValueKey, ((Params) getParams()).enabled).apply();
        return new CommandResult();
    }

    public static class Params {

        private final MailboxContext account;
        private final boolean enabled;

        public Params(MailboxContext account, boolean enabled) {
            this.account = account;
            this.enabled = enabled;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Params params = (Params) o;

            if (enabled != params.enabled) return false;
            return account != null ? account.equals(params.account) : params.account == null;

        }

        @Override
        public int hashCode() {
            // Combines the two fields that equals compares; for example, a null account with
            // enabled true gives 31 * 0 + 1 = 1.
            int result = account != null ? account.hashCode() : 0;
            result = 31 * result + (enabled ? 1 : 0);
            return result;
        }
    }
}
