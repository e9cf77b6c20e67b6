package ru.pelraro.fragments.mailbox;

import android.view.View;

/**
 * The floating reply menu unfolded: the reply and forward buttons are shown, so they take part in
 * accessibility again.
 */
public class ExpandedMenuState {

    public ExpandedMenuState(FloatingMenuFragment fragment) {
        if (fragment.getReplyButton() != null) {
            fragment.getReplyButton().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
        if (fragment.getForwardButton() != null) {
            fragment.getForwardButton().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
    }
}
