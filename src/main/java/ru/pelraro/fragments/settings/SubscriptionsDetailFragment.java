/*
 * Builds the screen body in onCreateView from two Subscriptions queries: whether any offered
 * subscription is bought, and the full offered list shown through SubscriptionAdapter.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.SubscriptionAdapter;
import ru.pelraro.fragments.mailbox.BaseMailboxFragment;

/**
 * The ad-free subscriptions on offer, under a "not subscribed" line when the user bought none.
 */
public class SubscriptionsDetailFragment extends BaseMailboxFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.subscriptions_detail_fragment, null);
        Subscriptions subscriptions = new Subscriptions(getContext());
        // The line shows only when no purchase matches an offered SKU; getBought builds its own
        // offered list, so the configuration and store are queried again below.
        rootView.findViewById(R.id.not_subscribed)
                .setVisibility(subscriptions.getBought() == null ? View.VISIBLE : View.GONE);
        SubscriptionAdapter adapter = new SubscriptionAdapter();
        adapter.setItems(subscriptions.getOffered());
        ListView list = (ListView) rootView.findViewById(R.id.subscriptions);
        // getOffered returns an empty list unless the configuration is CAN_BUY_SUBSCRIPTION, and
        // in that case the list shows this empty view instead of rows.
        list.setEmptyView(rootView.findViewById(R.id.empty));
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        return rootView;
    }
}
