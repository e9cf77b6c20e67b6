package ru.pelraro.mailbox.content;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;

/**
 * A message to send as the transports read it: the addresses, subject and bodies the user wrote,
 * what kind of send it is, and the fields of the message it answers or forwards ("linked").
 */
public interface SendMessageParams {

    String getLogin();

    String getFrom();

    String getTo();

    String getCc();

    String getBcc();

    String getSubject();

    String getMessageBodyPlain();

    String getMessageBodyHtml();

    SendMessageType getSendMessageType();

    SendMessageReason getSendMessageReason();

    /**
     * The id of the message this one answers, forwards or edits; null for a new message.
     */
    String getSendingModeMessageId();

    String getBundleMessageId();

    /**
     * When the message is to be sent, in epoch seconds; 0 to send now.
     */
    long getSendDate();

    /**
     * The name of the HtmlBodyFactory that built the HTML body.
     */
    String getHtmlBodyFactory();

    boolean isHasInlineAttaches();

    /**
     * A new editor of the message's attachments, for one send.
     */
    AttachmentsEditor createAttachmentsEditor();

    String getLinkedFrom();

    String getLinkedFromFull();

    String getLinkedTo();

    String getLinkedCc();

    String getLinkedBcc();

    String getLinkedSubject();

    long getLinkedDate();

    String getLinkedAttachMetadata();
}
