package ru.pelraro;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.my.mail.R;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Records in the log the screen metrics the layouts are chosen by (size, density, and whether the
 * mail list and the message are shown side by side).
 */
@LogConfig(logLevel = Level.D, logTag = "LayoutMetricsSetup")
class LayoutMetricsSetup implements MailApplication.SetUpStep {

    private static final Log LOG = Log.getLog(LayoutMetricsSetup.class);

    @Override
    public void setUp(MailApplication application) {
        Resources resources = application.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        LOG.d("Screen " + metrics.widthPixels + "x" + metrics.heightPixels + " px, density " + metrics.densityDpi
                + " dpi, smallest width " + resources.getConfiguration().smallestScreenWidthDp
                + " dp, two panes: " + resources.getBoolean(R.bool.has_two_panes));
    }
}
