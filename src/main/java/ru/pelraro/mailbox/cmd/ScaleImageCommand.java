/*
 * Estimates the byte size an image attachment would have after downscaling to a chosen scale,
 * together with the sample factor that gives it, on the FILE_IO executor. It first reads only the
 * image bounds and derives a sample factor from the longer side. When that factor is not 1, it
 * decodes the image downsampled and measures its JPEG encoding at quality 100. The smaller of that
 * estimate and the original file size is reported. ACTUAL scale and any I/O failure report the
 * original size with factor 1.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.utils.ByteSizeUtils;

public class ScaleImageCommand extends Command {

    /**
     * Android context for opening attachment streams; it is separate from the CommandContext
     * passed to execute.
     */
    private final Context context;


    @Override
    protected Object onExecute(CommandContext context) {
        return computeImageSize(context);
    }

    public ScaleImageCommand(Context context, ImageSizeParams params) {
        super(params);
        this.context = context;
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("FILE_IO");
    }

    protected ImageSizeResult computeImageSize(CommandContext context) {
        ImageSizeResult computeResult;

        // The original size, reported whenever no smaller estimate is obtained.
        double fileSize = ((ImageSizeParams) getParams()).attach.getFileSizeInBytes();
        if (((ImageSizeParams) getParams()).scaleSize == CalcImageAttachSizes.ScaleSize.ACTUAL) {
            computeResult = new ImageSizeResult(fileSize, 1);
        } else {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            opts.inJustDecodeBounds = true;
            Rect rect = new Rect();

            try {
                InputStream is = ((ImageSizeParams) getParams()).attach.getInputStreamBlocking(this.context);
                try {
                    BitmapFactory.decodeStream(is, rect, opts);
                } finally {
                    // Closed in finally because the attachment is opened again for the full decode
                    // below.
                    is.close();
                }
                // The longer side drives sampling; for example, a 4000x3000 image gives 4000.
                int originSize = Math.max(opts.outHeight, opts.outWidth);
                opts.inSampleSize = ImageResizeUtils.calculateInSampleSize(originSize,
                        ((ImageSizeParams) getParams()).scaleSize.getSize());
                opts.inJustDecodeBounds = false;
                // A factor of 1 means no downscaling, so the original size is reported without a
                // full decode.
                if (opts.inSampleSize == 1) {
                    computeResult = new ImageSizeResult(fileSize, opts.inSampleSize);
                } else {
                    // A second stream is needed because the first was consumed and closed by the
                    // bounds decode.
                    InputStream hardComputeStream = ((ImageSizeParams) getParams()).attach.
                            getInputStreamBlocking(this.context);
                    Bitmap image;
                    try {
                        image = BitmapFactory.decodeStream(hardComputeStream, rect, opts);
                    } finally {
                        hardComputeStream.close();
                    }
                    double newSize = compressedSize(image);
                    // If re-encoding is not smaller, for example 1.2 MB against a 1 MB file, the
                    // original size and factor 1 are reported instead.
                    computeResult = newSize < fileSize ? new ImageSizeResult(newSize, opts.inSampleSize) :
                            new ImageSizeResult(fileSize, 1);
                }
            } catch (IOException e) {
                // An I/O failure in either read falls back to the original size and factor 1.
                computeResult = new ImageSizeResult(fileSize, 1);
            }
        }
        return computeResult;
    }

    private double compressedSize(Bitmap image) {
        ByteSizeUtils.ByteSizeCounter counter = new ByteSizeUtils.ByteSizeCounter();
        // Encodes into the counting stream at full quality. The bitmap is recycled right after, so
        // it must not be used again.
        image.compress(Bitmap.CompressFormat.JPEG, 100, counter);
        image.recycle();
        return counter.getByteCount();
    }

    public static class ImageSizeParams {
        private final MailAttacheEntry attach;
        private final CalcImageAttachSizes.ScaleSize scaleSize;


        public ImageSizeParams(MailAttacheEntry attach, CalcImageAttachSizes.ScaleSize size) {
            this.attach = attach;
            scaleSize = size;
        }

        public CalcImageAttachSizes.ScaleSize getScaleSize() {
            return scaleSize;
        }

        public MailAttacheEntry getAttach() {
            return attach;
        }

        @Override
        public boolean equals(Object o) {
            if (this != o) {
                if (!(o instanceof ImageSizeParams)) {
                    return false;
                } else {
                    ImageSizeParams other = (ImageSizeParams) o;
                    // Instances are equal when their attachments are equal and their scale sizes
                    // are the same enum constant; hashCode uses the same two fields.
                    return !this.attach.equals(other.attach) ? false : this.scaleSize == other.scaleSize;
                }
            } else {
                return true;
            }
        }

        @Override
        public int hashCode() {
            return this.attach.hashCode() * 31 + this.scaleSize.hashCode();
        }
    }


    /**
     * Estimated byte size and the sample factor that produced it; factor 1 goes with the original
     * file size.
     */
    public static class ImageSizeResult {
        private final double size;
        private final int sampleSize;


        public ImageSizeResult(double size, int sampleSize) {
            this.size = size;
            this.sampleSize = sampleSize;
        }

        public double getSize() {
            return size;
        }

        public int getSampleSize() {
            return sampleSize;
        }
    }

}
