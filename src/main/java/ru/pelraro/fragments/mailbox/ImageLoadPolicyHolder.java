/*
 * Decides whether mail images load and reports changes to one listener. The constructor reads the
 * image preference, maps it to an ImageLoadMode and lets the mode build a Policy: fixed off, fixed
 * on, or based on connection quality. The holder caches the enabled flag, subscribes itself to the
 * policy while a client listener is set, and forwards a policy callback only when it flips the
 * cached flag.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.concurrent.Callable;

import ru.pelraro.ConnectionClassSource;
import ru.pelraro.QualityCallableSelector;
import ru.pelraro.utils.Locator;

public class ImageLoadPolicyHolder implements MailViewImageController, MailViewImageController.ImageControllerListener {
    private final Policy policy;
    /**
     * Starts from the policy's answer at construction and afterwards changes only through policy
     * callbacks.
     */
    private boolean imagesEnabled;
    private MailViewImageController.ImageControllerListener listener;

    public ImageLoadPolicyHolder(@NonNull SharedPreferences preferences, @NonNull Context context) {
        ImageLoadMode mode = ImageLoadMode.from(preferences);
        policy = mode.createPolicy(context);
        imagesEnabled = policy.isEnabled();
    }

    @Override
    public boolean isImagesEnabled() {
        return imagesEnabled;
    }

    @Override
    public void setListener(@NonNull MailViewImageController.ImageControllerListener newListener) {
        listener = newListener;
        policy.setListener(this);
    }

    /**
     * Clears only when the same listener instance is passed, so an older client cannot detach a
     * newer one.
     */
    @Override
    public void removeListener(@NonNull MailViewImageController.ImageControllerListener listener) {
        if (this.listener == listener) {
            this.listener = null;
            policy.setListener(null);
        }
    }

    /**
     * Repeated enable notifications are dropped. For example, if quality was GOOD at construction
     * the flag starts true, and a later change that lands on GOOD again calls this method without
     * reaching the listener.
     */
    @Override
    public void onImagesEnabled() {
        if (!imagesEnabled) {
            imagesEnabled = true;
            if (listener != null) {
                listener.onImagesEnabled();
            }
        }
    }

    @Override
    public void onImagesDisabled() {
        if (imagesEnabled) {
            imagesEnabled = false;
            if (listener != null) {
                listener.onImagesDisabled();
            }
        }
    }

    private interface Policy {
        /**
         * Listener should be notified every time the enabled status changes
         */
        void setListener(MailViewImageController.ImageControllerListener listener);

        boolean isEnabled();
    }

    /**
     * Its answer never changes, so no notifications are ever needed.
     */
    private static class FixedPolicy implements Policy {
        private final boolean enabled;

        private FixedPolicy(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void setListener(MailViewImageController.ImageControllerListener listener) {
            // Policy is fixed, no listener needed
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Answers isEnabled through enabledSelector and sends change notifications through
     * notifySelector, both keyed on requiredQuality.
     */
    private static class ConnectionClassPolicy implements ConnectionClassSource.ConnectionClassListener, Policy {
        /**
         * Connection quality for which images are enabled
         */
        public static final ConnectionQuality requiredQuality = ConnectionQuality.GOOD;
        private final QualityCallableSelector<Boolean> enabledSelector;
        private final QualityCallableSelector<Void> notifySelector;
        private final ConnectionClassSource connectionMonitor;
        private MailViewImageController.ImageControllerListener listener;

        public ConnectionClassPolicy(Context context) {
            connectionMonitor = Locator.from(context).locate(ConnectionClassSource.class);
            // This selector fires onImagesEnabled at GOOD quality and
            // onImagesDisabled otherwise, on each quality change.
            notifySelector = new QualityCallableSelector.Builder<Void>(context)
                    .putCallable(requiredQuality, new ConnectCallback())
                    .setFallback(new DisconnectCallback())
                    .build();
            // Gives isEnabled a synchronous answer: TRUE only at requiredQuality, with FALSE as
            // the fallback for every other quality.
            enabledSelector = new QualityCallableSelector.Builder<Boolean>(context)
                    .putCallable(requiredQuality, new ConstantCallable<Boolean>(Boolean.TRUE))
                    .setFallback(new ConstantCallable<Boolean>(Boolean.FALSE))
                    .build();
        }

        /**
         * Both callbacks call the listener without a null check. Subscribing to the connection
         * monitor only while the listener is non-null, and unsubscribing when it is cleared, keeps
         * the two in step.
         */
        @Override
        public void setListener(MailViewImageController.ImageControllerListener newListener) {
            this.listener = newListener;
            if (newListener != null) {
                connectionMonitor.addListener(this);
            } else {
                connectionMonitor.removeListener(this);
            }
        }

        @Override
        public void onConnectionClassChanged(ConnectionQuality quality) {
            // The quality argument is not used; the choice of callback is left to notifySelector's
            // select.
            notifySelector.select();
        }

        @Override
        public boolean isEnabled() {
            return enabledSelector.select();
        }

        private class DisconnectCallback implements Callable<Void> {
            @Override
            public Void call() throws Exception {
                listener.onImagesDisabled();
                return null;
            }
        }

        private class ConnectCallback implements Callable<Void> {
            @Override
            public Void call() throws Exception {
                listener.onImagesEnabled();
                return null;
            }
        }

        private static class ConstantCallable<T> implements Callable<T> {
            private final T value;

            public ConstantCallable(T value) {
                this.value = value;
            }

            @Override
            public T call() throws Exception {
                return value;
            }
        }
    }

    /**
     * Each constant builds its own policy. WIFI builds the connection-quality policy rather than
     * checking the network type.
     */
    enum ImageLoadMode {
        NEVER {
            @Override
            Policy createPolicy(Context context) {
                return new FixedPolicy(false);
            }
        },
        WIFI {
            @Override
            Policy createPolicy(Context context) {
                return new ConnectionClassPolicy(context);
            }
        },
        ALWAYS {
            @Override
            Policy createPolicy(Context context) {
                return new FixedPolicy(true);
            }
        };

        /**
         * Reads the stored constant name and falls back to WIFI when the key is absent. valueOf
         * throws IllegalArgumentException if the stored string matches no constant.
         */
        public static ImageLoadMode from(SharedPreferences preferences) {
            return ImageLoadMode
                    .valueOf(preferences.getString("show_images_settings_pref", ImageLoadMode.WIFI.name()));
        }

        abstract Policy createPolicy(Context context);
    }

}
