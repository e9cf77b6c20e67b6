/*
 * Shows a list of subscriptions in an Android list view, one row each with the title and a
 * price/period line. setItems replaces the backing list reference without calling
 * notifyDataSetChanged. getView recycles rows through a ViewHolder kept in the row's tag.
 */
package ru.pelraro.fragments.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.settings.Subscriptions.Subscription;

public class SubscriptionAdapter extends BaseAdapter {

    private List<Subscription> items = new ArrayList<Subscription>();

    public void setItems( List<Subscription> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem( int position) {
        return getSubscription(position);
    }

    public Subscription getSubscription( int position) {
        return items.get(position);
    }

    /**
     * The row id is simply the index, so ids are not tied to a particular subscription.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView( int position, View convertView,  ViewGroup parent) {
         ViewHolder holder;
        // A new row caches its two TextViews in its tag, so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_item, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.priceView = (TextView) convertView.findViewById(R.id.price);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Subscription subscription = getSubscription(position);

        holder.titleView.setText(subscription.getTitle());
        // The period is a string resource id resolved in the parent's context. Example: with price
        // 99 and a period string of month, the line reads 99/month.
        final String period = parent.getContext().getString(subscription.getPeriod().getResId());
        holder.priceView.setText(String.format("%s/%s", subscription.getPrice(), period));
        return convertView;
    }

    private static class ViewHolder {
        private TextView titleView;
        private TextView priceView;
    }

}
