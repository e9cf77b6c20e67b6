package ru.pelraro.mailbox.content;

import ru.pelraro.fragments.adapter.AdapterItem;
import com.my.mail.R;

import java.util.Currency;

import ru.pelraro.fragments.adapter.AdapterItem;

/**
 * A money transfer attached to a message as the attachment list shows it: the amount, the card
 * it goes to, and whether it can still be taken.
 */
public interface AttachMoneyViewModel extends AdapterItem {

    /**
     * The state of the transfer on the payment side.
     */
    enum TransactionState {
        PENDING,
        COMPLETED,
        CANCELED
    }

    /**
     * The card the transfer goes to; the attachment list draws it with the card's picture.
     */
    enum CardType {
        VISA,
        MASTERCARD,
        MAESTRO,
        MIR,
        UNKNOWN;

        public int getRes() {
            return R.drawable.ic_add_attach_money;
        }

        /**
         * The card type of the payment side's name, UNKNOWN for a name it does not know.
         */
        public static CardType from(String name) {
            for (CardType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    String getAmount();

    Currency getCurrency();

    CardType getCardType();

    TransactionState getTransactionState();

    /**
     * True once the transfer can no longer be taken.
     */
    boolean isExpired();
}
