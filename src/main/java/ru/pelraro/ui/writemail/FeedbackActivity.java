package ru.pelraro.ui.writemail;

import ru.pelraro.fragments.mailbox.newmail.FeedbackFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;

/**
 * Writes a message to the support address (the feedback screen of the drawer, plates, phone and
 * delete-account screens).
 */
public class FeedbackActivity extends WriteActivity {

    @Override
    protected NewMailFragment createFragment() {
        return FeedbackFragment.newInstance();
    }
}
