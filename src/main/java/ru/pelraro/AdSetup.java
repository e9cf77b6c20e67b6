package ru.pelraro;

import ru.pelraro.ads.AdsService;
import ru.pelraro.ads.MyTargetAdsManager;

/**
 * Registers the {@link AdsService} the ad banners are loaded through; built on first use.
 */
class AdSetup extends LazyServiceSetup<AdsService> {

    AdSetup() {
        super(AdsService.class);
    }

    @Override
    public AdsService create(MailApplication application) {
        return new MyTargetAdsManager(application);
    }
}
