/*
 * Answers "/folders/<digits>/unread" with the unread message count of that folder, as an int
 * variable.
 */
package ru.pelraro.mailapp.markdown.resolvers;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;

import ru.pelraro.mailapp.markdown.variable.IntVariable;
import ru.pelraro.mailapp.markdown.variable.Variable;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class UnreadResolver extends BaseResolver {

    public UnreadResolver(final Context context) {
        super("/folders/(\\d+)/unread", context);
    }

    @Nullable
    @Override
    protected Variable resolveMatch(final Matcher matcher) {
        // Group 1 is digits only, but a digit string too long for a long makes parseLong throw
        // NumberFormatException.
        long folderId = Long.parseLong(matcher.group(1));
        MailBoxFolder folder = CommonDataManager.from(getContext()).getFolder(null, folderId);
        // A missing folder gives null rather than 0, so CompositeResolver goes on to the next
        // resolver.
        return folder != null ? new IntVariable(folder.getUnreadMessagesCount()) : null;
    }
}
