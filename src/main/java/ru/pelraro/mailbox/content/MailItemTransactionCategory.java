package ru.pelraro.mailbox.content;

import com.my.mail.R;

/**
 * The kind of transaction a message is about, as the server sorts messages from shops, banks,
 * carriers and services; the search can be limited to one kind. NO_CATEGORIES is a message that
 * is none of them.
 */
public enum MailItemTransactionCategory {
    NO_CATEGORIES("", 0, 0, 0),
    FINANCE("finance", R.string.transaction_category_finance, R.drawable.ic_transaction_category_finance,
            R.color.transaction_category_finance),
    ORDERS("orders", R.string.transaction_category_orders, R.drawable.ic_transaction_category_orders,
            R.color.transaction_category_orders),
    TRAVEL("travel", R.string.transaction_category_travel, R.drawable.ic_transaction_category_travel,
            R.color.transaction_category_travel),
    REGISTRATION("registration", R.string.transaction_category_registration,
            R.drawable.ic_transaction_category_registration, R.color.transaction_category_registration);

    private final String mAlias;
    private final int mNameResourceId;
    private final int mDrawableResId;
    private final int mColorResId;

    MailItemTransactionCategory(String alias, int nameResourceId, int drawableResId, int colorResId) {
        mAlias = alias;
        mNameResourceId = nameResourceId;
        mDrawableResId = drawableResId;
        mColorResId = colorResId;
    }

    /**
     * The category of the given server alias; NO_CATEGORIES for an unknown or missing alias.
     */
    public static MailItemTransactionCategory from(String alias) {
        for (MailItemTransactionCategory category : values()) {
            if (category.mAlias.equals(alias)) {
                return category;
            }
        }
        return NO_CATEGORIES;
    }

    public String getAnalyticsName() {
        return mAlias;
    }

    public int getNameResourceId() {
        return mNameResourceId;
    }

    public int getDrawableResId() {
        return mDrawableResId;
    }

    public int getColorResId() {
        return mColorResId;
    }
}
