package ru.pelraro.config.mapper;

import ru.pelraro.BandwidthConstants;
import ru.pelraro.mailapp.AuthInfo;

public class BandwidthMapper {
    public BandwidthConstants map(AuthInfo.SettingsInfo settings) {
        return new BandwidthConstants(settings.getDefaultPoorBandwidth(),
                settings.getDefaultModerateBandwidth(), settings.getDefaultGoodBandwidth());
    }
}
