package ru.pelraro.fragments.mailbox.newmail;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.utils.NetworkUtils;
import ru.pelraro.utils.address.AddressParser;
import ru.pelraro.utils.address.ParsedAddress;

/**
 * Reopens a saved draft for editing; loaded as HTML with a plain-text fallback and sent as DRAFT.
 */
public class DraftMailFragment extends AbstractNewMailFragment {

	public static DraftMailFragment newInstance(NewMailParameters params) {
		DraftMailFragment fragment = new DraftMailFragment();
		Bundle arguments = AbstractNewMailFragment.createArguments(params, SelectMailContent.ContentType.HTML,
				SelectMailContent.ContentType.PLAIN_TEXT);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public boolean isEmptyDraft() {
		// Without network or before the draft content has loaded, the footer is always enabled;
		// otherwise the parent decides.
		return NetworkUtils.isNetworkAvailable(getActivity()) && mailMessageContent != null ? super.isEmptyDraft() : true;
	}

	@Override
	protected boolean isSendAllowed() {
		// Sending is blocked until the draft content has loaded, since getMessageId and
		// getToAddresses dereference it.
		return mailMessageContent != null;
	}

	@Override
	protected void setBodyText(String body) {
		bodyEdit.setText(new SpannableStringBuilder(formatBody(body)), TextView.BufferType.SPANNABLE);
	}

	/**
	 * A body that starts right at a "--" signature separator gets two blank lines above it so the
	 * user has room to type before the signature. isEmptyDraft compares the field with this text,
	 * also after the screen is recreated, when the loaded body is not shown again.
	 */
	@Override
	protected String formatBody(String body) {
		if (body != null && body.startsWith("--\n")) {
			body = "\n\n" + body;
		}
		return body;
	}

	@Override
	protected void fillFromMessage() {
		super.fillFromMessage();
		// The draft's bcc header is parsed into the bcc field despite the helper's name.
		bccAddresses = getToAddresses();
		fillAttachments();
	}

	@Override
	protected boolean hasAttachments() {
		return super.hasAttachments() && getAttachmentsEditor().getAttachments().size() != 0;
	}

	@Override
	protected SendMessageType getSendMessageType() {
		return SendMessageType.DRAFT;
	}

	@Override
	protected String getMessageId() {
		return mailMessageContent.getId();
	}

	@Override
	protected String appendSignature(String text) {
		// Drafts already hold their signature; adding it again would duplicate it.
		return text;
	}

	@Override
	protected void onBodyLoaded() {
		super.onBodyLoaded();
		initComposeState();
	}

	private ParsedAddress[] getToAddresses() {
		String messageBcc = mailMessageContent.getBcc();
		return AddressParser.parse(messageBcc);
	}
}
