/*
 * Provides the compose screen for replying to a message, including replies that start from a
 * suggested smart reply. newInstance stores SmartReplyFragmentParams next to the mail parameters,
 * and hasSmartReply, getSendMessageType and processSentMessage read them back. The host activity's
 * "reply_all" intent extra decides the recipients, the CC and the send type. After a send,
 * processSentMessage compares the sent plain body, with the signature removed, to the suggested
 * body. It then logs whether the suggestion was sent as is or edited, or logs a send without smart
 * reply.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

import com.my.mail.R;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.mailbox.SmartReplyFragmentParams;
import ru.pelraro.mailbox.addressbook.AddressBookAdapter;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.SendMessageParams;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.TextFormatter;

public class ReplyMailFragment extends BaseNewMailFragment {

	public static ReplyMailFragment newInstance(NewMailParameters newMailParameters, SmartReplyFragmentParams smartReplyParams) {
		ReplyMailFragment fragment = new ReplyMailFragment();
        Bundle args = createArguments(newMailParameters, SelectMailContent.ContentType.HTML,
                SelectMailContent.ContentType.PLAIN_TEXT);
        args.putSerializable("extra_smart_reply_params", smartReplyParams);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void focusInput() {
        bodyEdit.requestFocus();
        // Puts the cursor after the existing text; body must be non-null here because its length
        // is read.
        bodyEdit.setSelection(body.length());
    }

    @Override
    protected void setSubjectText(String subject) {
        super.setSubjectText(formatSubject(subject));
    }

    @Override
    protected String formatSubject(String subject) {
        // An empty subject is first replaced by the localized placeholder, and the reply prefix is
        // then added to the result.
        return new TextFormatter(subject)
                .withEmptyFallback(getString(R.string.mailbox_mailmessage_empty_subject))
                .addReplyPrefix().build();
    }

    @Override
    protected void fillFromMessage() {
        super.fillFromMessage();
        Bundle args = getArguments();
        if (args != null) {
            NewMailParameters newMailParameters = (NewMailParameters) args.getSerializable("extra_new_mail_params");
            // The body is overridden only when the parameters carry one; otherwise the value set
            // by super.fillFromMessage stays.
            if (newMailParameters != null && (newMailParameters.getBody() != null)) {
                body = newMailParameters.getBody().toString();
            }
        }
    }

	@Override
	protected HtmlBodyFactory createDefaultBodyFactory() {
		return HtmlBodyFactory.FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EDIT_REPLY;
	}

    protected void setBodyText2(String result) {
        bodyEdit.setText(result);
    }

    @Override
    protected void fillEditBody() {
        // Builds the editable body from the message content and signature with empty attachment
        // metadata, then writes it straight into the editor.
        setBodyText2(getBodyFactory().toEditableBody(getContext(), mailMessageContent,
                getSignature(), HtmlBodyFactory.emptyAttachMetadata(getContext())));
    }

    @Override
    protected void processSentMessage(SendMessageParams params) {
        Bundle args = getArguments();
        if (args != null)  {
            // May be null; it is used only inside the hasSmartReply branch, which already returns
            // false for null params.
            final SmartReplyFragmentParams smartReplyFragmentParams = getSmartReplyParams(args);

            if (hasSmartReply()) {
                if (smartReplyFragmentParams.isLaunchFromSmartReply()) {
                    final NewMailParameters newMailParams = (NewMailParameters) args.getSerializable("extra_new_mail_params");
                    if (newMailParams != null) {
                        // The signature is removed by regex before comparing. For example,
                        // "Thanks!" followed by the signature matches a suggested body "Thanks!"
                        // and counts as sent without edit.
                        final String s = params.getMessageBodyPlain().replaceAll(getSignaturePattern(), "");
                        if (newMailParams.getBody().equals(s)) {
                            trackSmartReplySent();
                        } else {
                            trackSmartReplySentWithEdit();
                        }
                    }
                } else {
                    trackSentWithoutSmartReply(smartReplyFragmentParams.beenViewedSmartReply());
                }
            }
        }
    }

    @Analytics
    private void trackSentWithoutSmartReply(boolean beenViewed) {
        // When the fragment is not attached, an AnalyticsExempt context is chosen instead of the
        // activity, and the instanceof check then skips the event. No event is sent without an
        // activity.
        final ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("beenViewed", String.valueOf(beenViewed));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("SentWithoutSmartReply_Action", params);
        }
    }

    @Analytics
    private void trackSmartReplySent() {
        final ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        final Map<String, String> params = new LinkedHashMap<>();
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("SmartReplySent_Action", params);
        }
    }

    @Analytics
    private void trackSmartReplySentWithEdit() {
        final ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        final Map<String, String> params = new LinkedHashMap<>();
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("SmartReplySentWithEdit_Action", params);
        }
    }

	@NonNull
	@Override
	protected HtmlBodyFactory createBodyFactory() {
		return HtmlBodyFactory.FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_REPLY;
	}

	/**
	 * Concatenates the text from buildBodyText for body, three line breaks, the reply header, two
	 * line breaks and the original plain-text body, e.g. "<text>\n\n\n<header>\n\n<original>".
	 */
	public static String buildReplyBody(Context context, MailMessageContent mailMessage, String body) {
		String quote = NewMailFragment.buildBodyText(context, body);
		StringBuilder quoteBuilder = new StringBuilder();
		quoteBuilder.append(quote).append("\n\n\n");
		HeaderFactory headerFactory = HeaderFactory.REPLY;
		quoteBuilder.append(headerFactory.createHeader(context, false, mailMessage)).append("\n\n");
		quoteBuilder.append(mailMessage.getBodyPlain());
		return quoteBuilder.toString();
	}

	@Override
	protected String getToText() {
		String toText;
		boolean isReplyAll = isReplyAll();
		// Reply-all recipients are used only when the message allows it and the flag is set.
		// Otherwise the reply-to address is added to every address book adapter and becomes the
		// only recipient.
		if (mailMessageContent.canReplyAll() && isReplyAll) {
			toText = mailMessageContent.getReplyAllTo();
		} else {
			for (AddressBookAdapter addressBookAdapter : getAddressBookAdapters()) {
				addressBookAdapter.addAddress(mailMessageContent.getReplyTo());
			}
			toText = mailMessageContent.getReplyTo();
		}
		return toText;
	}

	@Override
	protected String getCcText() {
		// CC is filled whenever the flag is set; unlike getToText, canReplyAll is not checked
		// here.
		return isReplyAll() ? mailMessageContent.getReplyAllCC() : "";
	}

	private boolean isReplyAll() {
		// Requires an attached activity; a missing extra means a plain reply.
		Intent intent = getActivity().getIntent();
		return intent.getBooleanExtra("reply_all", false);
	}

	@Override
	protected SendMessageType getSendMessageType() {
		SendMessageType type;
        // A smart reply takes precedence, so reply-all is only considered when there is none.
        if (hasSmartReply()) {
            type = SendMessageType.SMART_REPLY;
        } else {
            type = isReplyAll() ? SendMessageType.REPLY_ALL : SendMessageType.REPLY;
        }
		return type;
	}

    private boolean hasSmartReply() {
        Bundle args = getArguments();
        if (null != args) {
            SmartReplyFragmentParams smartReplyFragmentParams = getSmartReplyParams(args);
            if (smartReplyFragmentParams != null && smartReplyFragmentParams.hasSmartReply()) {
                return true;
            }
        }
        return false;
    }

    private SmartReplyFragmentParams getSmartReplyParams(Bundle args) {
        return  (SmartReplyFragmentParams)args.getSerializable("extra_smart_reply_params");
    }

    @Override
	protected String getMessageId() {
		return getHeaderInfo().getMailMessageId();
	}

    @Override
    protected String formatBody(String result, String header, String footer) {
        return formatReplyBody(result, header, footer);
    }

    @Override
    protected boolean isBodyEditable() {
        return true;
    }

}
