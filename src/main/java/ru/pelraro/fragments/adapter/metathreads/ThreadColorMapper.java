/*
 * Holds the background and foreground colors of a meta thread's configuration and applies them to
 * drawables as color filters. forColors builds it, the tint methods return it for chaining, and
 * the static methods remove a filter. A null drawable is ignored by every method.
 */
package ru.pelraro.fragments.adapter.metathreads;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.content.Configuration;

/**
 * Paints the drawables of a meta thread row in the colors the configuration gives that thread:
 * backgrounds in its background color, icons in its foreground color.
 */
public final class ThreadColorMapper {

    private final int backgroundColor;
    private final int foregroundColor;

    private ThreadColorMapper(int backgroundColor, int foregroundColor) {
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
    }

    public static ThreadColorMapper forColors(@NonNull Configuration.MetaThreadColors colors) {
        return new ThreadColorMapper(colors.getBackgroundColor(), colors.getForegroundColor());
    }

    /**
     * Same effect as tintBackground, without returning the mapper.
     */
    public void applyColor(@Nullable Drawable background) {
        tint(background, backgroundColor);
    }

    public ThreadColorMapper tintBackground(@Nullable Drawable background) {
        tint(background, backgroundColor);
        return this;
    }

    public ThreadColorMapper tintIcon(@Nullable Drawable icon) {
        tint(icon, foregroundColor);
        return this;
    }

    /**
     * Removes any filter so the drawable shows its own colors again; it does the same as
     * clearLayer.
     */
    public static void resetColor(@Nullable Drawable drawable) {
        clearLayer(drawable);
    }

    public static void clearLayer(@Nullable Drawable drawable) {
        if (drawable != null) {
            drawable.clearColorFilter();
        }
    }

    /**
     * SRC_IN keeps the drawable's alpha and replaces its colors with the given one, so an icon
     * keeps its shape in one flat color; the filter stays until clearColorFilter removes it.
     */
    private static void tint(@Nullable Drawable drawable, int color) {
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
