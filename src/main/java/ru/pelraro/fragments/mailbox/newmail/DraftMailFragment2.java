/*
 * Builds a compose screen prefilled from a NewMailParameters object kept in the fragment
 * arguments. newInstance stores the parameters with HTML and plain-text content types.
 * fillFromMessage reads them back, parses each recipient list into addresses and copies
 * attachments, body and subject into base-class fields. setupViews then hands the stored
 * attachments to the attachments editor, so fillFromMessage must run first or the editor receives
 * null. focusInput and the text getters then work from the parsed address arrays.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.utils.address.AddressParser;
import ru.pelraro.utils.address.ParsedAddress;

public class DraftMailFragment2 extends AbstractNewMailFragment
{
    private ArrayList<MailAttacheEntry> attachments;

    public static DraftMailFragment2 newInstance(NewMailParameters newMailParameters) {
        DraftMailFragment2 fragment = new DraftMailFragment2();
        final Bundle createArguments = createArguments(newMailParameters,
                SelectMailContent.ContentType.HTML, SelectMailContent.ContentType.PLAIN_TEXT);
        fragment.setArguments(createArguments);
        return fragment;
    }

    @Override
    protected void readArguments(Bundle args) {
        setupViews();
    }

    /**
     * Joins the strings with a comma after each one and parses them in a single call, e.g. {"a@x",
     * "b@y"} becomes "a@x,b@y,". A null or empty array returns null rather than an empty array,
     * which getToText and getCcText turn into "".
     */
    public static ParsedAddress[] parseContentTypes(String[] to) {
        ParsedAddress[] toArray = null;
        if (to != null && to.length > 0) {
            StringBuilder toText = new StringBuilder();
            for (String t : to) {
                toText.append(t).append(",");
            }
            toArray = AddressParser.parse(toText);
        }
        return toArray;
    }

    @Override
    protected boolean isSendAllowed()
    {
        return true;

    }

    @Override
    protected void fillFromMessage()
    {
        Bundle args = getArguments();
        // Assumes the arguments exist and hold the parameters under this key; neither args nor the
        // result is null-checked.
        NewMailParameters newMailParameters = (NewMailParameters) args.getSerializable("extra_new_mail_params");
        toAddresses = parseContentTypes(newMailParameters.getTo());
        ccAddresses = parseContentTypes(newMailParameters.getCc());
        bccAddresses = parseContentTypes(newMailParameters.getBcc());
        attachments = newMailParameters.getAttachments();
        body = (String) newMailParameters.getBody();
        subject = newMailParameters.getSubject();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        attachFiles();
    }

    protected void attachFiles() {
        getAttachmentsEditor().addAttachments(attachments);
    }

    @Override
    protected void focusInput() {
        // With no parsed recipients (null or empty array) there is nothing to review in the To
        // field, so focus moves to the subject.
        if (toAddresses == null || toAddresses.length <= 0) {
            subjectEdit.requestFocus();
        } else {
            toView.requestFocus();
        }
    }

    @Override
    protected String getToText() {
        // Joins the addresses with commas; a null array gives an empty string.
        return toAddresses == null ? "" : TextUtils.join(", ", toAddresses);
    }

    @Override
    protected String getCcText() {
        return ccAddresses == null ? "" : TextUtils.join(", ", ccAddresses);
    }
}
