/*
 * Forward variant of the quoting compose screen. The subject gets a forward prefix, and an empty
 * subject is replaced by a placeholder first. To and Cc start blank, and the quote uses a forward
 * header and a fixed forward body factory. After the base fill, the message's attachments are
 * added to the editor. The message is sent as FORWARD with the id from the header info.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.SubjectBuilder;

public class ForwardMailFragment extends BaseNewMailFragment {
	public static ForwardMailFragment newInstance(NewMailParameters params) {
		ForwardMailFragment newMailFragment = new ForwardMailFragment();
		Bundle args = createArguments(params, SelectMailContent.ContentType.HTML, SelectMailContent.ContentType.PLAIN_TEXT);
		newMailFragment.setArguments(args);
		return newMailFragment;
	}

	@Override
	public View createWebView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.createWebView(inflater, container, savedInstanceState);
		return rootView;
	}

	@Override
	protected void setSubjectText(String src) {
		// Every subject passed in is reformatted before the base class shows it.
		super.setSubjectText(formatSubject(src));
	}

	@Override
	protected void focusInput() {
			toView.requestFocus();
	}

	@Override
	protected String formatSubject(String s) {
		// The empty-subject text is set before addForwardPrefix, so a blank subject still gets a
		// prefix.
		String title = new SubjectBuilder(s).setEmptySubject(getString(R.string.mailbox_mailmessage_empty_subject)).addForwardPrefix().build();
		return title;
	}

	@Override
	protected void setBodyText(String body) {
		// The argument is not used; the text comes from buildBodyText.
		bodyEdit.setText(buildBodyText(), TextView.BufferType.SPANNABLE);
	}

	@Override
	public HtmlBodyFactory getBodyFactory() {
		return HtmlBodyFactory.FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_FORWARD;
	}

	@Override
	protected void fillEditBody() {
		// Called once editing of the quote is confirmed. The link section comes first, then the
		// cloud section, and both are passed with the signature into the editable body.
		AttachmentsDescription attachmentsDescription = AttachmentsDescription.newBuilder(getActivity(), mailMessageContent).appendLinkAttaches().appendCloudAttaches().build();
		bodyEdit.setText(getBodyFactory().toEditableBody(getContext(), mailMessageContent, getSignature(), HtmlBodyFactory.AttachInfo.from(attachmentsDescription)));
	}

	@NonNull
	@Override
	protected HtmlBodyFactory createBodyFactory() {
		return HtmlBodyFactory.FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_FORWARD;
	}

	@Override
	protected void fillFromMessage() {
		super.fillFromMessage();
		// Runs after the base fill, which has already put the inline attachments into the editor.
		fillAttachments();
	}

	@Override
	protected boolean isPrefilled() {
		return true;
	}

	@Override
	protected String getToText() {
		// Blank so the user chooses the recipients of the forward.
		return "";
	}

	@Override
	protected String getCcText() {
		return "";
	}

	@Override
	protected SendMessageType getSendMessageType() {
		return SendMessageType.FORWARD;
	}

	@Override
	protected String getMessageId() {
		return getHeaderInfo().getMailMessageId();
	}

	@Override
	protected String buildQuoteHeader(String time, String from, String body) {
		return buildForwardQuoteHeader(time, from, body);
	}
}
