// Stand-in for ShortcutBadger's ShortcutBadgeException (me.leolin:ShortcutBadger); see
// ShortcutBadger for why the served library is not used.
package me.leolin.shortcutbadger;

public class ShortcutBadgeException extends Exception {

    public ShortcutBadgeException(String message) {
        super(message);
    }
}
