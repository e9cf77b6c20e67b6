package ru.pelraro.ui;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.ContactInfoFragment;

/**
 * Shows a contact suggested from the addresses of the mail being read; the mail screens start it
 * with the contact in the "contactInfo" extra, which is handed to the fragment as its argument.
 */
public class ContactActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_activity);
        // On recreation the fragment manager restores the fragment already added.
        if (savedInstanceState == null) {
            ContactInfoFragment fragment = new ContactInfoFragment();
            fragment.setArguments(getIntent().getExtras());
            addFragmentToContainer(R.id.fragment_container, fragment);
        }
    }
}
