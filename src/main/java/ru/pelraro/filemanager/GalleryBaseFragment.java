/*
 * Base for the gallery grid fragments. On attach it takes the media and thumbnail sources from a
 * hosting GalleryActivity and reads spacing and drawables from the theme; in onActivityCreated it
 * registers its click listener with the host. While resumed it listens to the host's animator and
 * re-adds gridDecoration on each frame so item offsets are recomputed. Two decorations pad the
 * grid: theme spacing on the first and last rows, plus top and bottom spacing supplied by the
 * host. setRecyclerView and addDecorations must run before animation updates arrive.
 */
package ru.pelraro.filemanager;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.Serializable;

import ru.pelraro.filemanager.thumbsource.ThumbSource;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "BaseGridFragment")
public abstract class GalleryBaseFragment extends Fragment implements ValueAnimator.AnimatorUpdateListener {

    private static final Log log = Log.getLog(GalleryBaseFragment.class);

    private ThumbSource thumbSource;
    private RecyclerView recyclerView;
    private FixedSpacingDecoration gridDecoration;
    private int spacing = 0;
    private DrawableSet drawables;
    private MediaSource mediaSource;
    protected GalleryParams galleryParams;
    /**
     * Created once and registered with the host in onActivityCreated; each click is forwarded to
     * the subclass's handleClick.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleClick();
        }
    };

    public abstract void handleClick();

    protected abstract int getSpanCount();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a GalleryActivity host supplies sources; under any other host mediaSource and
        // thumbSource stay null, and calculateCacheBytes needs mediaSource.
        if (context instanceof GalleryActivity) {
            GalleryActivity activity = (GalleryActivity) context;
            setMediaSource(activity.getMediaSource());
            setThumbSource(activity.createThumbSource());
        }
    }

    protected void setMediaSource(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        loadDrawables();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume makes this the host's current fragment, so Up closes the fragment on screen;
        // the animator listener added here is removed again in onPause.
        refreshActivityThumbs();
        ((GalleryActivity) getActivity()).addAnimatorListener(this);
        ((GalleryActivity) getActivity()).setCurrentFragment(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((GalleryActivity) getActivity()).removeAnimatorListener(this);
    }

    protected void refreshActivityThumbs() {
        ((GalleryActivity) getActivity()).getVisibilityAnimator().scheduleInitialUpdate();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((BrowserHost) getActivity()).registerClickListener(clickListener);
        ((BrowserHost) getActivity()).onFragmentReady();
    }

    private void loadDrawables() {
        TypedArray a = null;
        try {
            // Spacing defaults to 0 px when the theme does not set it; the TypedArray is recycled
            // even if reading throws.
            a = getActivity().getTheme().obtainStyledAttributes(null, R.styleable.FileManagerGallery, 0, 0);
            setSpacing(a.getDimensionPixelSize(R.styleable.FileManagerGallery_filemanager_gallery_image_spacing, 0));
            drawables = new DrawableSetImpl(getActivity(), a);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    public void setSpacing(int spacingPx) {
        spacing = spacingPx;
    }

    /**
     * Example: a 1080 px wide screen with span 3 gives a column width of 360, and 1080 / 360 = 3;
     * at 1000 px the width is 333 by integer division, and 1000 / 333 rounds to 3.
     */
    protected int getColumnCount() {
        return Math.round(getScreenSize().x / (float) getColumnWidth());
    }

    protected int getColumnWidth() {
        Point screenSize = getScreenSize();
        return screenSize.x / getSpanCount();
    }

    /**
     * Screen height divided by the span count, not a measured cell height.
     */
    protected int getRowHeight() {
        Point screenSize = getScreenSize();
        return screenSize.y / getSpanCount();
    }

    private Point getScreenSize() {
        WindowManager wm = getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point;
    }

