package ru.pelraro;

import android.content.Context;
import android.content.SharedPreferences;

import com.my.mail.R;

/**
 * The ad campaign the app was installed from: the placement and pub native ids stored for it
 * (read once per start and kept here), the default placement, and the store the app was first
 * installed from.
 */
public class AdsCampaignHelper {

    private static final String PREFS_NAME = "ads_campaign";
    private static final String KEY_PLACEMENT_ID = "placement_id";
    private static final String KEY_PUB_NATIVE_ID = "pub_native_id";

    private static volatile String sPlacementId;
    private static volatile String sPubNativeId;

    private AdsCampaignHelper() {
    }

    public static AdsCampaignHelper from(Context context) {
        return new AdsCampaignHelper();
    }

    public static String getPlacementId(Context context) {
        return getPreferences(context).getString(KEY_PLACEMENT_ID, null);
    }

    public static String getPubNativeId(Context context) {
        return getPreferences(context).getString(KEY_PUB_NATIVE_ID, null);
    }

    public static void setPlacementId(String placementId) {
        sPlacementId = placementId;
    }

    public static void setPubNativeId(String pubNativeId) {
        sPubNativeId = pubNativeId;
    }

    /**
     * The campaign's placement, once read; null when the install came from no campaign.
     */
    public static String getCampaignPlacementId() {
        return sPlacementId;
    }

    /**
     * The campaign id the install is attributed to (its pub native id), once read.
     */
    public static String getInstallCampaignId() {
        return sPubNativeId;
    }

    public String getDefaultPlacementId(Context context) {
        return context.getString(R.string.ads_default_placement_id);
    }

    public static Distributor getFirstDistributor(Context context) {
        return new Distributor(FirstRunTypeProvider.from(context).getFirstRunType());
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A store the app is distributed through, by name.
     */
    public static class Distributor {

        private final String name;

        Distributor(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
