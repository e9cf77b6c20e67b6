// Stand-in for Google Mobile Ads' native ad base class (play-services-ads). The stand-in AdLoader
// loads no ad, so no instance is ever made.
package com.google.android.gms.ads.formats;

import android.net.Uri;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Uri getUri();
    }
}
