package ru.pelraro.mailbox.content;

import com.my.mail.R;

/**
 * The importance the sender gave a message. Only a priority other than the normal one shows an
 * icon in the list.
 */
public enum MailPriority {
    HIGH(R.drawable.ic_priority_high),
    NORMAL(0),
    LOW(R.drawable.ic_priority_low);

    private final int mIconImageResId;

    MailPriority(int iconImageResId) {
        mIconImageResId = iconImageResId;
    }

    public boolean isIconVisible() {
        return this != NORMAL;
    }

    public int getIconImageResId() {
        return mIconImageResId;
    }

    /**
     * Reads the number of an X-Priority header: 1 and 2 are high, 4 and 5 low, anything else
     * normal.
     */
    public static class Parser {

        public MailPriority parsePriority(int value) {
            if (value == 1 || value == 2) {
                return HIGH;
            } else if (value == 4 || value == 5) {
                return LOW;
            }
            return NORMAL;
        }
    }
}
