package ru.pelraro.uikit.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the app's assets once and keeps them; a font the assets lack gives the
 * default typeface.
 */
public final class TypefaceUtils {

    private static final Map<String, Typeface> sCache = new HashMap<>();

    private TypefaceUtils() {
    }

    public static Typeface getTypeface(Context context, String assetPath) {
        synchronized (sCache) {
            Typeface typeface = sCache.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath);
                } catch (RuntimeException e) {
                    typeface = Typeface.DEFAULT;
                }
                sCache.put(assetPath, typeface);
            }
            return typeface;
        }
    }
}
