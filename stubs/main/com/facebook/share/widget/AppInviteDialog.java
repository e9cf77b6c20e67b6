// Stand-in for the Facebook SDK's AppInviteDialog (com.facebook.android:facebook-share). There is
// no Facebook app or web dialog to invite through, so the dialog can never be shown.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public final class AppInviteDialog {

    private AppInviteDialog() {
    }

    public static boolean canShow() {
        return false;
    }

    public static void show(Activity activity, AppInviteContent content) {
    }
}
