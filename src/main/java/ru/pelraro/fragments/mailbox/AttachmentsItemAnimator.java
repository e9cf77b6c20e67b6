package ru.pelraro.fragments.mailbox;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Animates the cards of the compose screen's attachment strip; a card that is only rebound (its
 * upload state or preview changed) keeps its view instead of cross-fading.
 */
public class AttachmentsItemAnimator extends DefaultItemAnimator {

    public AttachmentsItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
