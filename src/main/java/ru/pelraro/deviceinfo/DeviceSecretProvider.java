package ru.pelraro.deviceinfo;

import android.content.Context;

/**
 * A random secret of this installation, sent with phone sign-in so the service can tie the
 * confirmation to the device that asked for it.
 */
public final class DeviceSecretProvider {

    private static final String KEY_DEVICE_SECRET = "device_secret";

    private DeviceSecretProvider() {
    }

    public static String getDeviceSecret(Context context) {
        return DeviceInfoSource.getOrCreate(context.getApplicationContext(), KEY_DEVICE_SECRET);
    }
}
