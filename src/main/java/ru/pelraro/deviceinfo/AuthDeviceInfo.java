package ru.pelraro.deviceinfo;

import android.content.Context;

/**
 * Device info taken when a sign-in starts and carried with its requests in the options bundle.
 */
public class AuthDeviceInfo extends DeviceInfo {

    private static final long serialVersionUID = 2918733452231974185L;

    public AuthDeviceInfo(Context context) {
        super(context);
    }
}
