package ru.pelraro.util.immerse;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import javax.annotation.Nullable;

/**
 * Full-screen viewing for the attachment gallery: while immersed the system bars and the screen's
 * controls are hidden. The immersed state survives recreation (the effect is Parcelable); the
 * activity, controller and listener are bound again after it.
 */
public class ImmerseEffect implements Parcelable {

    /**
     * The screen using the effect.
     */
    public interface Listener {

        boolean isImmerseActive();

        void applyImmerseEffect();

        /**
         * Called after the system bars were shown or hidden, so the screen can lay itself out
         * again.
         */
        void refreshLayout();
    }

    private static final int LAYOUT_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    private static final int IMMERSE_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE;

    public static final Creator<ImmerseEffect> CREATOR = new Creator<ImmerseEffect>() {
        @Override
        public ImmerseEffect createFromParcel(Parcel source) {
            ImmerseEffect effect = new ImmerseEffect();
            effect.mImmersed = source.readInt() != 0;
            return effect;
        }

        @Override
        public ImmerseEffect[] newArray(int size) {
            return new ImmerseEffect[size];
        }
    };

    private boolean mImmersed;
    @Nullable
    private Activity mActivity;
    @Nullable
    private ImmerseController mController;
    @Nullable
    private Listener mListener;

    public static ImmerseEffect createDefault() {
        return new ImmerseEffect();
    }

    /**
     * Lets the activity's content lay out behind the system bars, so hiding them does not move it.
     */
    public void prepareWindow(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(LAYOUT_FLAGS);
    }

    public void bindController(Activity activity, ImmerseController controller) {
        mActivity = activity;
        mController = controller;
    }

    /**
     * Binds the activity whose window the effect works on; the root view is laid out behind the
     * system bars.
     */
    public void bindView(Activity activity, View root) {
        mActivity = activity;
        root.setFitsSystemWindows(false);
    }

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    public boolean isImmersed() {
        return mImmersed;
    }

    public void enterImmerse(boolean animate) {
        mImmersed = true;
        apply(animate);
    }

    public void exitImmerse(boolean animate) {
        mImmersed = false;
        apply(animate);
    }

    /**
     * Showing the controls leaves the immersed mode; hiding them enters it.
     */
    public void setControlsVisible(boolean visible) {
        if (visible) {
            exitImmerse(true);
        } else {
            enterImmerse(true);
        }
    }

    /**
     * Applies the current state again, e.g. when the activity comes back.
     */
    public void resume() {
        apply(false);
    }

    /**
     * Unbinds the activity, controller and listener.
     */
    public void release() {
        mActivity = null;
        mController = null;
        mListener = null;
    }

    private void apply(boolean animate) {
        if (mActivity != null) {
            mActivity.getWindow().getDecorView().setSystemUiVisibility(mImmersed ? LAYOUT_FLAGS | IMMERSE_FLAGS : LAYOUT_FLAGS);
        }
        if (mController != null) {
            mController.setControlsVisible(!mImmersed, animate);
        }
        if (mListener != null) {
            mListener.refreshLayout();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mImmersed ? 1 : 0);
    }
}
