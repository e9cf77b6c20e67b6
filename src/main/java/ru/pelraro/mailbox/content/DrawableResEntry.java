/*
 * Immutable description of one overriding picture: its resource name, its screen density qualifier
 * and the URL it is downloaded from. It implements Serializable, so entries can be written with
 * Java serialization. Equality compares all three fields, and a null in a field matches only
 * another null.
 */
package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * A picture of the app that the configuration overrides: the resource name, the screen size it
 * is meant for (as the resource qualifiers name it, e.g. "xhdpi") and where to download it.
 */
public class DrawableResEntry implements Serializable {

    private static final long serialVersionUID = -1948326508917310338L;

    private final String mKey;
    private final String mScreenSizeType;
    private final String mDrawableUrl;

    public DrawableResEntry(String key, String screenSizeType, String drawableUrl) {
        mKey = key;
        mScreenSizeType = screenSizeType;
        mDrawableUrl = drawableUrl;
    }

    public String getKey() {
        return mKey;
    }

    public String getScreenSizeType() {
        return mScreenSizeType;
    }

    public String getDrawableUrl() {
        return mDrawableUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DrawableResEntry that = (DrawableResEntry) o;
        // Entries are equal only when the key, the screen type and the URL all match. For example,
        // two entries with the same key and screen type but different URLs are unequal.
        return (mKey != null ? mKey.equals(that.mKey) : that.mKey == null)
                && (mScreenSizeType != null ? mScreenSizeType.equals(that.mScreenSizeType) : that.mScreenSizeType == null)
                && (mDrawableUrl != null ? mDrawableUrl.equals(that.mDrawableUrl) : that.mDrawableUrl == null);
    }

    @Override
    public int hashCode() {
        // The hash uses only the key and the screen type, so entries that differ only by URL share
        // a hash. Equal entries still hash alike, because equality checks both of these fields.
        int result = mKey != null ? mKey.hashCode() : 0;
        result = 31 * result + (mScreenSizeType != null ? mScreenSizeType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DrawableResEntry{key=" + mKey + ", screen=" + mScreenSizeType + ", url=" + mDrawableUrl + '}';
    }
}
