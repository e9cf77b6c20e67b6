// Stand-in for the Audience Network SDK's NativeAd (com.facebook.android:audience-network-sdk),
// called by the SDK's obfuscated member names. It loads no ad and reports "no fill", so it never
// has any content.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public final class NativeAd implements Ad {

    private final String placementId;
    private AdListener listener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    /** The SDK's obfuscated {@code setAdListener(AdListener)}. */
    public void a(AdListener listener) {
        this.listener = listener;
    }

    /** The SDK's obfuscated {@code loadAdFromBid(String)}. */
    public void a(String bid) {
        NoFill.report(this, listener);
    }

    /** The SDK's obfuscated {@code loadAd()}. */
    public void b() {
        NoFill.report(this, listener);
    }

    /** The SDK's obfuscated {@code isAdLoaded()}. */
    public boolean c() {
        return false;
    }

    /** The SDK's obfuscated {@code getAdIcon()}. */
    public Image d() {
        return null;
    }

    /** The SDK's obfuscated {@code getAdTitle()}. */
    public String f() {
        return null;
    }

    /** The SDK's obfuscated {@code getAdSubtitle()}. */
    public String g() {
        return null;
    }

    /** The SDK's obfuscated {@code getAdBody()}. */
    public String h() {
        return null;
    }

    /** The SDK's obfuscated {@code getAdCallToAction()}. */
    public String i() {
        return null;
    }

    /** The SDK's obfuscated {@code getAdSocialContext()}. */
    public String j() {
        return null;
    }

    /** The SDK's obfuscated {@code getId()}. */
    public String k() {
        return null;
    }

    /** The SDK's obfuscated {@code getAdChoicesLinkUrl()}. */
    public String m() {
        return null;
    }

    /** The SDK's obfuscated view registration call; there is no ad to attach to the view. */
    public void a(View view) {
    }

    /** The SDK's obfuscated {@code unregisterView()}. */
    public void p() {
    }

    @Override
    public void a() {
        listener = null;
    }

    @Override
    public String toString() {
        return "NativeAd{" + placementId + "}";
    }

    /** An ad image; the stand-in never has one. */
    public static final class Image {

        private final String url;

        public Image(String url) {
            this.url = url;
        }

        /** The SDK's obfuscated {@code getUrl()}. */
        public String a() {
            return url;
        }
    }
}
