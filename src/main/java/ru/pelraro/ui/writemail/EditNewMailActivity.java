package ru.pelraro.ui.writemail;

import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.fragments.mailbox.newmail.PersistedMailFragment;

/**
 * Reopens a message whose sending failed, from its stored send parameters (the intent carries
 * "send_mail_persist_params_id" and "account").
 */
public class EditNewMailActivity extends WriteActivity {

    @Override
    protected NewMailFragment createFragment() {
        return PersistedMailFragment.newInstance(getIntent().getExtras());
    }
}
