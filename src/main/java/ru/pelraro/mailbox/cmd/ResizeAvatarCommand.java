/*
 * Prepares an image as an avatar on the "FILE_IO" single-command executor. resizeImage asks
 * ImageResizeUtils.Resizer to fit the source within maxSize. For COMPRESSED it reads the
 * compressed file at the result path, and for NO_NEED_COMPRESS it reads the original source;
 * either way readResizedImage decodes a BitmapDrawable, reads the rotation and returns it in an OK
 * status. Every other status goes through buildErrorStatus, which maps it to a DetailErrorCode
 * inside an ERROR status.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mailbox.cmd.resize.FileInputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.cmd.resize.InputStreamWrapper;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class ResizeAvatarCommand extends Command<ResizeAvatarCommand.ResizeParams, CommandStatus<?>> {

    /**
     * Set by resizeImage on each run; buildErrorStatus reads it, so it may only be called after a
     * resize.
     */
    private ImageResizeUtils.Status resizeStatus;
    private final Context context;
    private ChangeAvatarCommand.DetailErrorCode errorCode;
    /**
     * Null unless the status is COMPRESSED, so a ResizedImage built from the original source has a
     * null path.
     */
    private String compressedPath;

    @Override
    protected CommandStatus<?> onExecute(final CommandContext context) {
        return resizeImage(context);
    }

    public ResizeAvatarCommand(Context context, ResizeParams params) {
        super(params);
        this.context = context;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("FILE_IO");
    }

    protected CommandStatus<?> resizeImage(CommandContext context) {
        ImageResizeUtils.Resizer imageResizeUtils = new ImageResizeUtils.Resizer(getParams().source);
        resizeStatus = imageResizeUtils.resize(this.context, getParams().maxSize);
        if (resizeStatus.equals(ImageResizeUtils.Status.COMPRESSED)) {
            compressedPath = imageResizeUtils.getResultPath();
            // COMPRESSED with no result path reaches buildErrorStatus, where this status matches
            // neither branch and becomes AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED.
            return compressedPath != null ? readResizedImage(new FileInputStreamWrapper(compressedPath)) : buildErrorStatus();
        } else if (resizeStatus.equals(ImageResizeUtils.Status.NO_NEED_COMPRESS)) {
            return readResizedImage(getParams().source);
        }
        return buildErrorStatus();
    }

    protected CommandStatus<?> buildErrorStatus() {
        if (resizeStatus.equals(ImageResizeUtils.Status.IMAGE_SIZE_TOO_SMALL)) {
            errorCode = ChangeAvatarCommand.DetailErrorCode.PHOTO_TOO_SMALL;
        } else if (resizeStatus.equals(ImageResizeUtils.Status.CANT_OPEN_SOURCE_FILE)) {
            errorCode = ChangeAvatarCommand.DetailErrorCode.UNKNOWN_FORMAT;
        } else {
            // Every status not listed above, including unexpected ones, is reported as the
            // size-limit error.
            errorCode = ChangeAvatarCommand.DetailErrorCode.AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED;
        }
        // Each branch above assigns a code, so the returned ERROR carries the DetailErrorCode as
        // its data.
        return errorCode != null ? (new CommandStatus.ERROR<>(errorCode)) : (new CommandStatus.ERROR<>());
    }

    private CommandStatus<?> readResizedImage(InputStreamWrapper fileInputStreamWrapper) {
        CommandStatus<?> result;
        InputStream is = null;
        try {
            is = fileInputStreamWrapper.openInputStream(context);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            // Rotation is taken from the wrapper's own file path: the compressed file when one was
            // written, otherwise the original source.
            int rotation = ImageResizeUtils.getRotation(fileInputStreamWrapper.getFilePath());
            result = new CommandStatus.OK<>(new ResizedImage(drawable, compressedPath, rotation, fileInputStreamWrapper));
        } catch (FileNotFoundException e) {
            result = new CommandStatus.ERROR<>(e);
        } finally {
            // The stream is closed in every outcome, and a failed close is only printed, leaving
            // the result unchanged.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Payload of the OK status: the drawable to show, the compressed path or null, the rotation
     * and the source wrapper it was read from.
     */
    public static class ResizedImage {
        private final Drawable drawable;
        private final String path;
        private final int rotation;
        private final InputStreamWrapper source;

        public ResizedImage(Drawable drawable, String path, int rotation, InputStreamWrapper source) {
            this.drawable = drawable;
            this.path = path;
            this.rotation = rotation;
            this.source = source;
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public String getPath() {
            return path;
        }

        public int getRotation() {
            return rotation;
        }
    }

    /**
     * maxSize is passed unchanged to Resizer.resize; this class sets no unit for it.
     */
    public static class ResizeParams {
        private final InputStreamWrapper source;
        private final int maxSize;

        public ResizeParams(InputStreamWrapper source, int maxSize) {
            this.source = source;
            this.maxSize = maxSize;
        }
    }
}
