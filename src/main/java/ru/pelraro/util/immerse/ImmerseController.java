/*
 * Shows or hides one controls view, either at once or with a 200 ms alpha fade, so full-screen
 * viewing can toggle the toolbar overlay.
 */
package ru.pelraro.util.immerse;

import android.view.View;

/**
 * Shows and hides the screen's controls (the toolbar overlay) for the {@link ImmerseEffect}.
 */
public class ImmerseController {

    private static final long FADE_DURATION = 200;

    private final View mControls;

    public ImmerseController(View controls) {
        mControls = controls;
    }

    public void setControlsVisible(boolean visible) {
        setControlsVisible(visible, false);
    }

    /**
     * With {@code animate} the controls fade in or out.
     */
    public void setControlsVisible(final boolean visible, boolean animate) {
        // A running fade is cancelled first, so a hide's end action cannot set the view GONE after
        // a later show.
        mControls.animate().cancel();
        if (!animate) {
            // Alpha goes back to 1 because an interrupted fade may have left the view partly
            // transparent.
            mControls.setAlpha(1f);
            mControls.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else if (visible) {
            mControls.setVisibility(View.VISIBLE);
            mControls.animate().alpha(1f).setDuration(FADE_DURATION);
        } else {
            mControls.animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mControls.setVisibility(View.GONE);
                }
            });
        }
    }
}
