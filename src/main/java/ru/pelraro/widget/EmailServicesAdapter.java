/*
 * Backs a list of mail services with one text row each: a row shows the service's title string
 * and, when tapped, hands the service and its position to the listener given at construction. Rows
 * are reused through convertView, and the list is fixed once the adapter is made.
 */
package ru.pelraro.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.EmailServiceResources.MailServiceResources;
import ru.pelraro.auth.ServiceSelectionListener;

/**
 * One row per mail service, in the given order; tapping a row tells the listener which service
 * was picked.
 */
public class EmailServicesAdapter extends BaseAdapter {

    private final List<MailServiceResources> mServices;
    private final ServiceSelectionListener mListener;

    public EmailServicesAdapter(List<MailServiceResources> services, ServiceSelectionListener listener) {
        // Copied, so later changes to the caller's list do not reach the adapter or its count.
        mServices = new ArrayList<>(services);
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mServices.size();
    }

    @Override
    public MailServiceResources getItem(int position) {
        return mServices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A reused row is taken to be the TextView the layout inflates; the click listener is set
        // again on every bind, so a reused row reports its new service and position.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.email_service_item, parent, false));
        final MailServiceResources service = getItem(position);
        view.setText(getTitle(service));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onServiceSelected(service, position);
            }
        });
        return view;
    }

    private static int getTitle(MailServiceResources service) {
        switch (service) {
            case MYCOM:
                return R.string.email_service_mycom;
            case GOOGLE:
                return R.string.email_service_google;
            case OUTLOOK:
                return R.string.email_service_outlook;
            case YAHOO:
                return R.string.email_service_yahoo;
            case YANDEX:
                return R.string.email_service_yandex;
            // Services without a title of their own show the generic one.
            default:
                return R.string.email_service_other;
        }
    }
}
