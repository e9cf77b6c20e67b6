/*
 * Declares the avatar operations a caller can use without passing an account email. The show
 * methods render a sender's avatar into an ImageView, optionally through a given URL string or a
 * caller-supplied target. The getters expose cached drawables, the loader's bitmaps, the avatar
 * size and a cache-clearing command.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import ru.pelraro.mailbox.cmd.Command;

public interface ImageLoaderFacade {

    BitmapDrawable getAvatarDrawable(String avatarEmail, Context context);

    BitmapDrawable getAvatarDrawableWithAge(String avatarEmail, Context context, long maxAge);

    Bitmap getBitmap();

    Bitmap getPlaceholderBitmap();

    Command createAvatarCommand(Context context);

    int getAvatarSize();

    void showAvatarWithTarget(ImageView imageView, String senderEmail, Context context, ImageTarget imageTarget);

    void showAvatar(ImageView imageView, String senderEmail, Context context);

    /**
     * In MailImageLoader a non-null mark is used verbatim as the avatar URL instead of one built
     * from the emails.
     */
    void showAvatarForEmail(ImageView imageView, String senderEmail, Context context, String mark);

    void showAvatarWithFallback(ImageView imageView, String senderEmail, Context context, @Nullable String mark);

    void showAvatarWithCallback(ImageView imageView, String senderEmail, Context context, @Nullable String mark, FallbackImageTarget imageTarget);
}
