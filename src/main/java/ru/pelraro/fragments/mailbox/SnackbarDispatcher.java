/*
 * Shows a SnackbarMessage as a support-library Snackbar, anchored either to a given view or to a
 * view in a fragment's window (the content view by default). showSnackbar() maps the message's
 * timing, action, click listener and callback onto a new Snackbar each call. DispatcherCallback
 * then passes the bar's shown and dismissed events on to the message's callback.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.IdRes;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

public class SnackbarDispatcher {

    private final View view;

    public static SnackbarDispatcher from(View view) {
        return new SnackbarDispatcher(view);
    }

    public static SnackbarDispatcher from(Fragment fragment) {
        return forFragment(fragment, android.R.id.content);
    }

    /**
     * The fragment must be attached, since getActivity() is used without a check. If no view with
     * the id exists, the dispatcher holds null and showSnackbar() fails when making the bar.
     */
    public static SnackbarDispatcher forFragment(Fragment fragment, @IdRes int id) {
        View rootView = fragment.getActivity().getWindow().getDecorView().findViewById(id);
        return new SnackbarDispatcher(rootView);
    }

    public SnackbarDispatcher(View view) {
        this.view = view;
    }

    public void showSnackbar(SnackbarMessage snackbarMessage) {
        // An indefinite message (-1, which the library reads as its short length) stays until dismissed.
        int duration = snackbarMessage.isTimed() ? snackbarMessage.getDuration() : Snackbar.LENGTH_INDEFINITE;
        Snackbar snackbar = Snackbar.make(view, snackbarMessage.getMessage(), duration);
        // A null or empty action text means no action button, even if a listener was set.
        if (!TextUtils.isEmpty(snackbarMessage.getActionText())) {
            snackbar.setAction(snackbarMessage.getActionText(), snackbarMessage.getActionListener());
        }
        snackbar.getView().setOnClickListener(snackbarMessage.getClickListener());
        // Each shown bar gets its own callback wrapper; the message's callback defaults to a no-op
        // instance rather than null.
        snackbar.addCallback(new DispatcherCallback(snackbarMessage.getCallback()));
        snackbar.show();
    }

    private static class DispatcherCallback extends BaseTransientBottomBar.BaseCallback<Snackbar> {

        private final SnackbarHost.SnackBarCallbackListener listener;

        private DispatcherCallback(SnackbarHost.SnackBarCallbackListener listener) {
            this.listener = listener;
        }

        /**
         * The base callback runs first, then the message's listener.
         */
        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            super.onDismissed(snackbar, event);
            listener.onDismissed();
        }

        @Override
        public void onShown(Snackbar snackbar) {
            super.onShown(snackbar);
            listener.onShown();
        }
    }
}
