/*
 * Fills an image view with the app's background picture, falling back to a colour. A caller builds
 * one with setup or from, which both construct the same object without touching the view, and then
 * calls apply. If the picture is not ready, apply shows the colour and registers this object as an
 * observer, and onFinishLoading later swaps in the picture. The view is held weakly, so both steps
 * do nothing once it is gone.
 */
package ru.pelraro.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.my.mail.R;

import java.lang.ref.WeakReference;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.cache.MailResources;

/**
 * Puts the app's background picture (R.drawable.picture_background, which the resources load
 * from the configuration) into an image view. Until the picture is loaded the view shows the
 * given colour, and gets the picture once it arrives.
 */
public class PictureBackground implements MailResources.DrawableLoadingObserver {

    private final Context mContext;
    private final WeakReference<ImageView> mView;
    private final int mColorRes;

    protected PictureBackground(Context context, ImageView view, @ColorRes int colorRes) {
        // Only the application context is kept; apply casts it to MailApplication to reach the
        // resources.
        mContext = context.getApplicationContext();
        mView = new WeakReference<>(view);
        mColorRes = colorRes;
    }

    public static PictureBackground setup(Context context, ImageView view, @ColorRes int colorRes) {
        return new PictureBackground(context, view, colorRes);
    }

    public static PictureBackground from(Context context, ImageView view, @ColorRes int colorRes) {
        return new PictureBackground(context, view, colorRes);
    }

    public void apply() {
        ImageView view = mView.get();
        if (view == null) {
            return;
        }
        MailResources resources = ((MailApplication) mContext).getMailResources();
        BitmapDrawable picture = resources == null ? null : resources.pickDrawable(R.drawable.picture_background);
        if (picture != null) {
            view.setImageDrawable(picture);
        } else {
            view.setImageDrawable(new ColorDrawable(ContextCompat.getColor(mContext, mColorRes)));
            // Without resources there is nothing to wait for, so the colour stays.
            if (resources != null) {
                resources.registerDrawableObserver(R.drawable.picture_background, this);
            }
        }
    }

    @Override
    public void onFinishLoading(BitmapDrawable drawable) {
        ImageView view = mView.get();
        // A null drawable leaves the colour in place.
        if (view != null && drawable != null) {
            view.setImageDrawable(drawable);
        }
    }
}
