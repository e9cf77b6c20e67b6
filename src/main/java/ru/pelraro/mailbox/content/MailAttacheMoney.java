package ru.pelraro.mailbox.content;

import java.util.Currency;

/**
 * A money transfer in the attachment list of a message being written.
 */
public class MailAttacheMoney implements AttachMoneyViewModel {

    private final AttachMoney mMoney;
    private final long mNow;

    /**
     * @param now the time, in epoch milliseconds, that the transfer's expiry is judged at
     */
    public MailAttacheMoney(AttachMoney money, long now) {
        mMoney = money;
        mNow = now;
    }

    /**
     * The transaction id, by which a cancel names the transfer.
     */
    public String getId() {
        return mMoney.getTransactionId();
    }

    /**
     * True for a transfer attached while writing, false for one of the message being edited.
     */
    public boolean isNew() {
        return mMoney.getMessageContent() == null;
    }

    @Override
    public String getAmount() {
        return mMoney.getAmount();
    }

    @Override
    public Currency getCurrency() {
        return Currency.getInstance(mMoney.getCurrency());
    }

    @Override
    public CardType getCardType() {
        return CardType.from(mMoney.getCardType());
    }

    @Override
    public TransactionState getTransactionState() {
        return mMoney.getTransactionState();
    }

    @Override
    public boolean isExpired() {
        return mMoney.getExpirationDate() <= mNow;
    }
}
