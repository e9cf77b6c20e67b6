/*
 * Checks a PIN code against a PinStorage as a command: the executor named "IPC" runs it, onExecute
 * delegates to checkPinStatus, and the storage's CheckPinStatus becomes the command's result.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;

import ru.pelraro.fragments.settings.pin.CheckPinStatus;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.fragments.settings.pin.PinStorage;

public class CheckPinCmd extends Command<PinCode, CheckPinStatus> {
    private PinStorage pinManager;

    public CheckPinCmd(PinStorage pinManager, PinCode params) {
        super(params);
        this.pinManager = pinManager;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("IPC");
    }

    /**
     * The CommandContext is unused; the PIN given to the constructor is the only input.
     */
    protected CheckPinStatus checkPinStatus(CommandContext commandContext) {
        return pinManager.checkPin(getParams());
    }

    @Override
    protected Object onExecute(CommandContext commandContext) {
        return checkPinStatus(commandContext);
    }
}
