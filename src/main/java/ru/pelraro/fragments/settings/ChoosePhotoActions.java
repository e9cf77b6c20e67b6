/*
 * Lists the ways the user can get a new avatar and starts the chosen one from a fragment.
 * getActions builds the list a dialog shows, keeping only the cameras the caller says exist.
 * takePhoto checks the write-storage permission and then calls the constant's own start. The
 * camera sources hand off to GetPhotoFromCamera, which tells the listener the target file path
 * before launching. The two picker sources only start an activity, so their results arrive in the
 * fragment's onActivityResult under their request codes and the listener is not used.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.ctrl.dialogs.ActionListDialog;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PermissionAccess;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;

/**
 * Where a new avatar comes from: the camera (back or front), the app's file browser or another
 * app that picks an image. Each needs the storage permission.
 */
public enum ChoosePhotoActions implements ActionListDialog.ActionItem {

    CAMERA(R.string.choose_photo_camera) {
        @Override
        void start(Fragment fragment, AvatarSourceListener listener) {
            new GetPhotoFromCamera(false).getPhoto(fragment, listener);
        }
    },
    FRONT_CAMERA(R.string.choose_photo_front_camera) {
        @Override
        void start(Fragment fragment, AvatarSourceListener listener) {
            // Same as CAMERA, but the capture intent also asks for the front lens.
            new GetPhotoFromCamera(true).getPhoto(fragment, listener);
        }
    },
    GALLERY(R.string.choose_photo_gallery) {
        @Override
        void start(Fragment fragment, AvatarSourceListener listener) {
            Intent intent = new Intent(fragment.getActivity(), MailFileBrowserActivity.class)
                    .putExtra("extra_only_folder", false)
                    .putExtra("EXT_SELECTION_COUNT", 1);
            // The result comes back to the fragment under FILE_FROM_GALLERY_BROWSER; the listener
            // is not involved.
            fragment.startActivityForResult(intent, RequestCode.FILE_FROM_GALLERY_BROWSER.id());
        }
    },
    OTHER_APP(R.string.choose_photo_other_app) {
        @Override
        void start(Fragment fragment, AvatarSourceListener listener) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            fragment.startActivityForResult(intent, RequestCode.FILE_FROM_ANOTHER_APP.id());
        }
    };

    /**
     * String resource that toString(Context) resolves as the row's label.
     */
    private final int titleId;

    ChoosePhotoActions(int titleId) {
        this.titleId = titleId;
    }

    /**
     * Each constant's own way of starting its source; takePhoto calls it only after the permission
     * check passes.
     */
    abstract void start(Fragment fragment, AvatarSourceListener listener);

    /**
     * Starts getting the photo; throws when the storage permission is missing, so the caller can
     * ask for it and try again.
     */
    public void takePhoto(Fragment fragment, AvatarSourceListener listener) throws PermissionAccess.PermissionException {
        // Only WRITE_EXTERNAL_STORAGE is checked, and for every source, the pickers included; a
        // non-empty result means it is denied and nothing is started.
        List<Permission> denied = PermissionAccess.getDeniedVitalPermissions(fragment.getActivity(),
                Collections.singletonList(Permission.WRITE_EXTERNAL_STORAGE));
        if (!denied.isEmpty()) {
            throw new PermissionAccess.PermissionException(denied);
        }
        start(fragment, listener);
    }

    /**
     * The sources this device has: the cameras it has, then the file browser and other apps.
     */
    public static ChoosePhotoActions[] getActions(boolean hasCamera, boolean hasFrontCamera) {
        // The order of adding is the order in the dialog; e.g. a device with only a back camera
        // gets CAMERA, GALLERY, OTHER_APP, three entries.
        List<ChoosePhotoActions> actions = new ArrayList<>();
        if (hasCamera) {
            actions.add(CAMERA);
        }
        if (hasFrontCamera) {
            actions.add(FRONT_CAMERA);
        }
        actions.add(GALLERY);
        actions.add(OTHER_APP);
        return actions.toArray(new ChoosePhotoActions[actions.size()]);
    }

    @Override
    public int getIconResId() {
        // No icon resource; every row returns 0.
        return 0;
    }

    @Override
    public String toString(Context context) {
        return context.getString(titleId);
    }

    @Override
    public int getId() {
        // The ordinal doubles as the row id, so reordering the constants changes the ids.
        return ordinal();
    }

    @Override
    public String getTag(Context context) {
        // The constant name is the tag, which stays the same in every locale, unlike the label.
        return name();
    }
}
