package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

/**
 * The last page of the read pager while more headers are loading: it shows progress until the
 * pager replaces it with the next message.
 */
public class PendingMailViewFragment extends PermissionFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mailview_pending, container, false);
    }
}
