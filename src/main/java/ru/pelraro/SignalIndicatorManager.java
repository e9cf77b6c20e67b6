/*
 * Maps each signal indicator kind to a notifier. It attaches all notifiers as listeners of the
 * connection-quality source their kind names, or detaches them, resolving each source through the
 * Locator. Detaching also cancels each notifier's notification. Registration and toggling hold the
 * same instance lock. A static check reports whether the fixed build type counts as an alpha
 * build.
 */
package ru.pelraro;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.utils.Locator;

public class SignalIndicatorManager {

    private final Context context;
    private final Map<SignalIndicatorNotifier, SignalNotifier> notifiers;
    // Build type this code was compiled for
    private static final String BUILD_TYPE = "release";
    private static final String RELEASE_BRANCH_ALPHA = "branchAlpha";
    private static final String RELEASE_ALPHA = "alpha";
    private static final String RELEASE_DEBUG = "debug";

    public SignalIndicatorManager(Context context) {
        this.context = context;
        notifiers = new HashMap<>();
    }

    public void registerIndicator(SignalIndicatorNotifier signalInd, SignalNotifier notifier) {

        synchronized (this) {
            // Registering the same kind again replaces its notifier in the map.
            notifiers.put(signalInd, notifier);
        }

    }

    public void setIndicatorsEnabled(boolean enable) {

        synchronized (this) {
            for (SignalIndicatorNotifier signalInd : notifiers.keySet())

            {
                // The source is resolved on every toggle; COMPOSITE is keyed by the
                // ConnectionClassSource interface itself, so it gets whatever the Locator holds
                // for that interface.
                ConnectionClassSource connectionClassSource = Locator.from(context).locate(signalInd.getManagerClass());
                if (enable) {
                    connectionClassSource.addListener(notifiers.get(signalInd));
                } else {
                    connectionClassSource.removeListener(notifiers.get(signalInd));
                    notifiers.get(signalInd).cancelNotification();
                }
            }
        }
    }

    public enum SignalIndicatorNotifier {

        FACEBOOK(101, "Facebook signal indicator", ConnectionClassManager.class),
        HARDWARE(102, "Hardware signale indicator", BroadcastConnectionClassManager.class),
        NTP(103, "NTP signal indicator", SpeedTestConnectionClassManager.class),
        COMPOSITE(104, "Composite signal indicator", ConnectionClassSource.class);

        int id;
        String title;
        Class<? extends ConnectionClassSource> clazz;

        SignalIndicatorNotifier(int id, String title, Class<? extends ConnectionClassSource> manager) {
            this.id = id;
            this.title = title;
            clazz = manager;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Class<? extends ConnectionClassSource> getManagerClass() {
            return clazz;
        }

    }

    public static boolean isAlphaBuild() {
        // With BUILD_TYPE set to "release", none of the three names match, so this returns false.
        return BUILD_TYPE.equals(RELEASE_ALPHA) || BUILD_TYPE.equals(RELEASE_BRANCH_ALPHA) || BUILD_TYPE.equals(RELEASE_DEBUG);
    }

}
