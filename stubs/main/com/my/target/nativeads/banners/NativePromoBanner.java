// Stand-in for myTarget's NativePromoBanner (mytarget-sdk): the content of a native ad. The
// stand-in NativeAd never loads one.
package com.my.target.nativeads.banners;

import com.my.target.nativeads.models.ImageData;

public class NativePromoBanner {

    public String getTitle() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public String getCtaText() {
        return null;
    }

    public ImageData getIcon() {
        return null;
    }

    public ImageData getImage() {
        return null;
    }

    public String getSubcategory() {
        return null;
    }

    public float getRating() {
        return 0;
    }
}
