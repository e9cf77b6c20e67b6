// Stand-in for ShortcutBadger (me.leolin:ShortcutBadger), called by obfuscated names. The served
// 1.1.22 has no support check that throws ShortcutBadgeException, which the caller catches, so the
// call cannot be mended to it. The launcher is the device's: it shows a count on the app icon when
// the home app takes the common badge broadcast, which this sends it.
package me.leolin.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class ShortcutBadger {

    static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    private ShortcutBadger() {
    }

    /**
     * Whether the launcher can show a count on the app icon: some app on the device takes the
     * badge broadcast.
     */
    public static boolean a(Context context) throws ShortcutBadgeException {
        return !context.getPackageManager().queryBroadcastReceivers(new Intent(ACTION_BADGE_COUNT_UPDATE), 0).isEmpty();
    }

    /**
     * Sets the count on the app icon (the library's {@code applyCountOrThrow}), or fails when no
     * launcher here supports it.
     */
    public static void a(Context context, int badgeCount) throws ShortcutBadgeException {
        if (!a(context)) {
            throw new ShortcutBadgeException("No badge support on this launcher");
        }
        ComponentName launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent();
        context.sendBroadcast(new Intent(ACTION_BADGE_COUNT_UPDATE)
                .putExtra("badge_count", badgeCount)
                .putExtra("badge_count_package_name", launcher.getPackageName())
                .putExtra("badge_count_class_name", launcher.getClassName()));
    }
}
