package ru.pelraro.config.mapper;

import java.util.Locale;

import ru.pelraro.mailapp.AuthInfo;
import ru.pelraro.mailbox.content.Configuration;

/**
 * Maps "allowed_ads_management" (none, can_disable or can_buy_subscription, in any case) to
 * {@link Configuration.AdsManagement}.
 */
public class AdsManagementMapper {
    public Configuration.AdsManagement map(AuthInfo.SettingsInfo settings) {
        return Configuration.AdsManagement.valueOf(settings.getAllowedAdsManagement().toUpperCase(Locale.ENGLISH));
    }
}
