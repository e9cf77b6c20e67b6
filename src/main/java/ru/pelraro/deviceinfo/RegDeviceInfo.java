/*
 * Builds the device description sent with a registration. The constructor reads the device id
 * once, through DeviceInfoSource. getJson packs that id with the inherited OS, app version, device
 * name, language and country into one JSON object string.
 */
package ru.pelraro.deviceinfo;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device info sent with a registration; the form field carries it as JSON.
 */
public class RegDeviceInfo extends DeviceInfo {

    private static final long serialVersionUID = -2431297659617224390L;

    private final String mDeviceId;

    public RegDeviceInfo(Context context) {
        super(context);
        mDeviceId = DeviceInfoSource.getInstance(context).getDeviceId();
    }

    public String getJson() {
        try {
            return new JSONObject()
                    .put("id", mDeviceId)
                    .put("os", getOs())
                    .put("os_version", getOsVersion())
                    .put("app_version", getAppVersion())
                    .put("device", getName())
                    .put("lang", getLanguage())
                    .put("country", getCountry())
                    .toString();
        } catch (JSONException e) {
            // A JSONException from put is rethrown unchecked, so a caller never gets a partial or
            // empty JSON string back.
            throw new IllegalStateException(e);
        }
    }
}
