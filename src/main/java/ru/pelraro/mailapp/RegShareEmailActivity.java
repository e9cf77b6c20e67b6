package ru.pelraro.mailapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.adapter.ContactChooserAdapter;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.SystemContactsProviderHelper;

/**
 * Tells friends about the app: lists the address book's contacts, all selected, and hands the
 * invitation text (extra "msg_type") for the selected ones to the email app, or with the SMS
 * chooser layout (extra "extra_content_view") to the SMS app. Title, send label and the event
 * logged on sending come in the extras under the keys named by string resources.
 */
public class RegShareEmailActivity extends AppCompatActivity {

    private ContactChooserAdapter adapter;
    private boolean sms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int contentViewId = intent.getIntExtra("extra_content_view", R.layout.reg_share_email_chooser_activity);
        sms = contentViewId == R.layout.reg_share_sms_chooser_activity;
        setContentView(contentViewId);
        setTitle(intent.getStringExtra(getString(R.string.extra_title_key)));

        adapter = new ContactChooserAdapter(this);
        ListView list = (ListView) findViewById(R.id.contacts);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = adapter.getContact(position);
                contact.setSelected(!contact.isSelected());
                adapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.select_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.toggleSelectAll();
            }
        });
        Button send = (Button) findViewById(R.id.send);
        send.setText(intent.getStringExtra(getString(sms ? R.string.extra_sms_fragment_label_key : R.string.extra_email_fragment_label_key)));
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToSelected();
            }
        });
        adapter.setContacts(loadContacts());
    }

    /**
     * The address book's contacts with an email, or for SMS those with a phone.
     */
    private List<Contact> loadContacts() {
        List<Contact> contacts = SystemContactsProviderHelper.getSystemContacts(this, !sms, false);
        if (!sms) {
            return contacts;
        }
        List<Contact> withPhones = new ArrayList<>();
        for (Contact contact : contacts) {
            if (!contact.getPhones().isEmpty()) {
                withPhones.add(contact);
            }
        }
        return withPhones;
    }

    private void sendToSelected() {
        List<String> recipients = new ArrayList<>();
        for (Contact contact : adapter.getSelectedContacts()) {
            recipients.add(sms ? contact.getPhones().get(0).getPhoneNumber() : contact.getEmail());
        }
        if (recipients.isEmpty()) {
            return;
        }
        String text = getIntent().getStringExtra("msg_type");
        Intent send;
        if (sms) {
            send = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", recipients)))
                    .putExtra("sms_body", text);
        } else {
            send = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + TextUtils.join(",", recipients)))
                    .putExtra(Intent.EXTRA_TEXT, text);
        }
        startActivity(send);
        String event = getIntent().getStringExtra(getString(sms ? R.string.flurry_tell_sms_send_key : R.string.flurry_tell_email_send_key));
        if (event != null) {
            // the tracker adds its common parameters to the map it is given
            AnalyticsTracker.from(this).trackEvent(event, new java.util.HashMap<String, String>());
        }
        finish();
    }
}
