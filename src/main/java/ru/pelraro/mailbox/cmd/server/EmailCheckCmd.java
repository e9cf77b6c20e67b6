/*
 * Runs one CheckEmailCmd for the given account data and collects its outcome into a
 * CheckEmailResult, which is set as the composite's result before anything runs. When the check
 * returns OK, its data is stored as the alternate-email result, and the current libverify flag
 * from configuration is recorded next to it. Any other status leaves the result at its defaults, a
 * null alternate-email result and false.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.registration.request.CheckEmailCmd;
import ru.pelraro.registration.request.GetAltEmailByNameCmd;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.utils.Locator;

public class EmailCheckCmd extends CompositeCommand {

    private AccountData accountData;
    private Context context;

    public EmailCheckCmd(Context context, AccountData accountData) {
        this.accountData = accountData;
        this.context = context;
        // The result object exists before any child runs, so the casts of getResult() in
        // onExecuteCommand always find a CheckEmailResult.
        setResult(new CheckEmailResult());
        addCommand(new CheckEmailCmd<>(this.context, new CheckEmailCmd.Params(this.accountData)));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        Object result = super.onExecuteCommand(command, commandContext);
        // Only an OK from the check command fills the result. Its data must be a
        // GetAltEmailByNameCmd.Result, or the cast fails.
        if (command instanceof CheckEmailCmd && result instanceof CommandStatus.OK) {
            ((CheckEmailResult) getResult()).setAltEmailResult((GetAltEmailByNameCmd.Result) ((CommandStatus.OK) result).getData());
            // The flag is read from the located configuration at the moment the check succeeds,
            // not when the command is built.
            boolean isLibverifyEnabled = Locator.from(context).locate(ConfigurationProvider2.class).getConfiguration().isLibverifyEnabled();
            ((CheckEmailResult)getResult()).setLibverifyEnabled(isLibverifyEnabled);
        }
        // The child's status is passed through unchanged.
        return (T) result;
    }

    public static class CheckEmailResult {
        private boolean libverifyEnabled;
        private GetAltEmailByNameCmd.Result altEmailResult;

        public boolean isLibverifyEnabled() {
            return libverifyEnabled;
        }

        public void setLibverifyEnabled(boolean libverifyEnabled) {
            this.libverifyEnabled = libverifyEnabled;
        }

        public GetAltEmailByNameCmd.Result getAltEmailResult() {
            return altEmailResult;
        }

        public void setAltEmailResult(GetAltEmailByNameCmd.Result altEmailResult) {
            this.altEmailResult = altEmailResult;
        }
    }

}
