package ru.pelraro.util.push;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.my.mail.R;

import ru.pelraro.ImageLoader;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;

/**
 * Loads, on the calling (background) thread, the avatar of a correspondent as a bitmap for places
 * outside the app's views: notification large icons and direct share targets. The account's
 * image cache is used, and the default avatar is drawn when there is no picture.
 */
public class NotificationAvatarLoader {

    private final Context mContext;
    private final String mEmail;
    private final String mName;
    private final boolean mCircle;
    private final String mAccount;
    private Bitmap mAvatar;

    /**
     * @param circle whether the picture is cut to a circle (a notification's large icon)
     */
    public NotificationAvatarLoader(Context context, String email, String name, boolean circle, String account) {
        mContext = context.getApplicationContext();
        mEmail = email;
        mName = name;
        mCircle = circle;
        mAccount = account;
    }

    public NotificationAvatarLoader load() {
        MailImageLoader loader = ImageLoader.from(mContext).getImageLoader(mAccount);
        BitmapDrawable drawable = loader.getCachedAvatar(mEmail, mName, mContext, 0L);
        Bitmap bitmap = drawable != null ? drawable.getBitmap() : drawDefault(loader.getAvatarSize());
        mAvatar = mCircle ? circle(bitmap) : bitmap;
        return this;
    }

    public Bitmap getAvatar() {
        return mAvatar;
    }

    private Bitmap drawDefault(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Drawable placeholder = ContextCompat.getDrawable(mContext, R.drawable.avatar);
        if (placeholder != null) {
            Canvas canvas = new Canvas(bitmap);
            placeholder.setBounds(0, 0, size, size);
            placeholder.draw(canvas);
        }
        return bitmap;
    }

    private static Bitmap circle(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = size / 2f;
        new Canvas(result).drawCircle(radius, radius, radius, paint);
        return result;
    }
}
