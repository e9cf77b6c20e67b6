/*
 * Decodes an image file into a bitmap scaled down for a square target size, running on the
 * executor that selectCodeExecutor picks by the name "FILE_IO". onExecute hands off to loadBitmap,
 * which reads the path and size from the Params given at construction. A null path yields a Result
 * whose bitmap is null. When the sampler raises a memory holder exception, the error its builder
 * produces, given the stored Context, is thrown instead.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.util.DecodeBitmapFileMemoryError;
import ru.pelraro.util.bitmapfun.upgrade.BitmapSampler;

class DecodeBitmapCommand extends Command<DecodeBitmapCommand.Params, DecodeBitmapCommand.Result> {

    private final Context context;

    public static class Result {

        private final Bitmap bitmap;

        public Result(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * Null when Params carried no path.
         */
        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    public static class Params {

        /**
         * Passed as both the width and the height bound to the sampler, so the request is always
         * square.
         */
        private final int size;
        private final String path;

        public Params(int size, String path) {
            this.size = size;
            this.path = path;
        }
    }

    @Override
    protected Result onExecute(CommandContext commandContext) {
        return loadBitmap(commandContext);
    }

    public DecodeBitmapCommand(Context context, Params params) {
        super(params);
        this.context = context;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("FILE_IO");
    }

    protected Result loadBitmap(CommandContext commandContext) {
        Bitmap bitmap = null;
        if (getParams().path != null) {
            try {
                bitmap = BitmapSampler.decodeSampledBitmap(getParams().path, getParams().size, getParams().size);
            } catch (DecodeBitmapFileMemoryError.HolderException e) {
                // The Context stored by the constructor is used only here, to build the error that
                // replaces the holder exception.
                throw e.getBuilder().build(context);
            }
        }
        return new Result(bitmap);
    }
}
