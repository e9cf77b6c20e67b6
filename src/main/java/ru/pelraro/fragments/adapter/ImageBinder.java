/*
 * Shows an image URL in the avatar view of a banner row, and bind hands the work to the static
 * loadInto, which the Google big banner and myTarget binders also call. loadInto clears the view,
 * tags it with the URL and starts an asynchronous load. IconObserver then sets the result on the
 * main thread, but only if the view's tag still holds that URL, so a recycled avatar never shows
 * an image requested for an earlier row.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import ru.pelraro.mailbox.arbiter.ObservableCallbackAdapter;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.LoadImageCommand;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * Shows the ad's icon in the avatar of a banner row: the avatar is cleared, and the icon is
 * loaded and set once it arrives, unless the row shows another icon by then.
 */
public class ImageBinder implements ViewRegistry.HolderBinder<BannersAdapter.AvatarBannerViewHolder> {

    private final AdvertisingBanner banner;
    /**
     * Set through the chained setters before bind; a null or empty URL leaves the avatar cleared.
     */
    private String imageUrl;

    private ImageBinder(AdvertisingBanner banner) {
        this.banner = banner;
    }

    public static ImageBinder create(AdvertisingBanner banner) {
        return new ImageBinder(banner);
    }

    public ImageBinder setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public ImageBinder withIconUrl(String iconUrl) {
        return setImageUrl(iconUrl);
    }

    @Override
    public void bind(BannersAdapter.AvatarBannerViewHolder holder) {
        loadInto(holder.checkbox, imageUrl);
    }

    /**
     * Clears the view and loads the image of the URL into it, if there is one.
     */
    static void loadInto(ImageView view, @Nullable String url) {
        view.setImageDrawable(null);
        // The tag records the latest requested URL, and a null URL is tagged too, so any load
        // still pending for the view is ignored when it arrives.
        view.setTag(url);
        if (!TextUtils.isEmpty(url)) {
            Context context = view.getContext();
            // The requested size is the view's current width and height, which are 0 if the view
            // has not been laid out yet.
            LoadImageCommand.ImageParams params = new LoadImageCommand.ImageParams.ImageParamsBuilder(url)
                    .setSize(view.getWidth(), view.getHeight())
                    .build(context);
            // The result is observed on the main-thread executor because the view may only be
            // changed there.
            new LoadImageCommand(context, params).execute(RequestArbiter.from(context))
                    .observe(MainThreadProvider.getExecutor(), new IconObserver(view, url));
        }
    }

    @Override
    public String toString() {
        return "ImageBinder{" + banner + " " + imageUrl + "}";
    }

    private static class IconObserver extends ObservableCallbackAdapter<LoadImageCommand.ImageResult> {

        private final ImageView view;
        private final String url;

        IconObserver(ImageView view, String url) {
            this.view = view;
            this.url = url;
        }

        @Override
        public void onDone(LoadImageCommand.ImageResult result) {
            BitmapDrawable drawable = result.getDrawable();
            // Example: a row is bound to URL A, then reused for URL B; when A's image arrives the
            // tag is B, so it is dropped.
            if (drawable != null && url.equals(view.getTag())) {
                view.setImageDrawable(drawable);
            }
        }
    }
}
