package ru.pelraro.mailapp.service.sendmessage;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

/**
 * What the notifications of a message being sent need to know about it: its generated id (the
 * notification ids are made from it), account, stored params id and why it is sent.
 */
public class NotificationHeader implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String uniqMessageId;
    private final String login;
    private final Long paramsId;
    private final SendMessageReason sendMessageReason;

    public NotificationHeader(String uniqMessageId, String login, Long paramsId, SendMessageReason sendMessageReason) {
        this.uniqMessageId = uniqMessageId;
        this.login = login;
        this.paramsId = paramsId;
        this.sendMessageReason = sendMessageReason;
    }

    public static NotificationHeader from(SendMessagePersistParamsImpl params) {
        return new NotificationHeader(params.getGeneratedParamId(), params.getLogin(), params.getId(),
                params.getSendMessageReason());
    }

    public String getUniqMessageId() {
        return uniqMessageId;
    }

    public String getLogin() {
        return login;
    }

    public Long getParamsId() {
        return paramsId;
    }

    public SendMessageReason getSendMessageReason() {
        return sendMessageReason;
    }
}
