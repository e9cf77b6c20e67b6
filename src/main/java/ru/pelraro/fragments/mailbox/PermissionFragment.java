/*
 * Base fragment that buffers setHasOptionsMenu calls made while detached, wraps activity results
 * and permission requests in RequestCode values, returns the application context and shows
 * permission errors as toasts. Subclasses override onRequestResult rather than onActivityResult;
 * onActivityResult is final and converts the raw int code first.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.RequestCode;

public class PermissionFragment extends Fragment {

    /**
     * Null means nothing is buffered. Otherwise it holds the menu flag to apply on the next
     * attach.
     */
    private Boolean pendingOptionsMenu = null;

    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        Activity activity = getActivity();
        if (activity == null) {
            pendingOptionsMenu = hasMenu;
        } else {
            super.setHasOptionsMenu(hasMenu);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // For example, setHasOptionsMenu(true) called before attach is stored, then applied here
        // and cleared.
        if(pendingOptionsMenu != null) {
            super.setHasOptionsMenu(pendingOptionsMenu);
            pendingOptionsMenu = null;
        }
    }

    @Override
    public void onDetach() {
        // Saves the current menu flag so the next onAttach restores it, then turns the menu off
        // while detached.
        if(pendingOptionsMenu == null) {
            pendingOptionsMenu = hasOptionsMenu();
        }
        super.setHasOptionsMenu(false);
        super.onDetach();
    }

    public void startActivityForRequest(Intent intent, RequestCode requestCode) {
        startActivityForResult(intent, requestCode.id());
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onRequestResult(RequestCode.from(requestCode), resultCode, data);
    }

    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {

    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void requestPermissions2(List<Permission> permissions, RequestCode requestCode) {
        // Permission names are resolved through the activity, so the fragment must be attached.
        requestPermissions(Permission.permissionsToNames(getActivity(), permissions), requestCode.id());
    }

    @Override
    public Context getContext() {
        // Returns the application context so callers never hold the activity; this returns null if the
        // fragment is detached.
        Context context = super.getContext();
        return context == null ? null : context.getApplicationContext();
    }

    protected void showPermissionError(Permission permission) {
        String appName = getString(R.string.app_label_mail);
        String errorMessage = getString(permission.getDescription());
        // The permission description is a format pattern that takes the app label as its argument.
        Toast.makeText(getActivity(), String.format(errorMessage, appName), Toast.LENGTH_LONG)
                .show();
    }
}
