/*
 * Loads images into ImageTargets through BaseImageLoader.loadImage and picks a downloader per
 * source: content URIs, default avatars, contacts, the server, or avatar URLs built from an
 * account and a sender email. The show methods prepare a target with placeholders and then call
 * loadAvatarInto. That method builds the URL with AvatarUrlCreator unless a mark is given, and
 * shows the placeholder when no URL results. getCachedAvatar builds the same request but hands it
 * to loadDrawable and returns the drawable itself. The account email passed to the constructor
 * goes into each avatar request and scopes the three cache-clearing commands.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.my.mail.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.cache.ClearAccountCache;
import ru.pelraro.mailbox.cmd.cache.ClearEmailAvatar;
import ru.pelraro.mailbox.cmd.cache.DeleteAccountFiles;
import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.cmd.resize.UriInputStreamWrapper;
import ru.pelraro.mailbox.cmd.PreviewOutput.BitmapOutputBuffer;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MailImageLoader")
public class MailImageLoader extends BaseImageLoader {

    static final Log LOG = Log.getLog(MailImageLoader.class);

    /**
     * Set only through setBitmap and null until then; showAvatarWithFallback hands it to
     * FallbackImageTarget alongside the placeholder.
     */
    private Bitmap bitmap;
    /**
     * Pixel size of the default_avatar_size dimension, used as both width and height of avatar
     * requests.
     */
    private final int avatarSize;
    /**
     * Account email, passed as the last ImageRequest argument and as the scope of the clear
     * commands.
     */
    private final String email;

    public MailImageLoader(Context context, String email) {
        super(context);
        avatarSize = context.getResources().getDimensionPixelSize(R.dimen.default_avatar_size);
        this.email = email;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void loadFromUri(String uriStr, ImageTarget imageView, int width, int height, Context context) {
        // Decodes the content URI downsampled to the requested size and re-encodes it as JPEG
        AvatarLoader imageDownloader = new AvatarLoader() {
            @Override
            public AvatarLoader.DownloadResult downloadToStream(ImageRequest url, Context context, int width, int height) {
                LOG.d("loadImageByContentUri loadImageByContentUri start");
                BitmapOutputBuffer bitmapOutputBuffer = createBuffer();
                try {
                    // The first pass decodes only the bounds, so the sample size can be chosen
                    // without allocating the full bitmap.
                    BitmapFactory.Options op = ImageResizeUtils.decodeBounds(
                            new UriInputStreamWrapper(url.toString(), 0L), context);
                    // With inSampleSize 4, Android decodes a 4000x3000 image as 1000x750; turning
                    // off inJustDecodeBounds makes the next decode produce pixels.
                    op.inSampleSize = BitmapSampler.calculateInSampleSize(op, width, height);
                    op.inJustDecodeBounds = false;
                    // A fresh stream is opened because the bounds pass has already read from its
                    // own stream.
                    InputStream inputStream = context.getContentResolver()
                            .openInputStream(Uri.parse(url.toString()));
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(inputStream, null, op);
                    } finally {
                        StreamUtils.closeQuietly(inputStream);
                    }
                    // decodeStream returns null for data it cannot decode, which is reported as a
                    // failed download rather than an exception.
                    if (bitmap == null) {
                        return AvatarLoader.DownloadResult.failed();
                    }
                    // The bitmap is re-encoded as JPEG at quality 80, so any transparency in the
                    // source is lost.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bitmapOutputBuffer);
                    return new AvatarLoader.DownloadResult(true, bitmapOutputBuffer.getContent());
                } catch (IOException e) {
                    return AvatarLoader.DownloadResult.failed();
                } finally {
                    // Closed on every path, including failures; the content is taken from the
                    // buffer before this runs.
                    StreamUtils.closeQuietly(bitmapOutputBuffer);
                }
            }

            private BitmapOutputBuffer createBuffer() {
                return new BitmapOutputBuffer(new ByteArrayOutputStream());
            }

            // This result carries no expiry date, etag or max age and is not marked local.
            @Override
            public Date getExpiredDate() {
                return null;
            }

            @Override
            public boolean isLocalAvatar() {
                return false;
            }

            @Override
            public long getMaxAge() {
                return 0L;
            }

            @Override
            public String getEtag() {
                return null;
            }
        };
        // The request holds only the URI string, with no emails or size.
        ImageRequest request = new ImageRequest(uriStr);
        loadImage(request, imageView, width, height, imageDownloader, context);
    }

    public void loadDefaultAvatar(String uriString, ImageTarget imageTarget, int width, int height, Context context) {
        ImageRequest request = new ImageRequest(uriString);
        TransportDownloader downloader = new TransportDownloader();
        loadImage(request, imageTarget, width, height, downloader, context);
    }

    public void loadContactAvatar(String uriString, ImageTarget imageTarget, int width, int height, Context context) {
        ImageRequest request = new ImageRequest(uriString);
        ContactImageDownloader downloader = new ContactImageDownloader();
        loadImage(request, imageTarget, width, height, downloader, context);
    }

    public void loadServerAvatar(String uriString, ImageTarget imageTarget, int width, int height, Context context) {
        ImageRequest request = new ImageRequest(uriString);
        ServerImageDownloader downloader = new ServerImageDownloader();
        loadImage(request, imageTarget, width, height, downloader, context);
    }

    /**
     * The avatarSize parameter shadows the field and sets the request size and both decode
     * dimensions.
     */
    public void loadWithDownloader(Context context, ImageTarget imageTarget, String uriString, int avatarSize, AvatarLoader downloader) {
        ImageRequest request = new ImageRequest(uriString, avatarSize);
        loadImage(request, imageTarget, avatarSize, avatarSize, downloader, context);
    }

    public void showAvatarWithTarget(ImageView imageView, String mail, String senderEmail, Context context, ImageTarget imageTarget) {
        // Placeholders go on the target before loading starts, so they are in place while the
        // image loads.
        imageTarget.setPlaceholderBitmap(placeholderBitmap);
        imageTarget.setPlaceholderResource(R.drawable.avatar);
        loadAvatarInto(imageView, mail, senderEmail, context, null, imageTarget);
    }

    public void showAvatar(ImageView imageView, String mail, String senderEmail, Context context) {
        showAvatarWithUrl(imageView, mail, senderEmail, context, null);
    }

    public void showAvatarForEmail(ImageView imageView, String mail, String senderEmail, Context context, String mark) {
        showAvatarWithUrl(imageView, mail, senderEmail, context, mark);
    }

    public void showAvatarWithFallback(ImageView imageView, String mail, String senderEmail, Context context, @Nullable String mark) {
        // Gets the placeholder and the bitmap field, which stays null unless setBitmap was called.
        FallbackImageTarget imageTarget = new FallbackImageTarget(imageView, placeholderBitmap, bitmap);
        showAvatarWithCallback(imageView, mail, senderEmail, context, mark, imageTarget);
    }

    public void showAvatarWithCallback(ImageView imageView, String mail, String senderEmail, Context context, @Nullable String mark, FallbackImageTarget imageTarget) {
        loadAvatarInto(imageView, mail, senderEmail, context, mark, (ImageCallbackView) imageTarget);
    }

    private void showAvatarWithUrl(ImageView imageView, String mail, String senderEmail, Context context, String mark) {
        ImageTarget imageTarget = new ImageTarget(imageView);
        imageTarget.setPlaceholderBitmap(placeholderBitmap);
        imageTarget.setPlaceholderResource(R.drawable.avatar);
        loadAvatarInto(imageView, mail, senderEmail, context, mark, imageTarget);
    }

    private void loadAvatarInto(ImageView imageView, String mail,
            String senderEmail, Context context, String mark, ImageCallbackView imageCallbackView) {
        // A null context makes the call a no-op: the view is left untouched, not even given the
        // placeholder.
        if (context != null) {
            String imageUrl;
            if (mark == null) {
                imageUrl = AvatarUrlCreator.createUrl(context, mail, senderEmail, getAvatarSize());
                if (imageUrl == null) {
                    // With no URL the placeholder goes straight onto the view, bypassing the
                    // target and its callbacks.
                    imageView.setImageDrawable(new BitmapDrawable(resources, placeholderBitmap));
                    return;
                }
            } else {
                // A given mark is used as-is, with no empty-string check, unlike getCachedAvatar.
                imageUrl = mark;
            }
            // The request carries the URL, both emails, the size and the account email.
            ImageRequest request = new ImageRequest(imageUrl, mail, senderEmail, avatarSize, email);
            AvatarDownloader imageDownloader = new AvatarDownloader(request);
            loadImage(request, imageCallbackView, avatarSize, avatarSize, imageDownloader, context);
        }
    }

    public BitmapDrawable getCachedAvatar(String mail, String senderEmail, Context context, long maxAge) {
        BitmapDrawable bitmapDrawable = null;
        // Always builds the URL from the emails; there is no mark parameter here.
        String imageUrl = AvatarUrlCreator.createUrl(context, mail, senderEmail, avatarSize);
        // isEmpty treats both null and "" as no URL, and the method then returns null.
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageRequest imageRequest = new ImageRequest(imageUrl, mail, senderEmail, avatarSize, email);
            // Unlike loadAvatarInto, maxAge is passed to the downloader, so callers control how
            // old a cached avatar may be.
            AvatarDownloader downloader = new AvatarDownloader(imageRequest, maxAge);
            bitmapDrawable = loadDrawable(imageRequest, avatarSize, avatarSize, downloader, context);
        }
        return bitmapDrawable;
    }

    public int getAvatarSize() {
        return avatarSize;
    }

    public Command createClearAccountCacheCommand(Context context) {
        // All three commands use the same image cache and account email; this one clears the whole
        // account cache.
        return new ClearAccountCache(context, getImageCache(), email);
    }

    public Command createDeleteAccountFilesCommand(Context context) {
        // Deletes the account's files, with the cache and email bundled into DeleteAccountParams.
        DeleteAccountFiles.DeleteAccountParams params = new DeleteAccountFiles.DeleteAccountParams(getImageCache(), email);
        return new DeleteAccountFiles(context, params);
    }

    public Command createClearEmailAvatarCommand(Context context) {
        // Clears only the avatar entry for this loader's account email.
        return new ClearEmailAvatar(context, new ClearEmailAvatar.EmailParams(email, getImageCache()));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap getPlaceholderBitmap() {
        return placeholderBitmap;
    }
}
