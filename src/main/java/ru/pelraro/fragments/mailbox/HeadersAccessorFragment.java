package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A fragment without a view that keeps a screen's headers accessor, so the headers loaded and the
 * page reached survive the screen being recreated.
 */
public abstract class HeadersAccessorFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        getMailboxListener().onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getMailboxListener().onSave(outState);
    }

    public abstract MailboxListener getMailboxListener();
}
