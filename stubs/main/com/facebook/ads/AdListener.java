// Stand-in for the Audience Network SDK's AdListener (com.facebook.android:audience-network-sdk).
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    /** The SDK's obfuscated {@code onLoggingImpression(Ad)}. */
    void a(Ad ad);
}
