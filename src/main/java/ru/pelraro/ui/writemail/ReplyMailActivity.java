package ru.pelraro.ui.writemail;

import ru.pelraro.fragments.mailbox.SmartReplyFragmentParams;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.fragments.mailbox.newmail.ReplyMailFragment;
import ru.pelraro.share.NewMailParameters;

/**
 * Answers a message (action_reply from the read screens' reply buttons): to its sender, or with
 * "reply_all" to everyone on it. The message is named by "extra_new_mail_params"; its loaded
 * headers give the recipients.
 */
public class ReplyMailActivity extends FilledMailActivity {

    @Override
    protected NewMailFragment createFragment() {
        return ReplyMailFragment.newInstance((NewMailParameters) getIntent().getSerializableExtra("extra_new_mail_params"),
                (SmartReplyFragmentParams) getIntent().getSerializableExtra("extra_smart_reply_params"));
    }

    @Override
    public boolean isCompleteMessageLoadingRequired() {
        return false;
    }
}
