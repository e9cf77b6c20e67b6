/*
 * Shows the user's current subscription, with price, paid-until date, description and buttons, in
 * a passive-view arrangement. The presenter is created in onCreate with this fragment as its view.
 * onCreateView binds the widgets and then asks the presenter to load, and the presenter answers by
 * calling showSubscription. Button clicks go to the presenter, which calls back the on…Click and
 * onSubscriptionUpdated methods. These forward to the host activity only if it implements
 * SubscriptionListener and are silently ignored otherwise.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.my.mail.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.pelraro.fragments.mailbox.BaseMailboxFragment;

public class SubscriptionFragment extends BaseMailboxFragment implements SubscriptionPresenter.SubscriptionView {
    private TextView titleView;
    private TextView priceView;
    private TextView purchasePeriodView;
    private Button anotherSubscriptionButton;
    private TextView descriptionView;
    private Button subscriptionsSettingsButton;
    private SubscriptionPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new SubscriptionPresenterImpl(getContext(), this);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters declared on the layout's root are not
        // applied.
        View rootView = inflater.inflate(R.layout.subscription_fragment, null);
        titleView = (TextView) rootView.findViewById(R.id.title);
        priceView = (TextView) rootView.findViewById(R.id.price);
        purchasePeriodView = (TextView) rootView.findViewById(R.id.purchase_period);
        anotherSubscriptionButton = (Button) rootView.findViewById(R.id.button_another_subscription);
        descriptionView = (TextView) rootView.findViewById(R.id.description);
        subscriptionsSettingsButton = (Button) rootView.findViewById(R.id.button_subscriptions_settings);
        // Called only after every widget is bound, because showSubscription writes into them.
        presenter.loadSubscription();
        return rootView;
    }

    @Override
    public void showSubscription(SubscriptionPresenter.SubscriptionInfo subscription, boolean isAnotherSubscriptionAvailable) {
        titleView.setText(subscription.getTitle());
        // The period's string resource becomes the unit after the slash, for example price "199"
        // with a monthly period gives "199/<month string>".
        String pricePeriod = getString(subscription.getPeriod().getResId());
        priceView.setText(String.format("%s/%s", subscription.getPrice(), pricePeriod));
        // The same formatted date fills both the paid-to line and the description.
        String paidTo = formatDate(subscription.getExpirationDate());
        purchasePeriodView.setText(getString(R.string.subscription_paid_to, paidTo));
        descriptionView.setText(getString(R.string.subscription_description, paidTo));

        // The another-subscription button is shown and wired only when the presenter says another
        // option exists; otherwise it is removed from the layout.
        if (isAnotherSubscriptionAvailable) {
            anotherSubscriptionButton.setVisibility(View.VISIBLE);
            anotherSubscriptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onAnotherSubscriptionClicked();
                }
            });
        } else {
            anotherSubscriptionButton.setVisibility(View.GONE);
        }

        subscriptionsSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onSubscriptionSettingsClicked();
            }
        });
    }

    /**
     * Dates in the current year are formatted as day plus full month name; dates in any other year
     * are formatted as day, short month and year, using the device locale.
     */
    private String formatDate(long dateMillis) {
        Date date = new Date(dateMillis);
        String format = "d MMMM";
        if (date.getYear() != new Date().getYear()) {
            format = "d MMM yyyy";
        }
        String formattedDate = new SimpleDateFormat(format, Locale.getDefault()).format(date);
        // Strips periods that abbreviated month names carry in some locales.
        formattedDate = formattedDate.replace(".", "");
        return formattedDate;
    }


    @Override
    public void onSubscriptionUpdated() {
        SubscriptionListener subscriptionListener = getListener();
        if (subscriptionListener != null) {
            subscriptionListener.onSubscriptionChanged();
        }
    }

    @Override
    public void onAnotherSubscriptionClick() {
        SubscriptionListener subscriptionListener = getListener();
        if (subscriptionListener != null) {
            subscriptionListener.onAnotherSubscription();
        }
    }

    @Override
    public void onSubscriptionSettingsClick() {
        SubscriptionListener subscriptionListener = getListener();
        if (subscriptionListener != null) {
            subscriptionListener.onSubscriptionSettings();
        }
    }

    @Nullable
    private SubscriptionListener getListener() {
        FragmentActivity activity = getActivity();
        // Returns null when the fragment is detached or the activity does not implement the
        // listener, so callers must null-check.
        return activity instanceof SubscriptionListener ? (SubscriptionListener)activity : null;
    }

    /**
     * Callbacks the hosting activity implements to react to subscription actions forwarded from
     * this fragment.
     */
    public interface SubscriptionListener {
        void onAnotherSubscription();

        void onSubscriptionSettings();

        void onSubscriptionChanged();
    }
}
