/*
 * Contract for loading and refreshing the app-wall ad set and for passing banner clicks and
 * impressions back to it.
 */
package ru.pelraro.ads;

import com.my.target.nativeads.banners.NativeAppwallBanner;

import ru.pelraro.mailbox.cmd.CommandCompleteListener;

public interface AdsService {

    void refresh();

    void onBannerClick(NativeAppwallBanner banner);

    void load(CommandCompleteListener listener);

    void onBannerShow(NativeAppwallBanner banner);

}
