package ru.pelraro.fragments.mailbox;

import android.view.View;

/**
 * The floating reply menu folded: the reply and forward buttons are hidden under the main button,
 * so they are taken out of the accessibility tree.
 */
public class CollapsedMenuState {

    public CollapsedMenuState(FloatingMenuFragment fragment) {
        if (fragment.getReplyButton() != null) {
            fragment.getReplyButton().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        if (fragment.getForwardButton() != null) {
            fragment.getForwardButton().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }
}
