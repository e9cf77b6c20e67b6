package ru.pelraro.ui.writemail;

import ru.pelraro.fragments.mailbox.newmail.DraftMailFragment2;
import ru.pelraro.fragments.mailbox.newmail.NewMailFragment;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.share.Sharer;
import ru.pelraro.share.handlers.BaseUploadCommand;

/**
 * The compose screen for what another app shares into this one (ACTION_SEND and
 * ACTION_SEND_MULTIPLE, and the direct share targets): the shared intent is read into the new
 * message's attachments, text, subject and recipients. An intent with nothing readable opens an
 * empty message.
 */
public class SharingActivity extends WriteActivity {

    @Override
    protected NewMailFragment createFragment() {
        NewMailParameters parameters = createSharer().parseIntent(getIntent());
        return createFragment(parameters != null ? parameters : new NewMailParameters.Builder().setBody("").build());
    }

    protected Sharer createSharer() {
        return BaseUploadCommand.create(getApplicationContext());
    }

    protected NewMailFragment createFragment(NewMailParameters newMailParameters) {
        return DraftMailFragment2.newInstance(newMailParameters);
    }
}
