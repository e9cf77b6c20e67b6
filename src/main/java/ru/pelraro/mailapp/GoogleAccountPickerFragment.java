/*
 * Shows the email addresses passed in the fragment's arguments. When one is tapped, it asks the
 * auth host to authenticate that address as an SMS-type account, forwarding the stored password
 * and the whole argument bundle. A generic error shows the invalid-code message and logs an
 * analytics error event, but only while the fragment is attached.
 */
package ru.pelraro.mailapp;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.BaseAuthFragment;
import ru.pelraro.auth.Message;

public class GoogleAccountPickerFragment extends BaseAuthFragment {

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View accountPicker = inflater.inflate(R.layout.google_account_picker_activity, container, false);
        final ImageView logo = (ImageView) accountPicker.findViewById(R.id.button_login_google);
        logo.setImageResource(R.drawable.logo_mycom_center);
        setupAccountList(accountPicker);
        return accountPicker;
    }

    private void setupAccountList(final View parent) {
        // getArguments() is dereferenced directly, so the fragment must be created with arguments.
        // The "emails" list becomes the adapter's data, one row per address.
        final ArrayList<String> emails = getArguments().getStringArrayList("emails");
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.google_accounts_list_item, R.id.google_account_name, emails);
        ListView accountsList = (ListView) parent.findViewById(R.id.google_accounts_list);
        accountsList.setAdapter(adapter);
        accountsList.setOnItemClickListener(accountClickListener);
    }

    /**
     * Field initialisers run when the fragment is constructed, so this listener already exists by
     * the time setupAccountList registers it during onCreateView.
     */
    private AdapterView.OnItemClickListener accountClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // The ArrayAdapter's item at a position is the address string itself, so the cast
            // holds.
            final String email = (String) parent.getItemAtPosition(position);
            final Bundle args = new Bundle();
            args.putString("authAccount", email);

            // Read at click time from the current arguments rather than captured when the list was
            // built.
            args.putString("password", getArguments().getString("BUNDLE_PARAM_PASSWORD"));
            args.putString("mailru_accountType", Authenticator.Type.SMS.toString());
            args.putBundle("extra_bundle", getArguments());

            getAuthHost().onMessageHandle(new Message(Message.Id.AUTHENTICATE, args));
        }
    };

    @Override
    @Analytics
    public void showGenericError() {
        showError(getString(R.string.sms_auth_invalid_code));
        // A detached fragment has no activity, so an AnalyticsExempt instance is used and the
        // check below then skips the event.
        final ContextWrapper context = isAdded() ? getActivity() : new AnalyticsExempt();
        final Map<String, String> params = new LinkedHashMap<>();
        // String.valueOf of a String returns that same string, so the Error parameter is always
        // invalid_code.
        params.put("Error", String.valueOf("invalid_code"));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.with(context).logEvent("LoginMycom_Error", params);
        }
    }
}
