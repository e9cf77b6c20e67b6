package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.ContactInfoFragment;

/**
 * A screen showing a mail that can open the card of a sender or recipient the user tapped.
 */
public interface EmailSuggestView {

    void showContactSuggestion(ContactInfoFragment.ContactInfo contactInfo);
}
