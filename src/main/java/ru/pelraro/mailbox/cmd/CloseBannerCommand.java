/*
 * Marks the given advertising banners invisible by running one database command as the only child
 * of this composite. The row count is then turned into a status. onExecuteCommand captures the
 * count from that child's response as the child finishes. onExecute lets the children run first
 * and only then reads the captured count, so this order matters.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.MarkBannerInvisibleCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MarkBannerInvisibleCmd")
public class CloseBannerCommand extends CompositeCommand {

    private int invisibleCount;

    public CloseBannerCommand(Context context, AdvertisingBanner... banners) {
        addCommand(new MarkBannerInvisibleCommand(context, banners));
    }

    @Override
    protected Object onExecute(CommandContext context) {
        super.onExecute(context);
        // A count above zero gives OK, for example two hidden banners reported as count 2. A count
        // of zero gives ERROR, and so does a null child result, which never sets the field and
        // leaves it at 0.
        return invisibleCount > 0 ? new CommandStatus.OK<>() : new CommandStatus.ERROR();
    }

    @CheckForNull
    @Nullable
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext context) {
        Object object = super.onExecuteCommand(command, context);
        if (command instanceof MarkBannerInvisibleCommand && object != null) {
            final AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) object;
            invisibleCount = response.getCount();
        }
        return (T) object;
    }
}
