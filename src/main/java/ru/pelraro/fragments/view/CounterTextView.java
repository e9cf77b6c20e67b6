package ru.pelraro.fragments.view;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * A label counting seconds down: it shows its counter text followed by the time left (m:ss), once
 * a second, and tells its listeners when the time has run out. The count stops when the view is
 * detached.
 */
public class CounterTextView extends AppCompatTextView {

    public enum Status {
        IDLE, RUNNING, FINISHED
    }

    /**
     * Told when the count reaches zero.
     */
    public interface OnFinishListener {
        void onFinish();
    }

    /**
     * Told when the count reaches zero.
     */
    public interface OnCounterTickListener {
        void timeRunOut();
    }

    private static final long SECOND = 1000;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    private CharSequence counterText = "";
    private long endTime;
    private Status status = Status.IDLE;
    private OnFinishListener onFinishListener;
    private OnCounterTickListener onCounterTickListener;

    public CounterTextView(Context context) {
        super(context);
    }

    public CounterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CounterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCounterText(CharSequence text) {
        counterText = text == null ? "" : text;
        if (status == Status.RUNNING) {
            showTimeLeft();
        }
    }

    public void setCounterMessage(CharSequence text) {
        setCounterText(text);
    }

    public void setOnFinishListener(OnFinishListener listener) {
        onFinishListener = listener;
    }

    public void setOnCounterTickListener(OnCounterTickListener listener) {
        onCounterTickListener = listener;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Starts counting the seconds down from the given number, replacing a running count.
     */
    public void startCountdown(int seconds) {
        removeCallbacks(tick);
        endTime = SystemClock.uptimeMillis() + seconds * SECOND;
        status = Status.RUNNING;
        onTick();
    }

    public void startCounter(int seconds) {
        startCountdown(seconds);
    }

    public void startCount(int seconds) {
        startCountdown(seconds);
    }

    /**
     * Stops the count without telling the listeners.
     */
    public void stopCounter() {
        removeCallbacks(tick);
        status = Status.IDLE;
    }

    private void onTick() {
        if (getSecondsLeft() <= 0) {
            status = Status.FINISHED;
            if (onFinishListener != null) {
                onFinishListener.onFinish();
            }
            if (onCounterTickListener != null) {
                onCounterTickListener.timeRunOut();
            }
            return;
        }
        showTimeLeft();
        postDelayed(tick, SECOND);
    }

    private long getSecondsLeft() {
        return (endTime - SystemClock.uptimeMillis() + SECOND - 1) / SECOND;
    }

    private void showTimeLeft() {
        long seconds = getSecondsLeft();
        setText(String.format(Locale.ROOT, "%s %d:%02d", counterText, seconds / 60, seconds % 60));
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        if (status == Status.RUNNING) {
            status = Status.IDLE;
        }
        super.onDetachedFromWindow();
    }
}
