package ru.pelraro.fragments.mailbox.newmail.filepicker;

/**
 * Told that the device's pictures or videos changed, so the shown list is loaded again.
 */
public interface PickerListener {

    void resetThumbnails();
}
