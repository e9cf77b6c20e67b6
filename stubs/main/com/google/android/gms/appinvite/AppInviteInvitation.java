// Stand-in for Play services' AppInviteInvitation (play-services-appinvite). It builds the intent
// for the Play services invitation screen; with no Play services installed nothing answers it.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

/**
 * Unlike the real builder, which rejects a message over its length limit, this one puts every
 * value in the intent unchecked.
 */
public class AppInviteInvitation {

    private AppInviteInvitation() {
    }

    public static final class IntentBuilder {

        private final Intent intent = new Intent("com.google.android.gms.appinvite.ACTION_APP_INVITE")
                .setPackage("com.google.android.gms");

        public IntentBuilder(CharSequence title) {
            intent.putExtra("com.google.android.gms.appinvite.TITLE", title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra("com.google.android.gms.appinvite.MESSAGE", message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            intent.putExtra("com.google.android.gms.appinvite.DEEP_LINK", deepLink);
            return this;
        }

        public IntentBuilder setCustomImage(Uri image) {
            intent.putExtra("com.google.android.gms.appinvite.CUSTOM_IMAGE", image);
            return this;
        }

        public IntentBuilder setGoogleAnalyticsTrackingId(String trackingId) {
            intent.putExtra("com.google.android.gms.appinvite.GOOGLE_ANALYTICS_TRACKING_ID", trackingId);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
