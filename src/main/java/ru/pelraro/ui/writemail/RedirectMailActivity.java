package ru.pelraro.ui.writemail;

import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.fragments.mailbox.newmail.RedirectMailFragment;
import ru.pelraro.share.NewMailParameters;

/**
 * Redirects a message (action_redirect from the read screen's menu), named by
 * "extra_new_mail_params", as it is to new recipients, so the whole message is loaded first.
 */
public class RedirectMailActivity extends FilledMailActivity {

    @Override
    protected NewMailFragment createFragment() {
        return RedirectMailFragment.newInstance((NewMailParameters) getIntent().getSerializableExtra("extra_new_mail_params"));
    }

    @Override
    public boolean isCompleteMessageLoadingRequired() {
        return true;
    }
}
