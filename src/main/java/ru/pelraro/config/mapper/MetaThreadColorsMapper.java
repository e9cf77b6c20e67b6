package ru.pelraro.config.mapper;

import android.graphics.Color;
import android.support.v4.util.LongSparseArray;

import java.util.Map;

import ru.pelraro.mailapp.AuthInfo;
import ru.pelraro.mailbox.content.Configuration;

/**
 * Maps the meta-thread "colors" section, keyed by meta-thread id, to parsed color pairs.
 */
public class MetaThreadColorsMapper {
    public LongSparseArray<Configuration.MetaThreadColors> map(AuthInfo.SettingsInfo.Metathreads metathreads) {
        LongSparseArray<Configuration.MetaThreadColors> colors = new LongSparseArray<>();
        for (Map.Entry<String, AuthInfo.SettingsInfo.Metathreads.Color> entry : metathreads.getColors().entrySet()) {
            AuthInfo.SettingsInfo.Metathreads.Color color = entry.getValue();
            colors.put(Long.parseLong(entry.getKey()), new Configuration.MetaThreadColors(
                    Color.parseColor(color.getBackground()), Color.parseColor(color.getForeground())));
        }
        return colors;
    }
}
