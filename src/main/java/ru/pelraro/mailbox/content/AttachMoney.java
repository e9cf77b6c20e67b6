package ru.pelraro.mailbox.content;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A money transfer attached to a message, stored in "attach_money": the transaction on the payment
 * side, the amount and card, and this app's own state of it (cancels wait in TO_CANCEL until
 * the server has taken them).
 */
@DatabaseTable(tableName = AttachMoney.TABLE_NAME)
public class AttachMoney implements BaseColumns, Parcelable, Serializable {

    private static final long serialVersionUID = 2712845340177390154L;

    public static final String TABLE_NAME = "attach_money";

    public static final Uri CONTENT_URI = Uri.parse("content://" + MailContentProvider.AUTHORITY + "/" + TABLE_NAME);

    public static final String COL_NAME_TRANSACTION_ID = "transaction_id";
    public static final String COL_NAME_STATE = "state";
    public static final String COL_NAME_TRANSACTION_STATE = "transaction_state";
    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_MESSAGE_CONTENT = "messageContent";

    /**
     * This app's state of the transfer.
     */
    public enum State {
        /**
         * Attached and not cancelled.
         */
        ACTIVE,
        /**
         * Cancelled by the user; the server is yet to be told.
         */
        TO_CANCEL,
        /**
         * Cancelled at the server too.
         */
        CANCELED
    }

    public static final Creator<AttachMoney> CREATOR = new Creator<AttachMoney>() {
        @Override
        public AttachMoney createFromParcel(Parcel source) {
            AttachMoney money = new AttachMoney(source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readLong());
            money.mAccount = source.readString();
            money.mTransactionState = AttachMoneyViewModel.TransactionState.valueOf(source.readString());
            money.mState = State.valueOf(source.readString());
            return money;
        }

        @Override
        public AttachMoney[] newArray(int size) {
            return new AttachMoney[size];
        }
    };

    @DatabaseField(columnName = _ID, generatedId = true)
    private int mId;

    @DatabaseField(columnName = COL_NAME_TRANSACTION_ID)
    private String mTransactionId;

    @DatabaseField(columnName = "amount")
    private String mAmount;

    @DatabaseField(columnName = "currency")
    private String mCurrency;

    @DatabaseField(columnName = "card_type")
    private String mCardType;

    /**
     * Until when the transfer can be taken, in epoch milliseconds.
     */
    @DatabaseField(columnName = "expiration_date")
    private long mExpirationDate;

    @DatabaseField(columnName = COL_NAME_ACCOUNT)
    private String mAccount;

    @DatabaseField(columnName = COL_NAME_TRANSACTION_STATE, dataType = DataType.ENUM_STRING)
    private AttachMoneyViewModel.TransactionState mTransactionState = AttachMoneyViewModel.TransactionState.PENDING;

    @DatabaseField(columnName = COL_NAME_STATE, dataType = DataType.ENUM_STRING)
    private State mState = State.ACTIVE;

    @DatabaseField(columnName = COL_NAME_MESSAGE_CONTENT, foreign = true)
    private transient MailMessageContent mMessageContent;

    AttachMoney() {
    }

    public AttachMoney(String transactionId, String amount, String currency, String cardType, long expirationDate) {
        mTransactionId = transactionId;
        mAmount = amount;
        mCurrency = currency;
        mCardType = cardType;
        mExpirationDate = expirationDate;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public String getAmount() {
        return mAmount;
    }

    /**
     * The ISO 4217 code of the currency.
     */
    public String getCurrency() {
        return mCurrency;
    }

    public String getCardType() {
        return mCardType;
    }

    public long getExpirationDate() {
        return mExpirationDate;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account;
    }

    public AttachMoneyViewModel.TransactionState getTransactionState() {
        return mTransactionState;
    }

    /**
     * The state of the transfer as the server reports it.
     */
    public void setTransactionState(AttachMoneyViewModel.TransactionState transactionState) {
        mTransactionState = transactionState;
    }

    public State getState() {
        return mState;
    }

    /**
     * The stored message the transfer belongs to; null for one attached while writing.
     */
    MailMessageContent getMessageContent() {
        return mMessageContent;
    }

    public void setMessageContent(MailMessageContent messageContent) {
        mMessageContent = messageContent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTransactionId);
        dest.writeString(mAmount);
        dest.writeString(mCurrency);
        dest.writeString(mCardType);
        dest.writeLong(mExpirationDate);
        dest.writeString(mAccount);
        dest.writeString(mTransactionState.name());
        dest.writeString(mState.name());
    }
}
