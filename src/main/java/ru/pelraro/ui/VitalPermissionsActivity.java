/*
 * Shows the vital-permissions screen: it sets up the layout, background and toolbar, and adds the
 * permissions fragment on a fresh start. It finishes with a result when the fragment calls back or
 * the user presses Up. App-start timing points are recorded in onCreate, onStart and onResume,
 * each before the matching super call, and the permissions trace starts once the screen is built.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.my.mail.R;

import ru.pelraro.fragments.BasePermissionFragment;
import ru.pelraro.fragments.VitalPermissionsFragment;
import ru.pelraro.fragments.mailbox.PerformanceMonitor;

public class VitalPermissionsActivity extends AnalyticActivity implements BasePermissionFragment.Callback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ru.pelraro.ui.VitalPermissionsActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vital_permissions_activity);
        PictureBackground.setup(this, (ImageView) findViewById(R.id.picture_background), R.color.main_background_color).apply();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new VitalPermissionsFragment()).commit();
        }
        //noinspection ConstantConditions
        PerformanceMonitor.getInstance(getApplicationContext()).getPermissionsTrace().start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Up leaves the screen with RESULT_CANCELED.
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED);
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onDismiss() {
        // Dismissing the fragment finishes with RESULT_OK.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onConfirm() {
        // Confirming finishes with RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ru.pelraro.ui.VitalPermissionsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ru.pelraro.ui.VitalPermissionsActivity");
        super.onStart();
    }
}
