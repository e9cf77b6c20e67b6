/*
 * An image view that draws its images with a corner radius and margin read from attributes.
 * Bitmaps, bitmap resources and bitmap drawables are wrapped in RoundDrawable through
 * applyDrawable, while PairedDrawable and RoundDrawable instances are given the radius and margin
 * directly. Each setter does nothing when the same image is already shown, and reports the kind of
 * source through empty hooks for subclasses. The drawable's matrix is kept in step: applyDrawable
 * copies the current image matrix, setImageMatrix passes matrices to rounded drawables, and
 * setFrame refreshes the radius because a radius of -1 depends on the width.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import ru.pelraro.mailapp.AppResourceIds;
import ru.pelraro.uikit.view.ViewBitmapDrawable;
import ru.pelraro.util.bitmapfun.upgrade.ImageWorker;

public class RoundedImageView extends FramedImageView {

    /**
     * loadAttributes sets this to -1 when the attribute is absent, which getCornerRadius resolves
     * to the view width.
     */
    private float cornerRadius = 0.0F;

    /**
     * loadAttributes sets this to 2 pixels when the attribute is absent.
     */
    private int margin = 0;

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context) {
        this(context, null);
    }

    private void loadAttributes(AttributeSet attrs) {
        TypedArray a = null;
        // The finally block recycles the array even if a read throws.
        try {
            a = getContext().getTheme().obtainStyledAttributes(attrs, AppResourceIds.StyleableAttrs.RoundedImageView, 0, 0);
            cornerRadius = a.getDimension(1, -1.f);
            margin = a.getDimensionPixelOffset(0, 2);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Whether the bitmap is new is decided against the drawing cache, not the current
        // drawable; a new bitmap is wrapped, and onBitmapSet receives the wrapper's bitmap.
        if (getDrawingCache() == null || !getDrawingCache().equals(bitmap)) {
            final RoundDrawable drawable = new RoundDrawable(bitmap, getCornerRadius(), margin);
            applyDrawable(drawable);
            onBitmapSet(drawable.getBitmap());
        }
    }

    @Override
    public void setImageResource(int resId) {
        if (getDrawable() == null || !getDrawable().equals(getResources().getDrawable(resId))) {
            final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
            // decodeResource returns null for resources it cannot decode as a bitmap, so those are
            // shown through the plain ImageView path without rounding.
            if (bitmap != null) {
                final RoundDrawable drawable = new RoundDrawable(bitmap, getCornerRadius(), margin);
                applyDrawable(drawable);
                onBitmapSet(drawable.getBitmap());
            } else {
                super.setImageResource(resId);
            }
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (getDrawable() == null || !getDrawable().equals(drawable)) {
            // Bitmap drawables are sorted by subtype so that each hook gets its own kind of
            // source; one with a null bitmap is shown unchanged.
            if (drawable instanceof BitmapDrawable) {
                if (((BitmapDrawable) drawable).getBitmap() == null) {
                    super.setImageDrawable(drawable);
                } else if (drawable instanceof ViewBitmapDrawable) {
                    final ViewBitmapDrawable drawableView = (ViewBitmapDrawable) drawable;
                    applyDrawable(new RoundDrawable(drawableView, getCornerRadius(), margin));
                    onBitmapDrawableSet(drawableView);
                } else if (drawable instanceof ImageWorker.AsyncDrawable) {
                    final ImageWorker.AsyncDrawable drawableAsync = (ImageWorker.AsyncDrawable) drawable;
                    applyDrawable(new RoundDrawable(drawableAsync, getCornerRadius(), margin));
                    onCachedBitmapSet(drawableAsync.getBitmap());
                } else {
                    final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    // Here the hook runs before the drawable is applied, unlike in setImageBitmap.
                    onBitmapSet(bitmap);
                    applyDrawable(new RoundDrawable(bitmap, getCornerRadius(), margin));
                }
            } else if (drawable instanceof PairedDrawable) {
                // Drawables that already support rounding are not wrapped again; they get the
                // current radius and margin and go straight to the base, so no matrix is copied
                // into them here.
                final PairedDrawable pairedDrawable = (PairedDrawable) drawable;
                onShapeDrawableSet(pairedDrawable);
                pairedDrawable.setCornerRadius(getCornerRadius());
                pairedDrawable.setMargin(margin);
                super.setImageDrawable(drawable);
            } else if (drawable instanceof RoundDrawable) {
                ((RoundDrawable) drawable).setCornerRadius(getCornerRadius());
                ((RoundDrawable) drawable).setMargin(margin);
                super.setImageDrawable(drawable);
            } else {
                super.setImageDrawable(drawable);
            }
        }
    }

    /**
     * Rounds an image set before the view read its rounding attributes (such as one from the
     * layout) the way images set later are rounded.
     */
    public void initRounding() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            super.setImageDrawable(null);
            // Clearing first makes the equality check in setImageDrawable fail, so the same
            // drawable is processed again with the attributes now loaded.
            setImageDrawable(drawable);
        }
    }

    /**
     * Hooks that do nothing here; subclasses override them to learn which kind of source produced
     * the current image.
     */
    protected void onShapeDrawableSet(PairedDrawable drawable) {

    }

    protected void onBitmapSet(Bitmap bitmap) {

    }

    protected void onCachedBitmapSet(Bitmap cachedBitmap) {

    }

    protected void onBitmapDrawableSet(ViewBitmapDrawable viewBitmapDrawable) {

    }

    void applyDrawable(RoundDrawable drawable) {
        // Copying the current image matrix keeps the previous scaling and translation for the new
        // image; if the previous drawable was a RoundDrawable, this is its own matrix through
        // getImageMatrix.
        drawable.setMatrix(getImageMatrix());
        super.setImageDrawable(drawable);
    }

    @Override
    public void draw(Canvas canvas) {
        // When isMatrixScaleType() is true, the bounds of a rounded drawable are reset to the
        // whole view before each draw, and its matrix places the image.
        if ((getDrawable() instanceof RoundDrawable || getDrawable() instanceof PairedDrawable)
                && isMatrixScaleType()) {
            getDrawable().setBounds(0, 0, getWidth(), getHeight());
        }
        super.draw(canvas);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        // After a size change the radius is pushed again, since a radius of -1 resolves to the new
        // width.
        if (changed) {
            Drawable oldDrawable = getDrawable();
            if (oldDrawable instanceof RoundDrawable) {
                ((RoundDrawable) oldDrawable).setCornerRadius(getCornerRadius());
            } else if (oldDrawable instanceof PairedDrawable) {
                ((PairedDrawable) oldDrawable).setCornerRadius(getCornerRadius());
            }
        }
        return changed;
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        // For rounded drawables the matrix goes only to the drawable, and the base image matrix is
        // left as it was.
        Drawable oldDrawable = getDrawable();
        if (oldDrawable instanceof  RoundDrawable) {
            ((RoundDrawable) oldDrawable).setMatrix(matrix);
        } else if (oldDrawable instanceof PairedDrawable) {
            ((PairedDrawable) oldDrawable).setMatrix(matrix);
        } else {
            super.setImageMatrix(matrix);
        }
    }

    @Override
    protected void updateMatrix(Drawable drawable, int parentWidth, int parentHeight) {
        // Each half of a PairedDrawable has its scale computed separately by the base class and
        // then takes getScaleMatrix() as its matrix; the first half's matrix is set before the
        // second is computed.
        if (drawable instanceof PairedDrawable) {
            PairedDrawable pd = (PairedDrawable) drawable;
            super.updateMatrix(pd.getFirstDrawable(), parentWidth, parentHeight);
            pd.getFirstDrawable().setMatrix(getScaleMatrix());

            super.updateMatrix(pd.getSecondDrawable(), parentWidth, parentHeight);
            pd.getSecondDrawable().setMatrix(getScaleMatrix());
        } else {
            super.updateMatrix(drawable, parentWidth, parentHeight);
        }
    }

    @Override
    public Matrix getImageMatrix() {
        // Only a RoundDrawable supplies its own matrix here; every other drawable, PairedDrawable
        // included, uses the base matrix.
        return getDrawable() instanceof RoundDrawable
                ? ((RoundDrawable) getDrawable()).getMatrix()
                : super.getImageMatrix();
    }

    // A radius of -1 means "use the view width"
    public float getCornerRadius() {
        // Before layout getWidth() is 0, so a radius of -1 yields 0 until setFrame pushes the
        // radius again.
        return cornerRadius == -1.0f ? getWidth() : cornerRadius;
    }

}
