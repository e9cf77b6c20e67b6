package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * The crop screen's fragment (CropAvatarActivity). Leaving it with back cancels the crop, so the
 * caller gets no cropped file.
 */
public class CropAvatarFragment extends Fragment {

    public void handleBackPressed() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_CANCELED);
        }
    }
}