    /**
     * gridDecoration is kept so onAnimationUpdate can re-add it; RecyclerView sums the offsets of
     * both decorations for each item.
     */
    protected void addDecorations(RecyclerView recyclerView,
                                  GridLayoutManager gridLayoutManager,
                                  RecyclerView.Adapter<?> adapter) {
        gridDecoration = new FixedSpacingDecoration(gridLayoutManager, adapter);
        recyclerView.addItemDecoration(gridDecoration);
        recyclerView.addItemDecoration(new ActivitySpacingDecoration(gridLayoutManager, adapter));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.recyclerView.getRecycledViewPool().setMaxRecycledViews(0, getRowHeight() * getColumnWidth() + 5);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {// re-attach the decoration so that item offsets are recomputed
        // Needs setRecyclerView and addDecorations to have run, since both fields are used here.
        recyclerView.removeItemDecoration(gridDecoration);
        recyclerView.addItemDecoration(gridDecoration);
    }

    private class GridDecoration extends RecyclerView.ItemDecoration {

        final GridLayoutManager layoutManager;
        final RecyclerView.Adapter<?> adapter;

        private GridDecoration(GridLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
            this.layoutManager = layoutManager;
            this.adapter = adapter;
        }

        /**
         * Example with span 3: 10 items leave 10 % 3 = 1 in the last row, so only position 9
         * matches; 9 items give 0, treated as a full row of 3, so positions 6 to 8 match.
         */
        boolean isInLastRow(int position) {
            int nOfLastRows = adapter.getItemCount() % layoutManager.getSpanCount();
            nOfLastRows = nOfLastRows == 0 ? layoutManager.getSpanCount() : nOfLastRows;
            return adapter.getItemCount() - position <= nOfLastRows;
        }

        boolean isInFirstRow(int position) {
            return position < layoutManager.getSpanCount();
        }
    }

    public class FixedSpacingDecoration extends GridDecoration {

        public FixedSpacingDecoration(GridLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
            super(layoutManager, adapter);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
            int adapterPosition = holder.getAdapterPosition();
            // Theme spacing goes above the first row and below the last row only; left and right
            // keep the values set by super.
            outRect.top = isInFirstRow(adapterPosition) ? spacing : 0;
            outRect.bottom = isInLastRow(adapterPosition) ? spacing : 0;
        }

    }

    public class ActivitySpacingDecoration extends GridDecoration {

        public ActivitySpacingDecoration(GridLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
            super(layoutManager, adapter);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
            int adapterPosition = holder.getAdapterPosition();
            outRect.left = 0;
            // Host spacing is read on every offset pass, so new values appear whenever the
            // decorations are recomputed.
            outRect.top = isInFirstRow(adapterPosition) ? getTopSpacing() : 0;
            outRect.right = 0;
            outRect.bottom = isInLastRow(adapterPosition) ? getBottomSpacing() : 0;
        }

        protected int getTopSpacing() {
            // Requires a GalleryActivity host, as does getBottomSpacing.
            return ((GalleryActivity)getActivity()).getTopSpacing();
        }

        protected int getBottomSpacing() {
            return ((GalleryActivity)getActivity()).getBottomSpacing();
        }
    }

    public void setThumbSource(ThumbSource thumbSource) {
        this.thumbSource = thumbSource;
    }

    public ThumbSource getThumbSource() {
        return thumbSource;
    }

    /**
     * Does nothing once detached. With an empty back stack the whole activity finishes; otherwise
     * executePendingTransactions runs the pop at once, so the previous fragment is back before
     * this returns.
     */
    public void closeFragment() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() == 0) {
            activity.finish();
        } else {
            fragmentManager.popBackStack();
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Example: 9,000,000 total bytes over 3 columns gives 3,000,000 × 0.7 = 2,100,000. A
     * columnCount of 0 divides to Infinity, which rounds to Long.MAX_VALUE.
     */
    protected long calculateCacheBytes(int columnCount) {
        return Math.round((mediaSource.getTotalBytes() / (double) columnCount) * 0.7);
    }

    public DrawableSet getDrawables() {
        return drawables;
    }

    /**
     * Drawables from the FileManagerGallery theme attributes; icons load as vector drawables, and
     * backgrounds default to transparent when unset.
     */
    private static class DrawableSetImpl implements DrawableSet {

        private Drawable firstIcon;
        private Drawable secondIcon;
        private Drawable firstBackground;
        private Drawable secondBackground;

        DrawableSetImpl(Context context, TypedArray typedArray) {
            loadDrawables(context, typedArray);
        }

        private void loadDrawables(Context context, TypedArray typedArray) {
            firstIcon = VectorDrawableCompat.create(context.getResources(), typedArray.getResourceId(R.styleable.FileManagerGallery_filemanager_gallery_first_icon, 0), context.getTheme());
            firstBackground = ContextCompat.getDrawable(context, typedArray.getResourceId(R.styleable.FileManagerGallery_filemanager_gallery_first_background, android.R.color.transparent));
            secondIcon = VectorDrawableCompat.create(context.getResources(), typedArray.getResourceId(R.styleable.FileManagerGallery_filemanager_gallery_second_icon, 0), context.getTheme());
            secondBackground = ContextCompat.getDrawable(context, typedArray.getResourceId(R.styleable.FileManagerGallery_filemanager_gallery_second_background, android.R.color.transparent));
        }

        @Override
        public Drawable getSecondBackground() {
            return secondBackground;
        }

        @Override
        public Drawable getSecondIcon() {
            return secondIcon;
        }

        @Override
        public Drawable getFirstBackground() {
            return firstBackground;
        }

        @Override
        public Drawable getFirstIcon() {
            return firstIcon;
        }
    }

    /**
     * Which media types to show; passed through the intent and fragment arguments as a
     * Serializable, and parcelable as well.
     */
    public static class GalleryParams implements Parcelable, Serializable {
        private static final long serialVersionUID = -2928616125788409300L;

        private final boolean showVideo;
        private final boolean showImages;

        public GalleryParams(boolean showVideo, boolean showImages) {
            this.showVideo = showVideo;
            this.showImages = showImages;
        }

        public boolean isShowVideo() {
            return showVideo;
        }

        public boolean isShowImages() {
            return showImages;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // One byte per flag, showVideo first; the Parcel constructor must read them in the
            // same order.
            dest.writeByte(showVideo ? (byte) 1 : (byte) 0);
            dest.writeByte(showImages ? (byte) 1 : (byte) 0);
        }

        public static final Parcelable.Creator<GalleryParams> CREATOR = new Parcelable.Creator<GalleryParams>() {
            public GalleryParams createFromParcel(Parcel source) {
                return new GalleryParams(source);
            }

            public GalleryParams[] newArray(int size) {
                return new GalleryParams[size];
            }
        };

        protected GalleryParams(Parcel in) {
            this.showVideo = in.readByte() != 0;
            this.showImages = in.readByte() != 0;
        }
    }
}
