package ru.pelraro.deviceinfo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device id and device info of this installation. The id is made once, at random, and kept in
 * the app's preferences, so it stays the same until the app's data is cleared.
 */
public class DeviceInfoSource {

    private static final String PREFS = "device_info";
    private static final String KEY_DEVICE_ID = "device_id";

    private final Context mContext;

    private DeviceInfoSource(Context context) {
        mContext = context.getApplicationContext();
    }

    public static DeviceInfoSource getInstance(Context context) {
        return new DeviceInfoSource(context);
    }

    public String getDeviceId() {
        return getOrCreate(mContext, KEY_DEVICE_ID);
    }

    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo(mContext);
    }

    /**
     * The random value stored under the key, made and stored on the first call.
     */
    static synchronized String getOrCreate(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String value = prefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }
}
