package ru.pelraro.util;

import android.content.res.Resources;

/**
 * Resources over the same assets and configuration as the given ones, the base of the app's
 * resources that can override texts.
 */
public class FormatUtils extends Resources {

    public FormatUtils(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
    }
}
