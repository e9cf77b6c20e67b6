/*
 * Loads one message's content, preferring the local database and falling back to the server. The
 * local select runs first. Found content is returned, or passed to a body formatting command when
 * formatted HTML was requested but is missing; that command's result becomes the final one.
 * Missing content triggers a transport load. An OK answer is inserted into the database and
 * selected again, NO_BODY is retried once, NO_MSG deletes the local message and its push, and
 * other failures set ERROR and queue an error report. Each stage handler also sends an analytics
 * event unless the context is a NoAnalyticsContext.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.analytics.AnalyticsUtils;
import ru.pelraro.analytics.NoAnalyticsContext;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.mailapp.analytics.MailViewUseCase;
import ru.pelraro.mailbox.cmd.database.DeleteMessageCommand;
import ru.pelraro.mailbox.cmd.database.DeletePushCmd;
import ru.pelraro.mailbox.cmd.database.InsertMailContentCommand;
import ru.pelraro.mailbox.cmd.database.MailBodyFormatCommand;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerStatusChecker;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.ErrorDetails;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "GetMailMessageCmd")
public class GetMailMessageCommand extends BaseMailboxCommand {

    private final String messageId;
    private final String login;
    /**
     * Held so the server result can be recognised by identity, since its class is chosen by the
     * transport.
     */
    private Command<?, ?> loadContentCommand;
    private final RequestInitiator initiator;
    /**
     * Counts NO_BODY retries; with the limit of 1 the server is asked at most twice.
     */
    private int retryCount = 0;
    /**
     * Content from the last OK server answer, handed to the follow-up select after insertion.
     */
    private MailMessageContent content;
    /**
     * An empty list means no types were given and is treated as including formatted HTML.
     */
    private final List<SelectMailContent.ContentType> contentTypes;
    private static final Log log = Log.getLog(GetMailMessageCommand.class);

    public GetMailMessageCommand(Context context, MailboxContext mailboxContext, MailContentParams params, RequestInitiator initiator) {
		super(context, mailboxContext);
		messageId = params.getMessageId();
		login = params.getLogin();
        this.initiator = initiator;
        this.contentTypes = Arrays.asList(params.getContentTypes());
        addCommand(new SelectMailContent(mContext, new SelectMailContent.ContentParams(messageId, login, params.getContentTypes())));
	}

	@CheckForNull
	@Nullable
	@Override
	@SuppressWarnings("unchecked")
	protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
		T result = super.onExecuteCommand(command, commandContext);
		// Checked before the null test so the formatter's result, whatever it is, becomes this
		// command's result.
		if (command instanceof MailBodyFormatCommand) {
			setResult(command.getResult());
		} else if (result == null) {
			setResult(new MailCommandStatus.EMPTY_RESULT_ERROR());
            reportLoadError(getResult());
		} else if (command instanceof SelectMailContent) {
			onContentLoaded((AsyncDbHandler.CommonResponse<MailMessageContent, Integer>) result);
		} else if (command == loadContentCommand) {
			onMessageRequestResult(command, result);
		} else if (command instanceof InsertMailContentCommand) {
			onContentInserted((AsyncDbHandler.CommonResponse<MailMessage, String>) result);
		}
		return result;
	}

    @UseCaseAnalytics
    private void onContentLoaded(AsyncDbHandler.CommonResponse<MailMessageContent, Integer> response) {
        final MailMessageContent data = response.getItem();
        if (data != null) {
            final boolean isFormattedBodyLoaded = !TextUtils.isEmpty(data.getFormattedBodyHtml());
            final boolean isFormattedBodyIncluded = contentTypes.contains(SelectMailContent.ContentType.FORMATTED_HTML) || contentTypes.isEmpty();
            // Formatting is queued only when formatted HTML was requested and none is stored;
            // otherwise the stored content becomes the result.
            if (!isFormattedBodyLoaded && isFormattedBodyIncluded) {
                addCommand(new MailBodyFormatCommand(getContext(), data, login));
            } else {
                onSetStatusFromExecutedCommand(new CommandStatus.OK<>(data));
            }
        } else if (!response.isFailed()) {
            if (response.getCount() == 0) {
                requestMessageContent();
            }
        }

        Context analyticsContext = getContext();
        String messageIdValue = String.valueOf(getMessageId());
        if (!(analyticsContext instanceof NoAnalyticsContext)) {
            AnalyticsUtils.getInstance(analyticsContext).sendEvent(MailViewUseCase.SELECTCONTENT_COMPLETED, messageIdValue);
        }
    }

    private void requestMessageContent() {
        loadContentCommand = getMailboxContext().getTransport().createLoadMessageContentCommand(mContext, getMailboxContext(), messageId, initiator);
        addCommand(loadContentCommand);
    }

    @UseCaseAnalytics
    private <T> void onMessageRequestResult(final Command<?, T> command, T result) {
        if (ServerStatusChecker.statusOK(result)) {
            onContentReceived((CommandStatus.OK) result);
        } else if (result instanceof MailCommandStatus.NO_BODY && retryCount < 1) {
            retryLoad();
        } else if (command.getResult() instanceof MailCommandStatus.NO_MSG) {
            deletePushAndMessage(command);
        } else {
            setResult(new CommandStatus.ERROR<>());
            reportLoadError(getResult());
        }
        Context analyticsContext = getContext();
        String messageIdValue = String.valueOf(getMessageId());
        if (!(analyticsContext instanceof NoAnalyticsContext)) {
            AnalyticsUtils.getInstance(analyticsContext).sendEvent(MailViewUseCase.MESSAGEREQUEST_COMPLETED, messageIdValue);
        }
    }

    private void reportLoadError(Object result) {
        final ErrorReportCommand.ErrorReportParams params = new ErrorReportCommand.ErrorReportParams(
                "cannot_load_message_content",
                "Not loaded message",
                ErrorDetails.create(ErrorDetails.fromResult(result), ErrorDetails.fromContext(getContext())));
        addCommand(new ErrorReportCommand(getContext(), params));
    }

    @UseCaseAnalytics
    private void onContentInserted(AsyncDbHandler.CommonResponse<MailMessage, String> response) {
		if (response.isFailed()) {
			setResult(new CommandStatus.ERROR<>());
            reportLoadError(getResult());
		} else {
            // The follow-up select gets the received content and no content types; its result
            // comes back through onContentLoaded.
            addCommand(new SelectMailContent(mContext, new SelectMailContent.ContentParams(messageId, getLogin()), content));
            setResult(new CommandStatus.OK<>());
        }

        Context analyticsContext = getContext();
        String messageIdValue = String.valueOf(getMessageId());
        if (!(analyticsContext instanceof NoAnalyticsContext)) {
            AnalyticsUtils.getInstance(analyticsContext).sendEvent(MailViewUseCase.INSERTCONTENT_COMPLETED, messageIdValue);
        }
    }

    private void onContentReceived(CommandStatus.OK<MailMessageContent> result) {
        content = result.getData();
        onSetStatusFromExecutedCommand(result);
		addCommand(
				new InsertMailContentCommand(
						mContext,
						new InsertMailContentCommand.InsertContentParams(
								result.getData())));

	}

    private void retryLoad() {
        retryCount++;
        requestMessageContent();
    }

    private <T> void deletePushAndMessage(final Command<?, T> command) {
        // The NO_MSG data carries the message id and account used by both delete commands.
        AccountIdParams accountIdParams = (AccountIdParams) ((MailCommandStatus.NO_MSG) command.getResult()).getData();
        addCommand(new DeletePushCmd(mContext, new DeletePushCmd.DeletePushParams((String) accountIdParams.getId(), accountIdParams.getAccount())));
        addCommand(new DeleteMessageCommand(mContext, new AccountIdParams<>(accountIdParams.getId(), accountIdParams.getAccount())));
    }

    String getMessageId() {
        return messageId;
    }

    public static class MailContentParams {

		private final String messageId;
		private final String login;
        private final SelectMailContent.ContentType[] contentTypes;

		public MailContentParams(String messageId, String login, SelectMailContent.ContentType... contentTypes) {
            this.messageId = messageId;
			this.login = login;
            this.contentTypes = contentTypes;
		}

		public String getLogin() {
			return login;
		}

		public String getMessageId() {
			return messageId;
		}

        public SelectMailContent.ContentType[] getContentTypes() {
            // A copy is returned so callers cannot change the stored types.
            return Arrays.copyOf(contentTypes, contentTypes.length);
        }

        @Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			MailContentParams that = (MailContentParams) o;

			// Content types are compared element by element with Arrays.equals.
			return (login != null ? login.equals(that.login) : that.login == null)
					&& (messageId != null ? messageId.equals(that.messageId) : that.messageId == null)
                    && Arrays.equals(contentTypes, that.contentTypes);
		}

		@Override
		public int hashCode() {
            int result = (login != null ? login.hashCode() : 0);
            result = 31 * result + (messageId != null ? messageId.hashCode() : 0);
            result = 31 * result + Arrays.hashCode(contentTypes);
            return result;
		}
	}
}
