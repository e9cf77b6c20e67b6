package ru.pelraro.auth.request;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CompositeCommand;

/**
 * Runs a sign-in command and takes its status as its own result, so that subclasses can act on
 * the outcome (with the application context) as it arrives.
 */
public class AuthCommandWrapper<C extends Command<?, ?>> extends CompositeCommand {

    private final Context mAppContext;

    public AuthCommandWrapper(Context context, C command) {
        mAppContext = context.getApplicationContext();
        addCommand(command);
    }

    protected Context getAppContext() {
        return mAppContext;
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        setResult(result);
        return result;
    }
}
