package ru.pelraro.auth;

/**
 * A host that fragment transitions ask before they animate: while the host is not ready (its
 * fragments are being rebuilt), they change without animation.
 */
public interface TransitionGuard extends ReadinessSource {

    default boolean canTransition() {
        return isReady();
    }
}
