// Stand-in for myTarget's NativeAd (mytarget-sdk): loads no ad and answers "no fill" (onNoAd) on
// the main thread.
package com.my.target.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.my.target.nativeads.banners.NativePromoBanner;

/**
 * Unlike myTarget's NativeAd, this one ignores the slot id and context, load only posts onNoAd,
 * and getBanner gives null.
 */
public class NativeAd {

    private NativeAdListener listener;

    public NativeAd(int slotId, Context context) {
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        final NativeAdListener target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.onNoAd("no fill", NativeAd.this);
                }
            });
        }
    }

    public NativePromoBanner getBanner() {
        return null;
    }

    public void registerView(View view) {
    }

    public void unregisterView() {
    }

    public interface NativeAdListener {

        void onLoad(NativeAd ad);

        void onNoAd(String reason, NativeAd ad);

        void onClick(NativeAd ad);
    }
}
