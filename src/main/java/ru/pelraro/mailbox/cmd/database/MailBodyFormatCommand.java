/*
 * Produces a formatted mail body, loading the HTML first when the given content has none. The
 * constructor queues either a SelectMailContent HTML query or, when HTML is already present, the
 * format-and-update command directly. onExecuteCommand inspects each finished child: after a
 * select that returned HTML it queues formatting, and after formatting it stores the formatted
 * body on the content and sets an OK result carrying it.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.text.TextUtils;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.MailMessageContent;

public class MailBodyFormatCommand extends CompositeCommand {

    private final Context context;
    private MailMessageContent content;

    public MailBodyFormatCommand(Context context, MailMessageContent content, String login) {
        this.context = context;
        this.content = content;
        // Null or empty HTML means the body has to be read from the database before it can be
        // formatted.
        if (TextUtils.isEmpty(content.getBodyHTML())) {
            addCommand(new SelectMailContent(
                    this.context,
                    new SelectMailContent.ContentParams(content.getId(), login, SelectMailContent.ContentType.HTML))
                    );

        } else {
            addCommand(new FormatAndUpdateMailMessageBodyColumnCommand(this.context, content));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> parent, CommandContext context) {
        T result = super.onExecuteCommand(parent, context);
        if (parent instanceof SelectMailContent && result != null) {
            MailMessageContent content = ((CommonResponse<MailMessageContent, Integer>) result).getItem();
            // If the loaded item is null or has no HTML, nothing more is queued and no OK result
            // is set here.
            if (content != null && content.getBodyHTML() != null) {
                // Swaps in the freshly loaded object, so the formatted body later lands on it
                // rather than on the caller's original.
                this.content = content;
                addCommand(new FormatAndUpdateMailMessageBodyColumnCommand(this.context, content));
            }
        } else if (parent instanceof FormatAndUpdateMailMessageBodyColumnCommand && result != null) {
            String body = (String) ((CommonResponse<?, ?>) result).getObj();
            content.setFormattedBody(body);
            setResult(new CommandStatus.OK<>(content));
        }
        return result;
    }
}
