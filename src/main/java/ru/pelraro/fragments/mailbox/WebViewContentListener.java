package ru.pelraro.fragments.mailbox;

/**
 * Told by the page of a mail web view how tall its content is and how far it was scrolled, and
 * when it stopped a form from being submitted.
 */
public interface WebViewContentListener extends SubmitHandlerListener {

    void setContentHeight(int contentHeight);

    void onContentScrolled(int scrollY);
}
