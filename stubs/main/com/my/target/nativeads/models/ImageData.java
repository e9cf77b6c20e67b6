// Stand-in for myTarget's ImageData (mytarget-sdk): an ad image by its URL; the stand-in never
// downloads it, so it has no bitmap.
package com.my.target.nativeads.models;

import android.graphics.Bitmap;

public class ImageData {

    private final String url;

    public ImageData(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Bitmap getBitmap() {
        return null;
    }
}
