// Stand-in for Google Mobile Ads' AdSize (play-services-ads).
package com.google.android.gms.ads;

/**
 * Unlike the real AdSize, no width or height is rejected here.
 */
public final class AdSize {

    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
