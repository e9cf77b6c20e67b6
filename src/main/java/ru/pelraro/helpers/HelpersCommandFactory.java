/*
 * Builds server commands that save one helper condition or load all helpers of a profile, wrapping
 * each in a ServerCommandRunner tied to that profile and the application context. Callers receive
 * an unexecuted command and run it on their own CommandContext, as HelpersRepository does.
 */
package ru.pelraro.helpers;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerCommandRunner;
import ru.pelraro.mailbox.cmd.server.LoadHelpersOnServerCommand;
import ru.pelraro.mailbox.cmd.server.SaveHelperOnServerCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.MailboxContext;

/** Фабрика команд для хелперов
 */
public class HelpersCommandFactory {

    private Context appContext;

    public HelpersCommandFactory(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * The result type is Object. HelpersRepository expects a CommandStatus.OK carrying a
     * HelperRecord from this command, and a List of HelperRecord from the load command.
     */
    public Command<?, Object> createSaveCommand(MailboxContext profile, HelperCondition condition) {
        SaveHelperOnServerCommand cmd = new SaveHelperOnServerCommand(appContext, new SaveHelperOnServerCommand.Params(profile, condition));
        return new ServerCommandRunner(appContext, profile, cmd);
    }

    public Command<?, Object> createLoadCommand(MailboxContext profile) {
        LoadHelpersOnServerCommand cmd = new LoadHelpersOnServerCommand(appContext, new ServerCommandEmailParams(profile));
        return new ServerCommandRunner(appContext, profile, cmd);
    }
}
