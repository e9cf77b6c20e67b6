package ru.pelraro.ui.writemail;

import ru.pelraro.fragments.mailbox.newmail.DraftMailFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.share.NewMailParameters;

/**
 * Reopens a saved draft (action_draft, from a message of the drafts folder), named by
 * "extra_new_mail_params", with its body and attachments, so the whole message is loaded first.
 */
public class DraftMailActivity extends FilledMailActivity {

    @Override
    protected NewMailFragment createFragment() {
        return DraftMailFragment.newInstance((NewMailParameters) getIntent().getSerializableExtra("extra_new_mail_params"));
    }

    @Override
    public boolean isCompleteMessageLoadingRequired() {
        return true;
    }
}
