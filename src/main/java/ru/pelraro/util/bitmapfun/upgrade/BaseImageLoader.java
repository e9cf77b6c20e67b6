/*
 * Loads images for views through an AvatarLoader. processBitmap downloads the image, copies the
 * download's freshness data onto the request, and decodes the bytes, either sampled from a
 * downloaded file or straight from the stream. The constructor draws the default avatar once into
 * a square bitmap that views show while they load. The public load methods and the cache getter
 * hand off to ImageWorker.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.my.mail.R;

import java.io.InputStream;

import ru.pelraro.util.bitmapfun.upgrade.ImageCache.LoadResult;

/**
 * An image worker that loads through a downloader: the downloader fetches the bytes (and tells
 * how long they stay fresh), and they are decoded at the size asked for. Views show the default
 * avatar until their image arrives.
 */
public abstract class BaseImageLoader extends ImageWorker {

    /**
     * The default avatar, drawn once per loader and registered as the loading bitmap.
     */
    protected Bitmap placeholderBitmap;

    protected BaseImageLoader(Context context) {
        super(context);
        // The placeholder's side in pixels; drawToBitmap makes it square, so 48 gives a 48x48
        // bitmap.
        int size = context.getResources().getDimensionPixelSize(R.dimen.default_avatar_size);
        placeholderBitmap = drawToBitmap(ContextCompat.getDrawable(context, R.drawable.avatar), size);
        setLoadingBitmap(placeholderBitmap);
    }

    public void loadImage(ImageRequest request, ImageCallbackView view, int width, int height, AvatarLoader downloader, Context context) {
        loadImageIntoView(request, view, width, height, downloader, context);
    }

    /**
     * Loads the image on the calling thread: from memory, the disk cache, or the downloader.
     */
    @Nullable
    public BitmapDrawable loadDrawable(ImageRequest request, int width, int height, AvatarLoader downloader, Context context) {
        return loadBitmapBlocking(request, width, height, downloader, context);
    }

    public ImageCache getImageCache() {
        return getMemoryCache();
    }

    @Nullable
    @Override
    protected LoadResult processBitmap(ImageRequest request, int width, int height, Context context, AvatarLoader downloader) {
        AvatarLoader.DownloadResult download = downloader.downloadToStream(request, context, width, height);
        InputStream stream = download.getStream();
        try {
            if (!download.isOk()) {
                return null;
            }
            // These getters are read after downloadToStream, so they must describe this download.
            // ImageCache.putBitmap later writes these request fields into the cache row.
            request.setExpiredDate(downloader.getExpiredDate());
            request.setMaxAge(downloader.getMaxAge());
            request.setEtag(downloader.getEtag());
            request.setLocalAvatar(downloader.isLocalAvatar());
            // A downloaded file is decoded down-sampled to width and height, while a plain stream
            // is decoded at full size.
            Bitmap bitmap = download.getFile() != null
                    ? BitmapSampler.decodeSampledBitmap(download.getFile().getPath(), width, height)
                    : BitmapFactory.decodeStream(stream);
            return bitmap == null ? null : new LoadResult(bitmap, download.getFile());
        } finally {
            StreamUtils.closeQuietly(stream);
        }
    }

    /**
     * Returns a size-by-size ARGB bitmap; when the drawable is null, the bitmap stays blank and
     * transparent.
     */
    private static Bitmap drawToBitmap(Drawable drawable, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        if (drawable != null) {
            drawable.setBounds(0, 0, size, size);
            drawable.draw(new Canvas(bitmap));
        }
        return bitmap;
    }
}
