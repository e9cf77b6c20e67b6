/*
 * Covers the whole view with translucent black, then clears circles out of it at positions given
 * in screen coordinates, turning each into view coordinates with the view's own screen location.
 * AvatarsParams holds the centre, radius and tops as a Parcelable, so it can be stored in fragment
 * arguments and read back.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

/**
 * The edit mode tutorial: the screen is dimmed except for round holes over the avatars of the
 * list rows, which the user taps to select mails.
 */
public class EditModeTutorialView extends View {

    private final Paint mDimPaint = new Paint();
    private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AvatarsParams mAvatarsParams;

    public EditModeTutorialView(Context context) {
        this(context, null);
    }

    public EditModeTutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha 0xB0 of 0xFF, about 69% opaque black.
        mDimPaint.setColor(Color.argb(0xB0, 0, 0, 0));
        // CLEAR erases the pixels under each circle, including the dim already drawn, so the
        // circles are holes rather than painted shapes.
        mHolePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The view draws into its own software layer, so CLEAR removes pixels from that layer only
        // and the content under the view shows through the holes.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setAvatarsParams(AvatarsParams params) {
        // With null params only the dim is drawn, with no holes.
        mAvatarsParams = params;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mDimPaint);
        if (mAvatarsParams != null) {
            int[] location = new int[2];
            // The params are in screen coordinates; this gives the view's top-left on the screen
            // so they can be shifted into the canvas.
            getLocationOnScreen(location);
            for (int top : mAvatarsParams.mTops) {
                // Example: centre x 100, radius 40 and top 500 with the view at screen (0, 80)
                // give a circle at (100, 460) with radius 40.
                canvas.drawCircle(mAvatarsParams.mCenterX - location[0],
                        top + mAvatarsParams.mRadius - location[1], mAvatarsParams.mRadius, mHolePaint);
            }
        }
    }

    /**
     * Where the avatars are on the screen: their common horizontal centre and radius, and the top
     * of each.
     */
    public static class AvatarsParams implements Parcelable {

        public static final Creator<AvatarsParams> CREATOR = new Creator<AvatarsParams>() {
            @Override
            public AvatarsParams createFromParcel(Parcel in) {
                // Read in the same order writeToParcel writes them: centre, radius, then tops.
                return new AvatarsParams(in.readInt(), in.readInt(), in.createIntArray());
            }

            @Override
            public AvatarsParams[] newArray(int size) {
                return new AvatarsParams[size];
            }
        };

        private final int mCenterX;
        private final int mRadius;
        private final int[] mTops;

        public AvatarsParams(int centerX, int radius, int[] tops) {
            mCenterX = centerX;
            mRadius = radius;
            // The tops array is kept as given, not copied.
            mTops = tops;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mCenterX);
            dest.writeInt(mRadius);
            dest.writeIntArray(mTops);
        }
    }
}
