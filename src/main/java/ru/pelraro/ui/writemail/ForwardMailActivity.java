package ru.pelraro.ui.writemail;

import ru.pelraro.fragments.mailbox.newmail.ForwardMailFragment;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.share.NewMailParameters;

/**
 * Forwards a message (action_forward from the read screens), named by "extra_new_mail_params",
 * with its body and attachments, so the whole message is loaded first.
 */
public class ForwardMailActivity extends FilledMailActivity {

    @Override
    protected NewMailFragment createFragment() {
        return ForwardMailFragment.newInstance((NewMailParameters) getIntent().getSerializableExtra("extra_new_mail_params"));
    }

    @Override
    public boolean isCompleteMessageLoadingRequired() {
        return true;
    }
}
