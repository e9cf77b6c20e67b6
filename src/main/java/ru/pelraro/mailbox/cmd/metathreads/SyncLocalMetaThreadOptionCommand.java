/*
 * Copies one boolean into the default shared preferences. Params carry a login and the enabled
 * flag, and onExecute stores the flag under the key ThreadPreferenceActivity derives for that
 * login. It then reports OK. The command runs on the executor the command context gives for
 * "FILE_IO", not on the caller's thread.
 */
package ru.pelraro.mailbox.cmd.metathreads;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Stores an account's meta threads option (as the server has it) in the preference the thread
 * settings screen reads.
 */
public class SyncLocalMetaThreadOptionCommand extends Command<SyncLocalMetaThreadOptionCommand.Params, CommandStatus<?>> {

    private final Context context;

    public SyncLocalMetaThreadOptionCommand(Context context, Params params) {
        super(params);
        // Keeps the application context, so a queued command does not hold a shorter-lived context
        // such as an Activity alive.
        this.context = context.getApplicationContext();
    }

    @Override
    protected CommandStatus<?> onExecute(CommandContext commandContext) {
        // commit() writes synchronously on the executor thread, so the value is stored by the time
        // the OK status is returned.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(ThreadPreferenceActivity.metaThreadsPrefKeyForLogin(getParams().login), getParams().enabled)
                .commit();
        return new CommandStatus.OK<>();
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("FILE_IO");
    }

    public static class Params {
        private final String login;
        private final boolean enabled;

        public Params(String login, boolean enabled) {
            this.login = login;
            this.enabled = enabled;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Params params = (Params) o;
            // Equality covers both fields; login must not be null, or equals and hashCode throw
            // NullPointerException.
            return enabled == params.enabled && login.equals(params.login);
        }

        @Override
        public int hashCode() {
            return 31 * login.hashCode() + (enabled ? 1 : 0);
        }
    }
}
