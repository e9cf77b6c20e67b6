package ru.pelraro.fragments.mailbox;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Animates files and cards coming into and leaving the attachments strip; a card whose contents
 * change (a thumbnail loaded, an upload done) is rebound in place without a cross-fade.
 */
public class AttachmentsItemAnimator extends DefaultItemAnimator {

    public AttachmentsItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
