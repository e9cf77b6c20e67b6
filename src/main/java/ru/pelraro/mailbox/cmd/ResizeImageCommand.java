/*
 * Renders an image into a square file on the "FILE_IO" executor. The source bitmap is drawn
 * through the given matrix onto a new size-by-size ARGB_8888 canvas. Canvas pixels that the
 * transformed source does not cover stay transparent. The canvas is then passed with the Context
 * to ImageResizeUtils.resize, and the returned path comes back as a ResizeResult inside OK. An
 * IOException yields ERROR.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import java.io.IOException;

import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class ResizeImageCommand extends Command {

    private Context context;

    @Override
    protected Object onExecute(CommandContext commandContext) {
        return resizeImage(commandContext);
    }

    public ResizeImageCommand(Context context, ResizeParams params){
        super(params);
        this.context = context;
    }

    protected CommandStatus<?> resizeImage(final CommandContext commandContext) {
        // size must be positive, because Bitmap.createBitmap rejects a zero or negative width or
        // height.
        Bitmap outBitmap = Bitmap.createBitmap(((ResizeParams) getParams()).size, ((ResizeParams) getParams()).size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outBitmap);
        // The matrix maps source coordinates onto the canvas. For example, a 0.5 scale applied to
        // a 400-pixel source fills a 200-pixel canvas.
        canvas.drawBitmap(((ResizeParams) getParams()).bitmap, ((ResizeParams) getParams()).matrix, new Paint());
        String filePath = null;
        try {
            filePath = ImageResizeUtils.resize(outBitmap, context, ((ResizeParams) getParams()).size, 0, 1);
            // Only the intermediate canvas bitmap is recycled, after resize has used it. The
            // source bitmap in the params is left to its owner.
            outBitmap.recycle();
        } catch (IOException e) {
            e.printStackTrace();
            return new CommandStatus.ERROR();
        }
        return new CommandStatus.OK<>(new ResizeResult(filePath));
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext executorProvider) {
        return executorProvider.getSingleCommandExecutor("FILE_IO");
    }

    /**
     * Holds the resize inputs. The outer class reads its private fields directly.
     */
    public static class ResizeParams {
        private final Bitmap bitmap;
        private final Matrix matrix;
        private final int size;

        public ResizeParams(Bitmap bitmap, Matrix matrix, int size){
            this.bitmap = bitmap;
            this.matrix = matrix;
            this.size = size;
        }
    }

    /**
     * Carries the path returned by ImageResizeUtils.resize.
     */
    public static class ResizeResult {
        private final String path;

        public ResizeResult(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

}
