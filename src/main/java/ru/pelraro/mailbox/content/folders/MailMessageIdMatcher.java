package ru.pelraro.mailbox.content.folders;

import android.text.TextUtils;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Finds the list row of the mail that is open, by its message id.
 */
public class MailMessageIdMatcher implements BaseMailMessagesAdapter.HeaderMatcher<MailMessage> {

    private final String mMailMessageId;

    public MailMessageIdMatcher(String mailMessageId) {
        mMailMessageId = mailMessageId;
    }

    @Override
    public boolean isMatches(MailMessage item) {
        return TextUtils.equals(mMailMessageId, item.getMailMessageId());
    }
}
