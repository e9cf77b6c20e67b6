/*
 * Adapts a MailImageLoader to ImageLoaderFacade by fixing one account email at construction and
 * passing it as the extra mail argument of every loader call. The show methods forward the view,
 * sender email, context and any URL string or target unchanged. Cached lookups, bitmaps, avatar
 * size and the clear command come straight from the wrapped loader. Both fields are final, so an
 * instance always acts for the same account on the same loader.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import ru.pelraro.mailbox.cmd.Command;

public class BoundImageLoader implements ImageLoaderFacade {

    /**
     * Account email fed into each delegated call as the loader's mail parameter, so callers only
     * supply the sender's email.
     */
    private final String email;
    private final MailImageLoader loader;

    public BoundImageLoader(MailImageLoader loader, String email) {
        this.loader = loader;
        this.email = email;
    }

    @Override
    public void showAvatarWithTarget(ImageView imageView, String senderEmailToShowAvatar, Context context, ImageTarget imageTarget) {
        loader.showAvatarWithTarget(imageView, email, senderEmailToShowAvatar, context, imageTarget);
    }

    @Override
    public void showAvatar(ImageView imageView, String senderEmailToShowAvatar, Context context) {
        loader.showAvatar(imageView, email, senderEmailToShowAvatar, context);
    }

    @Override
    public void showAvatarForEmail(ImageView imageView, String senderEmailToShowAvatar, Context context, String avatarUrl) {
        loader.showAvatarForEmail(imageView, email, senderEmailToShowAvatar, context, avatarUrl);
    }

    @Override
    public void showAvatarWithFallback(ImageView imageView, String senderEmailToShowAvatar, Context context, @Nullable String avatarUrl) {
        loader.showAvatarWithFallback(imageView, email, senderEmailToShowAvatar, context, avatarUrl);
    }

    @Override
    public void showAvatarWithCallback(ImageView imageView, String senderEmailToShowAvatar, Context context, @Nullable String avatarUrl, FallbackImageTarget imageTarget) {
        loader.showAvatarWithCallback(imageView, email, senderEmailToShowAvatar, context, avatarUrl, imageTarget);
    }

    @Override
    public BitmapDrawable getAvatarDrawable(String avatarEmail, Context context) {
        // Delegates with a maxAge of 0L, so both drawable lookups run through the same loader
        // path.
        return getAvatarDrawableWithAge(avatarEmail, context, 0L);
    }

    @Override
    public BitmapDrawable getAvatarDrawableWithAge(String avatarEmail, Context context, long maxAge) {
        // The bound email becomes the mail argument; the loader returns null when no avatar URL
        // can be built for the pair.
        return loader.getCachedAvatar(email, avatarEmail, context, maxAge);
    }

    @Override
    public Bitmap getBitmap() {
        return loader.getBitmap();
    }

    @Override
    public Bitmap getPlaceholderBitmap() {
        return loader.getPlaceholderBitmap();
    }

    /**
     * Routes to the per-email clear command, not to createClearAccountCacheCommand on the loader, which clears
     * the whole account cache.
     */
    @Override
    public Command createAvatarCommand(Context context) {
        return loader.createClearEmailAvatarCommand(context);
    }

    @Override
    public int getAvatarSize() {
        return loader.getAvatarSize();
    }
}
