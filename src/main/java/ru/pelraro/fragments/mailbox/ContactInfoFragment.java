package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.io.Serializable;

/**
 * Shows a contact suggested from a mail's addresses: its name and its email, as handed over in
 * the "contactInfo" argument.
 */
public class ContactInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.contact_info_fragment, container, false);
        ContactInfo info = getArguments() == null ? null : (ContactInfo) getArguments().getSerializable("contactInfo");
        if (info != null) {
            ((TextView) root.findViewById(R.id.contact_name)).setText(info.name);
            ((TextView) root.findViewById(R.id.contact_email)).setText(info.email);
        }
        return root;
    }

    /**
     * A suggested contact: a name and an email address.
     */
    public static class ContactInfo implements Serializable {

        private static final long serialVersionUID = 5112736950138364716L;

        private final String name;
        private final String email;

        public ContactInfo(String name, String email) {
            this.name = name;
            this.email = email;
        }
    }
}
