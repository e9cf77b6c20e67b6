/*
 * Downloads an image and saves it as a bitmap under a given title, in two chained child commands.
 * The constructor queues the load. When the load finishes, a save is queued if a drawable came
 * back; otherwise the composite ends with an error status. The save step's result becomes the
 * composite's result.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.attachments.SaveBitmapCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class AttachmentPreviewCommand extends CompositeCommand {
    private final AttachmentPreviewParams params;

    public AttachmentPreviewCommand(Context context, AttachmentPreviewParams params) {
        this.params = params;
        addCommand(new LoadImageCommand(context, LoadImageCommand.Downloader.COMMON, params.source));
    }

    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?, R> cmd, CommandContext context) {
        R res = super.onExecuteCommand(cmd, context);
        if (cmd instanceof LoadImageCommand) {
            applyPreview(res);
        } else if (cmd instanceof SaveBitmapCommand) {
            setResult(res);
        }
        return res;
    }

    private <R> void applyPreview(R res) {
        // Assumes the load result is an ImageResult. A null drawable ends the chain with an error
        // status instead of queuing a save.
        final BitmapDrawable drawable = ((LoadImageCommand.ImageResult) res).getDrawable();
        if (drawable != null) {
            Bitmap bitmap = drawable.getBitmap();
            SaveBitmapCommand.BitmapParams saveParams = new SaveBitmapCommand.BitmapParams(bitmap, params.title);
            addCommand(new SaveBitmapCommand(saveParams));
        } else {
            setResult(new CommandStatus.ERROR<>("BitmapDrawable == null"));
        }
    }

    /**
     * Bundles the image source for the load step with the title handed to the save step.
     */
    public static class AttachmentPreviewParams {
        private final LoadImageCommand.ImageParams source;
        private final String title;

        public AttachmentPreviewParams(LoadImageCommand.ImageParams source, String title) {
            this.source = source;
            this.title = title;
        }
    }
}
