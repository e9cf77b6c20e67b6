package ru.pelraro.utils;

import android.content.Context;

import javax.annotation.Nullable;

/**
 * The device's advertising id for the service's request parameters. The id comes from Play
 * services' advertising id client, which this build does not have, so no id is known and the
 * parameter is left out.
 */
public final class IdfaProvider {

    private IdfaProvider() {
    }

    @Nullable
    public static String getIdfa(Context context) {
        return null;
    }
}
