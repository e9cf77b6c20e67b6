/*
 * Thin wrapper that asks a fresh DeviceInfoSource for each value, so every getDeviceInfo call
 * builds a new DeviceInfo snapshot.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;

/**
 * Gives the device id and device info of the installation (see {@link DeviceInfoSource}).
 */
public class DeviceInfoProvider {

    private Context mContext;

    /**
     * Leaves mContext null, so such instances must use the methods that take a Context.
     */
    public DeviceInfoProvider() {
    }

    private DeviceInfoProvider(Context context) {
        mContext = context;
    }

    public static DeviceInfoProvider from(Context context) {
        return new DeviceInfoProvider(context);
    }

    public DeviceInfo getDeviceInfo() {
        return getDeviceInfo(mContext);
    }

    public DeviceInfo getDeviceInfo(Context context) {
        return DeviceInfoSource.getInstance(context).getDeviceInfo();
    }

    public String getDeviceId(Context context) {
        return DeviceInfoSource.getInstance(context).getDeviceId();
    }
}
