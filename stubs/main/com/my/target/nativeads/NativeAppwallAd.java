// Stand-in for myTarget's NativeAppwallAd (mytarget-sdk): loads no appwall and answers
// "no fill" (onNoAd) at once, on the thread that asked; only a test's own call to setForTest
// gives it apps to load (onLoad), and a tapped app opens its link as the network's click does.
package com.my.target.nativeads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.my.target.ads.CustomParams;
import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.List;

public class NativeAppwallAd {

    private static List<NativeAppwallBanner> filled = new ArrayList<>();

    private final CustomParams customParams = new CustomParams();
    private final Context context;
    private AppwallAdListener listener;
    private List<NativeAppwallBanner> banners = new ArrayList<>();

    public NativeAppwallAd(int slotId, Context context) {
        this.context = context;
    }

    /**
     * Test hook: the apps every appwall loads from now on (none: no fill), until the next call.
     */
    public static synchronized void setForTest(List<NativeAppwallBanner> banners) {
        filled = new ArrayList<>(banners);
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
        synchronized (NativeAppwallAd.class) {
            banners = new ArrayList<>(filled);
        }
        if (listener == null) {
            return;
        }
        if (banners.isEmpty()) {
            listener.onNoAd("no fill", this);
        } else {
            listener.onLoad(this);
        }
    }

    public List<NativeAppwallBanner> getBanners() {
        return new ArrayList<>(banners);
    }

    public void handleBannerClick(NativeAppwallBanner banner) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getUrl()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        if (listener != null) {
            listener.onClick(banner, this);
        }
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
