package ru.pelraro.utils;

import android.view.View;
import android.view.ViewGroup;

import javax.annotation.Nullable;

/**
 * Gets a fragment's collaborators from its host: the host is cast to the interface the fragment
 * needs, failing with a message that names the interface. The several names are the ones callers
 * use for that one cast.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * @throws ClassCastException when the object is not a {@code type}
     */
    public static <T> T cast(Object host, Class<T> type) {
        if (!type.isInstance(host)) {
            throw new ClassCastException(host + " must implement " + type.getSimpleName());
        }
        return type.cast(host);
    }

    public static <T> T castActivity(Object activity, Class<T> type) {
        return cast(activity, type);
    }

    public static <T> T find(Object activity, Class<T> type) {
        return cast(activity, type);
    }

    public static <T> T findFragment(Object activity, Class<T> type) {
        return cast(activity, type);
    }

    public static <T> T findImplementation(Object activity, Class<T> type) {
        return cast(activity, type);
    }

    public static <T> T getService(Object activity, Class<T> type) {
        return cast(activity, type);
    }

    public static <T> T getCallbacks(Object activity, Class<T> type) {
        return cast(activity, type);
    }

    /**
     * The view itself or its first descendant (depth first) of the type, or null.
     */
    @Nullable
    public static <T extends View> T findViewOfType(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findViewOfType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
