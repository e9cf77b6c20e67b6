package ru.pelraro.mailbox.cmd.sendmessage;

/**
 * What a sent message is: a new mail, an answer, a forward, a redirect or a saved draft. Together
 * with {@link SendMessageReason} it selects the transport's send command.
 */
public enum SendMessageType {

    NEW_MAIL("New"),
    REPLY("Reply"),
    REPLY_ALL("ReplyAll"),
    SMART_REPLY("SmartReply"),
    FORWARD("Forward"),
    REDIRECT("Redirect"),
    DRAFT("Draft");

    private final String analyticsName;

    SendMessageType(String analyticsName) {
        this.analyticsName = analyticsName;
    }

    public String getAnalyticsName() {
        return analyticsName;
    }
}
