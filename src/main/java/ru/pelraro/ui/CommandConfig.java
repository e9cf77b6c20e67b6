package ru.pelraro.ui;

/**
 * An activity that opens mails from the list it hosts, told how the mail view it shows changes;
 * it also follows the list's edit mode.
 */
public interface CommandConfig extends EditModeListener {

    /**
     * The mail view was reset (e.g. another folder was opened): the mail it showed is gone.
     */
    void onMailViewRefresh();

    /**
     * A mail the user opened from the list has been shown.
     */
    void onMailViewShown();

    void onMailViewHidden();

    boolean isMailLoading();
}
