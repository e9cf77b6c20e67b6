package ru.pelraro.fragments.mailbox.newmail;

import android.app.Activity;

import java.util.Collections;

import ru.pelraro.fragments.RecipientSelectionListener;
import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.ui.ActivityContract;
import ru.pelraro.ui.RequestCode;

/**
 * What a recipient list of a fragment (compose, filter, address book) does with the user's
 * pick: the contacts permission row asks the system for the permission, and a picked address
 * goes to the address book activity as its selected contact.
 */
public class ContactClickListener implements RecipientSelectionListener {

    private final BaseMailboxFragment fragment;

    public ContactClickListener(BaseMailboxFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRecipientSelected(String email) {
        Activity activity = fragment.getActivity();
        if (activity instanceof ActivityContract) {
            ((ActivityContract) activity).onContactSelected(new Contact(email, null, null, null, 0, null));
        }
    }

    @Override
    public void requestPermission(Permission permission) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            fragment.requestPermissions(Permission.permissionsToNames(activity, Collections.singletonList(permission)),
                    RequestCode.GET_CONTACTS_PERMISSION.id());
        }
    }
}
