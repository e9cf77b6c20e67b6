/*
 * Uploads a new avatar for the mailbox account and then refreshes the local avatar state. The
 * constructor queues a ChangeAvatarCommand, and onExecuteCommand inspects that command's result.
 * On an OK status it appends two follow-up commands to this composite: first one that clears the
 * cached avatar for the profile's login, then an AvatarUpdateCmd carrying the uploaded file path.
 * On an ERROR status whose data is a DetailErrorCode, the code is stored for callers to read
 * through getErrorCode once execution ends.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.ImageLoader;
import ru.pelraro.mailbox.cmd.server.AvatarUpdateCmd;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.MailboxContext;

public class AvatarUploadCommand extends BaseMailboxCommand {

    /**
     * Stays null after a successful upload and after failures that carry no DetailErrorCode, so
     * null does not by itself mean success.
     */
    private ChangeAvatarCommand.DetailErrorCode errorCode;

    public AvatarUploadCommand(Context context, MailboxContext mailboxContext, String filePath,
                               ProgressObserver<ChangeAvatarCommand.Progress> observer) {
        super(context, mailboxContext);
        addCommand(new ChangeAvatarCommand(context, new ChangeAvatarCommand.Params(mailboxContext, filePath), observer));
    }

    public ChangeAvatarCommand.DetailErrorCode getErrorCode() {
        return errorCode;
    }

    private void setErrorCode(ChangeAvatarCommand.DetailErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext context) {
        T result = super.onExecuteCommand(command, context);
        if (command instanceof ChangeAvatarCommand) {
            if (result != null) {
                // Only the ChangeAvatarCommand result reaches this branch; results of the two
                // follow-up commands queued here fall through untouched.
                if (CommandStatusUtils.statusOK(result)) {
                    String login = getMailboxContext().getProfile().getLogin();
                    addCommand(ImageLoader.from(getContext()).forAccount(login).createClearAvatarCommand(getContext()));
                    // The path comes from the executed command's own params, so it matches exactly
                    // the file that was uploaded.
                    addCommand(new AvatarUpdateCmd(((ChangeAvatarCommand) command).getParams().getFilePath()));
                } else if (result instanceof CommandStatus.ERROR) {
                    CommandStatus.ERROR<?> status = (CommandStatus.ERROR<?>) result;
                    if (status.getData() instanceof ChangeAvatarCommand.DetailErrorCode) {
                        setErrorCode((ChangeAvatarCommand.DetailErrorCode) status.getData());
                    }
                }
            }
        }
        return result;
    }

}
