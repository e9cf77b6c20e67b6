package ru.pelraro.mailapp.service.sendmessage;

import android.text.TextUtils;

/**
 * Which message (and in which state) the send service's foreground notification shows now;
 * empty when it shows none.
 */
public class NotificationState {

    private NotificationHeader header;
    private NotificationType type;

    public NotificationType getType() {
        return type;
    }

    public void setType(NotificationType type) {
        this.type = type;
    }

    public void setHeader(NotificationHeader header) {
        this.header = header;
    }

    public void reset() {
        header = null;
        type = null;
    }

    /**
     * Whether the foreground notification shows the message of this id and account.
     */
    public boolean isForegroundFor(String uniqMessageId, String login) {
        return header != null
                && TextUtils.equals(header.getUniqMessageId(), uniqMessageId)
                && TextUtils.equals(header.getLogin(), login);
    }
}
