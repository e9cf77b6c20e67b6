// Stand-in for myTarget's NativeAppwallAd (mytarget-sdk): loads no appwall and answers
// "no fill" (onNoAd) at once, on the thread that asked.
package com.my.target.nativeads;

import android.content.Context;

import com.my.target.ads.CustomParams;
import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.List;

public class NativeAppwallAd {

    private final CustomParams customParams = new CustomParams();
    private AppwallAdListener listener;

    public NativeAppwallAd(int slotId, Context context) {
    }

    public void setCachePeriod(long millis) {
    }

    public CustomParams getCustomParams() {
        return customParams;
    }

    public void setListener(AppwallAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        if (listener != null) {
            listener.onNoAd("no fill", this);
        }
    }

    public List<NativeAppwallBanner> getBanners() {
        return new ArrayList<>();
    }

    public void handleBannerClick(NativeAppwallBanner banner) {
    }

    public void handleBannerShow(NativeAppwallBanner banner) {
    }

    public interface AppwallAdListener {

        void onLoad(NativeAppwallAd ad);

        void onNoAd(String reason, NativeAppwallAd ad);

        void onClick(NativeAppwallBanner banner, NativeAppwallAd ad);

        void onDismissDialog(NativeAppwallAd ad);
    }
}
