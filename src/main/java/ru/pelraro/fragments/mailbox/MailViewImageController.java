package ru.pelraro.fragments.mailbox;

import android.support.annotation.NonNull;

/**
 * Tells whether the images of a shown mail load, and reports when that changes to one listener.
 */
public interface MailViewImageController {

    boolean isImagesEnabled();

    /**
     * Sets the one listener told of changes; it replaces the one set before.
     */
    void setListener(@NonNull ImageControllerListener listener);

    /**
     * Removes the listener if it is the one set.
     */
    void removeListener(@NonNull ImageControllerListener listener);

    /**
     * Back was pressed on the mail view.
     *
     * @return true when the controller used it; a controller showing nothing of its own does not
     */
    default boolean onBackPressed() {
        return false;
    }

    /**
     * Told when images start or stop loading; a listener hears only the changes it cares for.
     */
    interface ImageControllerListener {

        default void onImagesEnabled() {
        }

        default void onImagesDisabled() {
        }
    }
}
