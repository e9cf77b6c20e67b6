/*
 * Shows and hides one snackbar view inside a given root layout on the main thread. show inflates
 * the view and slides it in when it is not attached. It then fills the text, action button, click
 * listener and callback from a SnackbarMessage, and for timed messages it starts a Timer whose
 * task posts the hide back to the main looper. Hiding slides the view down while its children
 * fade, then removes it and reports dismissal to the current callback. The view counts as on
 * screen only while it has a parent.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.TextView;

import com.my.mail.R;

import java.util.Timer;
import java.util.TimerTask;

import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.fragments.view.MailSnackBarLayout;

public class BaseSnackBarUpdater {

    private static final Interpolator FAST_OUT_SLOW_IN_INTERPOLATOR = new FastOutSlowInInterpolator();
    private static final int ANIMATION_DURATION = 250;
    private static final int ANIMATION_FADE_DURATION = 180;

    protected Context mContext;
    private MailSnackBarLayout mSnackBarView;
    /**
     * Serves as the callback until apply replaces it with the message's own callback; onShown and
     * onDismissed go to whichever is current.
     */
    private SnackbarHost.SnackBarCallbackListener mBaseCallback = SnackbarMessage.SnackBarMessageFactory.getInstance();
    /**
     * Timer tasks run on the Timer's own thread, so the hide is posted through this main-looper
     * handler before any view is touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ViewGroup mRootView;
    private final LayoutInflater mLayoutInflater;
    /**
     * Blocks a second slide-out from starting while one runs; it is cleared only when the running
     * animation ends.
     */
    private boolean mAnimationInProgress;

    private Timer mCloseSnackBarTimer;
    private final Runnable mCloseSnackBarRunnable = new Runnable() {
        @Override
        public void run() {
            hideSnackBar();
        }
    };

    public BaseSnackBarUpdater(final ViewGroup rootView, final LayoutInflater inflater, final Context context) {
        // Keeps the application context rather than the one passed in.
        mContext = context.getApplicationContext();
        mRootView = rootView;
        mLayoutInflater = inflater;
    }

    public Context getContext() {
        return mContext;
    }

    private void inflateSnackBar() {
        // Every show that finds no attached view inflates a fresh one. It stays invisible until
        // the slide-in starts, and it sits at the bottom, centred and full width, in the
        // coordinator layout.
        mSnackBarView = (MailSnackBarLayout) mLayoutInflater.inflate(R.layout.snackbar_layout, mRootView, false);
        final CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        mSnackBarView.setVisibility(View.INVISIBLE);
        mSnackBarView.setLayoutParams(params);
        getMessage().setVisibility(View.VISIBLE);
    }

    public TextView getMessage() {
        return mSnackBarView.getText();
    }

    public Button getButton() {
        return mSnackBarView.getActionButton();
    }

    public MailSnackBarLayout getSnackBarView() {
        return mSnackBarView;
    }

    public void setSnackbarCallback(final SnackbarHost.SnackBarCallbackListener listener) {
        mBaseCallback = listener;
    }

    public void hideSnackBar() {
        if (isSnackBarOnScreen()) {
            animateViewOut();
        }
    }

    public void hideSnackBarImmediately() {
        if (isSnackBarOnScreen()) {
            mRootView.removeView(mSnackBarView);
            onHide();
        }
    }

    public void onHide() {
        mBaseCallback.onDismissed();
    }

    private void animateViewIn() {
        inflateSnackBar();
        mRootView.addView(mSnackBarView);
        ViewCompat.setTranslationY(mSnackBarView, mSnackBarView.getHeight());
        ViewCompat.animate(mSnackBarView)
                .translationY(0)
                .setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR)
                .setDuration(ANIMATION_DURATION)
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(View view) {
                        mSnackBarView.setVisibility(View.VISIBLE);
                        // Text and button fade in over 180 ms after a 70 ms delay, while the view
                        // slides over 250 ms.
                        animateChildrenIn(70, ANIMATION_FADE_DURATION);
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        mBaseCallback.onShown();
                    }
                }).start();
    }

    /**
     * Slides the snackbar down out of view and removes it once the animation ends.
     */
    private void animateViewOut() {
        // Repeated hide calls during the 250 ms slide-out are ignored, so the removal and
        // onDismissed happen once.
        if (!mAnimationInProgress) {
            mAnimationInProgress = true;
            ViewCompat.animate(mSnackBarView)
                    .translationY(mSnackBarView.getHeight())
                    .setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR)
                    .setDuration(ANIMATION_DURATION)
                    .setListener(new ViewPropertyAnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(View view) {
                            animateChildrenOut(0,ANIMATION_FADE_DURATION);
                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            mAnimationInProgress = false;
                            // The view is still attached at this point, so the on-screen check
                            // passes; the view is removed and the callback gets onDismissed.
                            hideSnackBarImmediately();
                        }
                    }).start();
        }
    }

    public void onAttachSnackBar() {
    }

    /**
     * Removes the view without calling onDismissed and cancels any pending auto-close.
     */
    public void onDetachSnackBar() {
        if (mRootView != null) {
            mRootView.removeView(mSnackBarView);
        }
        stopTimer();
    }

    public void showIfNotOnScreen() {
        if (!isSnackBarOnScreen()) {
            animateViewIn();
        }
    }

    public boolean isSnackBarOnScreen() {
        // A removed view has no parent, so the next show inflates and animates a new one.
        return mSnackBarView != null && mSnackBarView.getParent() != null;
    }

    protected void startCloseSnackBarTimer(final int timeout) {
        // show has already cancelled the previous timer, so only the latest message's timeout
        // counts. A 3000 ms message replaced after 1000 ms by another 3000 ms message closes 3000
        // ms after the second one.
        mCloseSnackBarTimer = new Timer(false);
        mCloseSnackBarTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(mCloseSnackBarRunnable);
            }
        }, timeout);
    }

    protected void stopTimer() {
        if (mCloseSnackBarTimer != null) {
            mCloseSnackBarTimer.cancel();
        }
    }

    protected void animateChildrenIn(final int delay, final int duration) {
        ViewCompat.setAlpha(getMessage(), 0f);
        ViewCompat.animate(getMessage())
                .alpha(1f)
                .setDuration(duration)
                .setStartDelay(delay)
                .start();

        // A GONE button is left alone; only a visible one is faded.
        if (getButton().getVisibility() == View.VISIBLE) {
            ViewCompat.setAlpha(getButton(), 0f);
            ViewCompat.animate(getButton())
                    .alpha(1f)
                    .setDuration(duration)
                    .setStartDelay(delay)
                    .start();
        }
    }

    protected void animateChildrenOut(final int delay, final int duration) {
        ViewCompat.setAlpha(getMessage(), 1f);
        ViewCompat.animate(getMessage())
                .alpha(0f)
                .setDuration(duration)
                .setStartDelay(delay)
                .start();

        if (getButton().getVisibility() == View.VISIBLE) {
            ViewCompat.setAlpha(getButton(), 1f);
            ViewCompat.animate(getButton())
                    .alpha(0f)
                    .setDuration(duration)
                    .setStartDelay(delay)
                    .start();
        }
    }

    public void show(final SnackbarMessage snackbarMessage) {
        // Must come first: apply reads views from mSnackBarView, which exists only once inflated.
        // If the view is already showing, its content is replaced in place with no new slide-in.
        showIfNotOnScreen();
        apply(snackbarMessage);
        stopTimer();
        if (snackbarMessage.isTimed()) {
            startCloseSnackBarTimer(snackbarMessage.getDuration());
        }
    }

    public void apply(final SnackbarMessage message) {
        getMessage().setText(message.getMessage());
        // A null action text hides the button; any other text shows it.
        if (message.getActionText() != null) {
            setButtonVisible(message);
        } else {
            setButtonInvisible();
        }
        getSnackBarView().setOnClickListener(message.getClickListener());
        setSnackbarCallback(message.getCallback());
    }

    private void setButtonVisible(final SnackbarMessage message) {
        getButton().setVisibility(View.VISIBLE);
        getButton().setText(message.getActionText());
        // A direct listener is attached as is; any other listener is wrapped, so a tap also hides
        // the snackbar.
        if (message.isDirectActionListener()) {
            getButton().setOnClickListener(message.getActionListener());
        } else {
            getButton().setOnClickListener(new OnActionClickListener(message.getActionListener()));
        }
        final TextView text = getMessage();
        // With the button shown, the text's right padding is 0 so it sits against the button;
        // setButtonInvisible restores symmetry by copying the left padding.
        text.setPadding(text.getPaddingLeft(), text.getPaddingTop(), 0, text.getPaddingBottom());
    }

    private void setButtonInvisible() {
        getButton().setVisibility(View.GONE);
        final TextView text = getMessage();
        text.setPadding(text.getPaddingLeft(), text.getPaddingTop(), text.getPaddingLeft(), text.getPaddingBottom());
    }

    private class OnActionClickListener implements android.view.View.OnClickListener {

        private final View.OnClickListener mListener;

        private OnActionClickListener(final View.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(final View v) {
            // The listener is cleared first, so a second tap during the hide animation does
            // nothing.
            getButton().setOnClickListener(null);
            mListener.onClick(v);
            hideSnackBar();
        }
    }
}
