/*
 * Launches the system image capture activity with an output file made in advance, so the photo is
 * written to that file. The path is handed to the listener before the activity starts. The
 * fragment then gets TAKE_PHOTO in onActivityResult.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;

import ru.pelraro.ui.RequestCode;

/**
 * Opens the camera to take a photo into a new file; the listener learns the file's path first,
 * the fragment gets the TAKE_PHOTO result when the camera is done.
 */
public class GetPhotoFromCamera {

    /**
     * Extra key and value that ask the capture app for the front lens; without them the app opens
     * its default camera.
     */
    private static final String EXTRA_CAMERA_FACING = "android.intent.extras.CAMERA_FACING";
    private static final int CAMERA_FACING_FRONT = 1;

    private final boolean frontCamera;

    public GetPhotoFromCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
    }

    public void getPhoto(Fragment fragment, AvatarSourceListener listener) {
        File photoFile = createPhotoFile(fragment.getActivity());
        listener.setPhotoFilePath(photoFile.getAbsolutePath());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        if (frontCamera) {
            intent.putExtra(EXTRA_CAMERA_FACING, CAMERA_FACING_FRONT);
        }
        fragment.startActivityForResult(intent, RequestCode.TAKE_PHOTO.id());
    }

    private static File createPhotoFile(Context context) {
        // Falls back to internal storage when getExternalFilesDir returns null, i.e. when external
        // storage is unavailable.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        // The millisecond timestamp keeps names distinct across calls, e.g. photo_1000.jpg then
        // photo_2500.jpg.
        return new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
    }
}
