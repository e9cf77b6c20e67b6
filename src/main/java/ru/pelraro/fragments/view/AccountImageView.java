/*
 * Rounded image view that adds a "highlighted" drawable state and tints the image with a color
 * picked from a ColorStateList for the current drawable state. It also weakly remembers the last
 * image source set through the superclass hooks (shape drawable, bitmap, cached bitmap or view
 * bitmap drawable), so getBitmap can return the shown bitmap. The references are weak, so
 * getBitmap returns null once the source has been collected.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.my.mail.R;

import java.lang.ref.WeakReference;

import ru.pelraro.mailapp.AppResourceIds;
import ru.pelraro.uikit.view.ViewBitmapDrawable;

public class AccountImageView extends RoundedImageView {

    private boolean highlighted = false;
    /**
     * Read from the tint attribute. While it is null, no color filter is ever set.
     */
    private ColorStateList tintList;

    @Nullable
    private WeakReference<PairedDrawable> sourceRef;

    @Nullable
    private WeakReference<Bitmap> bitmapRef;

    @Nullable
    private WeakReference<ViewBitmapDrawable> drawableRef;


    public AccountImageView(Context context) {
        this(context, null);
    }

    public AccountImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccountImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs);
    }

    public void loadAttributes(AttributeSet attrs) {
        // A null array leaves tintList null, and refreshDrawableState then applies no tint.
        final TypedArray array = getContext().obtainStyledAttributes(attrs, AppResourceIds.StyleableAttrs.attrsTint);
        if (array != null) {
            tintList = array.getColorStateList(0);
            array.recycle();
        }
    }
    
    public void setHighlighted(boolean hightlighted) {
        // The drawable state is refreshed only on an actual change, avoiding needless filter
        // rebuilds.
        if (highlighted != hightlighted) {
            this.highlighted = hightlighted;
            refreshDrawableState();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // The extra slot reserves room for the highlighted state, which mergeDrawableStates writes
        // into the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (highlighted) {
            mergeDrawableStates(drawableState, new int[]{R.attr.hightlighted});
        }
        return drawableState;
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();
        if (tintList == null) {
            return;
        }
        final int[] drawableState = getDrawableState();
        // States with no color in the list fall back to transparent. With SRC_ATOP, a transparent
        // color leaves the image unchanged, and an opaque color covers only the image's
        // non-transparent pixels.
        final int color = tintList.getColorForState(drawableState,
                getResources().getColor(android.R.color.transparent));
        setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    }
    /**
     * The three references are kept mutually exclusive: setting one source clears the other two,
     * so getBitmap reads only the latest source.
     */
    @Override
    protected void onShapeDrawableSet(PairedDrawable d) {
        super.onShapeDrawableSet(d);
        if (sourceRef != null) {
            sourceRef.clear();
        }
        sourceRef = new WeakReference<PairedDrawable>(d);

        if (bitmapRef != null) {
            bitmapRef.clear();
        }

        if (drawableRef != null) {
            drawableRef.clear();
        }
    }

    @Override
    protected void onBitmapSet(Bitmap b) {
        super.onBitmapSet(b);
        if (bitmapRef != null) {
            bitmapRef.clear();
        }
        bitmapRef = new WeakReference<Bitmap>(b);

        if (sourceRef != null) {
            sourceRef.clear();
        }

        if (drawableRef != null) {
            drawableRef.clear();
        }
    }

    @Override
    protected void onCachedBitmapSet(Bitmap b) {
        // Cached bitmaps are tracked exactly like directly set bitmaps.
        onBitmapSet(b);
    }

    @Override
    protected void onBitmapDrawableSet(ViewBitmapDrawable d) {
        if (drawableRef != null) {
            drawableRef.clear();
        }
        drawableRef = new WeakReference<ViewBitmapDrawable>(d);

        if (bitmapRef != null) {
            bitmapRef.clear();
        }

        if (sourceRef != null) {
            sourceRef.clear();
        }
    }

    @Nullable
    public Bitmap getBitmap() {
        // The three references are checked in order: bitmap, paired shape drawable, view bitmap
        // drawable. A cleared reference returns null from get, so the check falls through to the
        // next source.
        if (bitmapRef != null) {
            Bitmap bitmap = bitmapRef.get();
            if (bitmap != null) {
                return bitmap;
            }
        }

        if (sourceRef != null) {
            PairedDrawable drawable = sourceRef.get();
            if (drawable != null) {
                // For a shape drawable, the bitmap comes from its paired bitmap drawable.
                return drawable.getBitmapDrawable().getBitmap();
            }
        }

        if (drawableRef != null) {
            ViewBitmapDrawable drawable = drawableRef.get();
            if (drawable != null) {
                return drawable.getBitmap();
            }
        }
        return null;
    }
}
