package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Saves an image of a mail into a folder of the device: the image is loaded as the mail view
 * loads it and written there under the last part of its address. The result is OK with the saved
 * file, or ERROR when the image could not be loaded or written.
 */
public class PositionSelector extends Command<PositionSelector.Params, CommandStatus<?>> {

    private final Context context;

    public PositionSelector(Context context, Params params) {
        super(params);
        this.context = context;
    }

    @Override
    protected Object onExecute(CommandContext commandContext) {
        LoadImageCommand.ImageResult image = new LoadImageCommand(context, LoadImageCommand.Downloader.COMMON,
                getParams().imageParams).loadImage(commandContext);
        BitmapDrawable drawable = image.getDrawable();
        if (drawable == null || drawable.getBitmap() == null) {
            return new CommandStatus.ERROR<Object>();
        }
        File dir = new File(getParams().destination);
        File file = new File(dir, fileName(getParams().imageParams.getUrl()));
        OutputStream out = null;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return new CommandStatus.ERROR<Object>();
            }
            out = new FileOutputStream(file);
            Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            drawable.getBitmap().compress(format, 100, out);
            return new CommandStatus.OK<File>(file);
        } catch (IOException e) {
            return new CommandStatus.ERROR<Object>(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static String fileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name != null) {
            name = name.substring(name.lastIndexOf('/') + 1);
        }
        return TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)
                ? "image_" + System.currentTimeMillis() + ".jpg" : name;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("FILE_IO");
    }

    /**
     * The image to save and the folder to save it in.
     */
    public static class Params {

        private final LoadImageCommand.ImageParams imageParams;
        private final String destination;

        public Params(LoadImageCommand.ImageParams imageParams, String destination) {
            this.imageParams = imageParams;
            this.destination = destination;
        }
    }
}
