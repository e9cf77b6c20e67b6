/*
 * Describes an ad view that can record an impression, take its advertising parameters, expose an
 * action callback and accept a viewability tracker. ViewabilityTracker pairs the watched view with
 * the listener told when its visible area changes. It is built with forView and then setListener,
 * which returns the same tracker so the two calls can be chained.
 */
package ru.pelraro.fragments.adapter;

import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.view.View;

import ru.pelraro.mailbox.content.AdvertisingParameters;

public interface AdvertisingView {

    interface ViewabilityListener {
        /**
         * The visible share is passed as a RectF rather than a single number, so more than one
         * value can be given per side or axis.
         */
        void onViewabilityChanged(@NonNull View view, @NonNull RectF visibilityPercent);
    }

    interface ActionListener {
        void onAction();
    }

    void trackImpression();

    void setParameters(AdvertisingParameters parameters);

    ActionListener getActionListener();

    void setViewTracker(ViewabilityTracker tracker);

    class ViewabilityTracker {
        @NonNull
        private View view;
        @NonNull
        private ViewabilityListener listener;

        public static ViewabilityTracker forView(@NonNull View view) {
            return new ViewabilityTracker(view);
        }

        private ViewabilityTracker(@NonNull View view) {
            this.view = view;
        }

        public ViewabilityTracker setListener(@NonNull ViewabilityListener listener) {
            this.listener = listener;
            return this;
        }

        View getView() {
            return view;
        }

        /**
         * Stays null until setListener is called, although the field is marked non-null.
         */
        ViewabilityListener getListener() {
            return listener;
        }
    }
}
