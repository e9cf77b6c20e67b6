package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import ru.pelraro.util.bitmapfun.upgrade.ImageTarget;

/**
 * Shows the loaded preview of an attachment in its card: the preview takes the place of the type
 * icon (or extension) and gets the card's frame.
 */
public class PreviewLoadCallback extends ImageTarget {

    private final AttachmentViewBinder.FileViewHolder holder;

    public PreviewLoadCallback(Context context, AttachmentViewBinder.FileViewHolder holder) {
        super(holder.thumbnail);
        this.holder = holder;
    }

    @Override
    public void setDrawable(Drawable drawable) {
        super.setDrawable(drawable);
        if (drawable != null) {
            holder.icon.setVisibility(View.INVISIBLE);
            holder.defaultExtension.setVisibility(View.INVISIBLE);
            holder.frame.setVisibility(View.VISIBLE);
        }
    }
}
