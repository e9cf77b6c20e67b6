// Stand-in for ShortcutBadger (me.leolin:ShortcutBadger), called by obfuscated names. The served
// 1.1.22 has no support check that throws ShortcutBadgeException, which the caller catches, so the
// call cannot be mended to it. No known launcher is present here, so badges are not supported.
package me.leolin.shortcutbadger;

import android.content.Context;

public final class ShortcutBadger {

    private ShortcutBadger() {
    }

    /**
     * Whether the launcher can show a count on the app icon: never here.
     */
    public static boolean a(Context context) throws ShortcutBadgeException {
        return false;
    }

    /**
     * Sets the count on the app icon (the library's {@code applyCountOrThrow}); fails because no
     * launcher here supports it.
     */
    public static void a(Context context, int badgeCount) throws ShortcutBadgeException {
        throw new ShortcutBadgeException("No badge support on this launcher");
    }
}
