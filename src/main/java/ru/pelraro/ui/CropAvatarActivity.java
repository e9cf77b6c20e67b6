/*
 * Crop-avatar screen that records app start timings for each lifecycle step, shows the crop layout
 * and reapplies the orientation setting on resume.
 */
package ru.pelraro.ui;

import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import ru.pelraro.fragments.mailbox.CropAvatarFragment;

public class CropAvatarActivity extends BaseMailActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.ui.CropAvatarActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_avatar_activity);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.ui.CropAvatarActivity");
        super.onResume();
        applyOrientationSetting();
    }

    @Override
    public void onBackPressed() {
        ((CropAvatarFragment) getSupportFragmentManager().findFragmentById(R.id.crop_avatar_fragment)).handleBackPressed();
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.ui.CropAvatarActivity");
        super.onStart();
    }
}
