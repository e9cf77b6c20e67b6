/*
 * A fluent description of a snackbar: its text, a duration in milliseconds (1500 by default, -1
 * for no timeout), an optional action, a click listener and a shown/dismissed callback. It also
 * carries persistent, direct-action and error-style flags. Setters return this so calls chain.
 * equals and hashCode cover the duration, persistence, text, action, callback and click listener,
 * but not the direct-action or error-style flags.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.NonNull;
import android.view.View;

public class SnackbarMessage {

    /**
     * -1 is the value isTimed() treats as untimed; both indefinite() and setDuration(-1) produce
     * it.
     */
    private int duration = 1500;
    private String message;
    private String actionText;
    private View.OnClickListener actionListener;
    /**
     * Defaults to the shared no-op instance, so two messages left at the default compare equal on
     * this field.
     */
    private SnackbarHost.SnackBarCallbackListener callback = SnackBarMessageFactory.getInstance();
    private boolean persistent = false;
    /**
     * Whether the action listener is called as it is, leaving the snackbar up; by default a tap
     * on the action also hides the snackbar.
     */
    private boolean directActionListener = false;
    private View.OnClickListener clickListener;
    /**
     * Whether the snackbar reports a failure (a send that did not go out) rather than a progress.
     */
    private boolean errorStyle = false;

    public View.OnClickListener getActionListener() {
        return actionListener;
    }

    @NonNull
    public SnackbarHost.SnackBarCallbackListener getCallback() {
        return callback;
    }

    public int getDuration() {
        return duration;
    }

    public String getMessage() {
        return message;
    }

    public String getActionText() {
        return actionText;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    /**
     * Only -1 counts as untimed; any other value, including the library's own negative length
     * constants, is passed through as a timed duration.
     */
    public boolean isTimed() {
        return duration != -1;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public boolean isDirectActionListener() {
        return directActionListener;
    }

    public SnackbarMessage directActionListener() {
        directActionListener = true;
        return this;
    }

    public SnackbarMessage persistent() {
        persistent = true;
        return this;
    }

    public SnackbarMessage setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public SnackbarMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public SnackbarMessage setAction(String text, View.OnClickListener listener) {
        actionText = text;
        actionListener = listener;
        return this;
    }

    public SnackbarMessage setCallback(@NonNull SnackbarHost.SnackBarCallbackListener callback) {
        this.callback = callback;
        return this;
    }

    public SnackbarMessage setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public SnackbarMessage setErrorStyle() {
        errorStyle = true;
        return this;
    }

    public SnackbarMessage indefinite() {
        duration = -1;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SnackbarMessage that = (SnackbarMessage) o;

        // message is dereferenced without a null check, so the message on which equals is called
        // must have its text set; hashCode has the same need.
        return duration == that.duration
                && persistent == that.persistent
                && message.equals(that.message)
                && !(actionText != null ? !actionText.equals(that.actionText) : that.actionText != null)
                && !(actionListener != null ? !actionListener.equals(that.actionListener) : that.actionListener != null)
                && callback.equals(that.callback)
                && !(clickListener != null ? !clickListener.equals(that.clickListener) : that.clickListener != null);

    }

    @Override
    public int hashCode() {
        // Folds each field in with the usual multiplier of 31; for example, a duration of 1500
        // contributes 31 * 1500 = 46500 before the message's hash is added.
        int result = duration;
        result = 31 * result + message.hashCode();
        result = 31 * result + (actionText != null ? actionText.hashCode() : 0);
        result = 31 * result + (actionListener != null ? actionListener.hashCode() : 0);
        result = 31 * result + callback.hashCode();
        result = 31 * result + (clickListener != null ? clickListener.hashCode() : 0);
        result = 31 * result + (persistent ? 1 : 0);
        return result;
    }

    /**
     * A no-op listener singleton; the private constructor keeps INSTANCE the only one, which lets
     * default callbacks match in equals.
     */
    public static class SnackBarMessageFactory implements SnackbarHost.SnackBarCallbackListener {

        private static final SnackBarMessageFactory INSTANCE = new SnackBarMessageFactory();

        private SnackBarMessageFactory() {

        }

        public static SnackBarMessageFactory getInstance() {
            return INSTANCE;
        }

        @Override
        public void onDismissed() {

        }

        @Override
        public void onShown() {

        }
    }
}
