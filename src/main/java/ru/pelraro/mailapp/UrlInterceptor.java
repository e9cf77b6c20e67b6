package ru.pelraro.mailapp;

import android.net.Uri;
import android.text.TextUtils;

import ru.pelraro.mailbox.content.AttachMoney;

/**
 * Reads what the money transfer form asks of the app from the pages it navigates to. The form
 * uses the {@code mailmoney:} scheme for that; every other page loads in the form as usual:
 * <ul>
 * <li>{@code mailmoney://attached?transaction_id=..&amount=..&currency=..&card_type=..&expiration_date=..}
 * (the expiration date in milliseconds): the transfer was set up;</li>
 * <li>{@code mailmoney://close}: the form is done;</li>
 * <li>{@code mailmoney://contacts}: a phone number is to be picked from the contacts;</li>
 * <li>{@code mailmoney://external?url=..}: the page is to be opened outside the form.</li>
 * </ul>
 */
public class UrlInterceptor {

    private static final String SCHEME = "mailmoney";

    private final AttachMoneyView mView;

    public UrlInterceptor(AttachMoneyView view) {
        mView = view;
    }

    /**
     * @return true when the URL was a request of the form, which is then not loaded
     */
    public boolean intercept(String url) {
        Uri uri = Uri.parse(url);
        if (!SCHEME.equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String action = uri.getHost() == null ? "" : uri.getHost();
        switch (action) {
            case "attached":
                onAttached(uri);
                break;
            case "close":
                mView.onClose();
                break;
            case "contacts":
                mView.openContacts();
                break;
            case "external":
                String external = uri.getQueryParameter("url");
                if (!TextUtils.isEmpty(external)) {
                    mView.openExternalUrl(external);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void onAttached(Uri uri) {
        String transactionId = uri.getQueryParameter("transaction_id");
        String amount = uri.getQueryParameter("amount");
        String currency = uri.getQueryParameter("currency");
        String cardType = uri.getQueryParameter("card_type");
        long expirationDate;
        try {
            expirationDate = Long.parseLong(uri.getQueryParameter("expiration_date"));
        } catch (NumberFormatException e) {
            expirationDate = -1;
        }
        if (TextUtils.isEmpty(transactionId) || TextUtils.isEmpty(amount) || TextUtils.isEmpty(currency)
                || expirationDate < 0) {
            mView.onMoneyParsingFailed();
        } else {
            mView.onMoneyAttached(new AttachMoney(transactionId, amount, currency, cardType, expirationDate));
        }
    }
}
